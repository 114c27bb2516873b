public final class ItemInfo {

    String name;
    public byte weaponType;
    public short attack;
    public byte defense;
    public short hp;
    public byte mp;
    public byte requiredLevel;
    public short weight;
}
