/**
 * A simple 3-tuple of 16-bit, 16-bit and 32-bit integers
 */
public final class Record {

    public short x, y;
    public int value;
}
