/**
 * A named structure storing several byte and 16-bit values.
 */
public final class Metrics {
	String name;
	public byte kind;
	public short width;
	public byte level;
	public short height;
	public byte mode;
	public short depth;
}
