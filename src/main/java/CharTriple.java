/**
 * A simple 3-tuple of char values.
 */
public final class CharTriple {

    public char keyA;
    public char keyB;
    public char keyC;
}
