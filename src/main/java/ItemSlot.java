public final class ItemSlot {

    public short itemId;
    public Point frontSlot = new Point();
    public Point backSlot  = new Point();
    public short level;
    public short hp;
    public short attack;
    public short defense;
    public short speed;
}
