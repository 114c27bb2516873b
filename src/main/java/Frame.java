import javax.microedition.lcdui.Image;

/**
 * Represents an animation frame.
 */
public final class Frame {
    /**
     * Frame type.
     */
    public short type;
    /**
     * A point linked to the frame.
     */
    public Point link;
    /**
     * The bounding width and height of the frame
     */
    public short width, height;
    /**
     * The X and Y offsets of the frame.
     */
    public short offsetX, offsetY;
    /**
     * The sprite image that is to be rendered
     */
    public Image image;
}
