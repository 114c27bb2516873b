/** Used for bounds representation. */
public final class SpriteBounds
{
  /** Coordinates of the top corners. */
  public short left, top;

  /** Coordinates of the bottom corners. */
  public short right, bottom;

  /** Anchor X coordinate of the sprite. */
  public short anchorX;

  /** Anchor Y coordinate of the sprite. */
  public short anchorY;
}
