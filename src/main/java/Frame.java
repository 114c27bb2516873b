import javax.microedition.lcdui.Image;

/**
 * An item dropped on the field (PowCanvas.pickups), taken when the player walks over it.
 */
public final class Frame {
    /**
     * Id of the dropped item (0 = free slot).
     */
    public short dropId;
    /**
     * Where it lies on the map.
     */
    public Point dropPos;
    /**
     * The width and height of its icon.
     */
    public short width, height;
    /**
     * Frames left before it vanishes, and the index of its icon in the image strip.
     */
    public short lifeTicks, iconIndex;
    /**
     * The image strip its icon is cut from.
     */
    public Image image;
}
