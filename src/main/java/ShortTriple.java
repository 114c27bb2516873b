/**
 * A simple 3-tuple of 16-bit values.
 */
final class ShortTriple {

    short first;
    short second;
    short third;
}
