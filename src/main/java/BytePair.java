/**
 * A simple 2-tuple of 8-bit values.
 */
public final class BytePair {

    byte low;
    byte high;
}
