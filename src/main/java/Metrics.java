/**
 * An accessory (item ids 500 and up) read by MainScreen.loadItem: name, equipment slot, stat bonuses
 * and the level needed to use it.
 */
public final class Metrics {
	String name;
	public byte slot;
	public short attack;
	public byte defense;
	public short hp;
	public byte mp;
	public short requiredLevel;
}
