/**
 * A text and a rect
 */
public final class TextRect {

    String text;
    public short left, top, right, bottom, index;
}
