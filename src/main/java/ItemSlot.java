/**
 * Plain record of one slot: presence flag, pixel and tile points allocated up front, tile id, hp
 * and timers.
 */
public final class ItemSlot {

    public short present;
    public Point pixelPos = new Point();
    public Point tilePos  = new Point();
    public short tileId;
    public short hp;
    public short breakTimer;
    public short imageSlot;
    public short hitSparkTimer;
}
