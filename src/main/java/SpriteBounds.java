/** Used for bounds representation. */
public final class SpriteBounds
{
  /** Source corner in the sheet. */
  public short srcX, srcY;

  /** Size of the frame. */
  public short width, height;

  /** Anchor X coordinate of the sprite. */
  public short anchorX;

  /** Anchor Y coordinate of the sprite. */
  public short anchorY;
}
