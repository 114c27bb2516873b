public final class ItemInfo {

    String name;
    public byte type;
    public short value;
    public byte grade;
    public short cost;
    public byte slot;
    public byte rarity;
    public short weight;
}
