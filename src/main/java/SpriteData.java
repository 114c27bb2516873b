/**
 * A low-level view of a sprite, in packed form.
 */
public final class SpriteData {

    /**
     * The index of the current tile-image.
     */
    public short tileX, tileY;
    /**
     * The position on the canvas of the sprite.
     */
    public Point position = new Point();
    public short count;
    public short flags;
    /**
     * The current animation frame.
     */
    public short frameIndex;
    /**
     * Array of bytes used to store the animations for this sprite.
     */
    public byte[] data;
    /**
     * Array of bounding parts for this sprite.
     */
    public SpriteBounds[] parts;
    /**
     * The consumable slot (0-4) that is used up next.
     */
    public short selectedSlot;
}
