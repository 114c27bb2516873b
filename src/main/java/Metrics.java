/**
 * A named structure storing several byte and 16-bit values.
 */
public final class Metrics {
	String name;
	public byte weaponType;
	public short attack;
	public byte defense;
	public short hp;
	public byte mp;
	public short requiredLevel;
}
