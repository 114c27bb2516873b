/** Sprite state class. */
public final class SpriteState
{
  /** Sprite position. */
  public short positionX, positionY;

  /** Sprite speed. */
  public short velocityX, velocityY;

  /** Current frame in the animation. */
  public short frameIndex;

  /** Current flags of the sprite. */
  public byte flags;

  /** Resets this sprite status. **/
  final void reset()
  {
    positionX = positionY = velocityX = velocityY = frameIndex = flags = 0;
  }
}
