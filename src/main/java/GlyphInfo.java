/**
 * A named entry holding a set of char values.
 */
public final class GlyphInfo {

    String name;
    public char facing, mp;
    public char[] choices = new char[4];
    public char kind;
    public char attack;
    public char defense;
    public char agility;
    public char hp;
}
