/**
 * The effect of an item used from a quick slot in the field, and where it is drawn.
 */
public final class SpriteData {

    /**
     * The item in use (its consumable id, 0 = none; 10 and 11 go on as the effects -2 and -1), and the frame of its effect.
     */
    public short effectId, effectTick;
    /**
     * The position of the effect in the field (the item screens keep the y of the chosen item's name here).
     */
    public Point position = new Point();
    public short throwDir;
    public short flags;
    /**
     * The current animation frame.
     */
    public short frameIndex;
    /**
     * The image id of each frame of the effect.
     */
    public byte[] frameImageIds;
    /**
     * The bounds of each frame of the effect.
     */
    public SpriteBounds[] parts;
    /**
     * The consumable slot (0-4) that is used up next.
     */
    public short selectedSlot;
}
