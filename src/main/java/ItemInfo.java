/**
 * An armour piece (item ids 300-499) read by MainScreen.loadItem: name, equipment slot, stat
 * bonuses and the level needed to use it.
 */
public final class ItemInfo {

    String name;
    /**
     * Fields typed byte (slot, defense, mp, requiredLevel) hold only -128 to 127.
     */
    public byte slot;
    public short attack;
    public byte defense;
    public short hp;
    public byte mp;
    public byte requiredLevel;
    public short weight;
}
