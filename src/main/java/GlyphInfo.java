/**
 * A named entry holding a set of char values.
 */
public final class GlyphInfo {

    String name;
    public char codeStart, codeEnd;
    public char[] buffer = new char[4];
    public char kind;
    public char flags;
    public char weight;
    public char extra;
    public char tail;
}
