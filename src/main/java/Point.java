/**
 * A 16-bit x, y pair.
 */
public final class Point {

    public short x;
    public short y;
}
