/**
 * A cursor-based reader over a byte array, providing sequential
 * reads of 8-, 16-, 32-bit integers and NUL-terminated strings.
 */
public final class ByteReader {

	
	/** The raw byte buffer being read from. */
	public byte[] buffer;
	/** The current read position within the buffer. */
	public int pos=0;

	public ByteReader(byte[] bytes) {
		buffer = bytes;
	}
	
	/** Reads an 8-bit value. */
	public final byte readByte() {
		return buffer[pos++];
	}
	/** Reads a 16-bit little-endian value. */
	public final short readShort() {
		// Low byte first, e.g. bytes 0x34, 0x12 give 0x1234. Each byte is masked so its sign does
		// not spread into the higher bits.
		return (short)(((buffer[pos++] & 0xff) << 0) | ((buffer[pos++] & 0xff) << 8));
	}
	/** Reads a 32-bit little-endian value. */
	public final int readInt() {
		return 
			((buffer[pos++] & 0xff) << 0) | ((buffer[pos++] & 0xff) << 8)
		| ((buffer[pos++] & 0xff) << 16) | ((buffer[pos++] & 0xff)<<24);
	}
	/** Reads a fixed-length NUL-terminated string from the buffer. */
	public final String readString(int max) {
		// The cursor always advances by max, even for an empty or shorter string, so the next
		// field starts at a fixed offset.
		if(buffer[pos] == 0) {
			pos += max;
			return "";
		}
		int length=0;
		while(length < max && buffer[pos+length] != 0) {
			length++;
		}
		// Decoded with the platform default charset.
		String text = new String(buffer, pos, length);
		pos += max;
		return text;
	}
	
}
