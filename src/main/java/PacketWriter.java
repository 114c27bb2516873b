/*
 * Builds outgoing packets by appending little-endian fields to an in-memory buffer, then framing
 * and sending each packet in a single write. Callers make the write* calls for one packet and then
 * call flushPacket(), which empties the buffer, so every field written between two flushes goes
 * into the same packet. close() releases both streams.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds outgoing protocol packets: payload fields are accumulated into an
 * in-memory buffer and {@link #flushPacket()} prepends the 2-byte
 * little-endian length (covering the length field + body) before writing.
 */
public final class PacketWriter {

    /**
     * out wraps the socket stream, and buffer holds the fields of the packet under construction;
     * bodyLength and frame are only used during flushPacket().
     */
    DataOutputStream out;
    ByteArrayOutputStream buffer;
    int bodyLength;
    byte[] frame;
    byte[] header;

    public PacketWriter(OutputStream outStream) {
        this.buffer = new ByteArrayOutputStream();
        this.bodyLength = 0;
        this.out = new DataOutputStream(outStream);
        this.header = new byte[4];
        this.header[0] = 0;
        this.header[1] = 1;
        this.header[2] = 117;
        this.header[3] = 126;
    }

    public void close() {
        try {
            if (this.buffer != null) {
                this.buffer.close();
            }
            if (this.out != null) {
                this.out.close();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Low byte first: 0x1234 is written as 0x34 then 0x12, and bits above 16 are dropped.
     */
    public void writeUShort(int v) {
        this.buffer.write((byte)(255 & v >>> 0));
        this.buffer.write((byte)(255 & v >>> 8));
    }

    public void writeBoolean(boolean v) {
        this.buffer.write(v ? 1 : 0);
    }

    public void writeByte(byte v) {
        this.buffer.write(v);
    }

    /**
     * Same byte order and output as writeUShort.
     */
    public void writeShort(short v) {
        this.buffer.write((byte)(255 & v >>> 0));
        this.buffer.write((byte)(255 & v >>> 8));
    }

    /**
     * Four bytes, least significant first: 0x01020304 becomes 04 03 02 01.
     */
    public void writeInt(int v) {
        this.buffer.write((byte)(255 & v >>> 0));
        this.buffer.write((byte)(255 & v >>> 8));
        this.buffer.write((byte)(255 & v >>> 16));
        this.buffer.write((byte)(255 & v >>> 24));
    }

    /** Writes exactly {@code len} bytes, NUL-padding past the string length. */
    public void writeFixedString(String s, int len) {
        // getBytes() uses the platform default encoding, and bytes beyond len are dropped:
        // writeFixedString("ab", 4) writes 'a', 'b', 0, 0, while a six-byte string with len 4
        // keeps only its first four bytes.
        byte[] bytes = s.getBytes();
        for (int i = 0; i < len; i++) {
            if (i < bytes.length) {
                this.buffer.write(bytes[i]);
            } else {
                this.buffer.write(0);
            }
        }
    }

    /**
     * Synchronized so two threads cannot interleave frames; any failure, including a write error,
     * is rethrown as an IOException carrying the original exception's text.
     */
    public synchronized void flushPacket() throws IOException {
        try {
            byte[] payload = this.buffer.toByteArray();
            // The buffer is reset before the write, so a failed send loses its payload instead of
            // having it merged into the next packet.
            this.buffer.reset();
            this.bodyLength = payload.length;
            // The length counts the two prefix bytes: a 5-byte body gives 7, sent as 07 00, and
            // only the low 16 bits of the total fit in the prefix.
            int totalLen = 2 + this.bodyLength;
            this.frame = new byte[totalLen];

            frame[0] = (byte) (255 & totalLen >>> 0);
            frame[1] = (byte) (255 & totalLen >>> 8);
            System.arraycopy(payload, 0, this.frame, 2, this.bodyLength);

            this.out.write(this.frame, 0, 2 + this.bodyLength);
            this.out.flush();

            // Logs every sent byte to standard output as its index, signed value and character,
            // with zero shown as a space.
            System.out.print("SEND DATA :  ");
            for (int i = 0; i < 2 + this.bodyLength; i++) {
                System.out.print(
                        "["
                                + i
                                + "]"
                                + (int) this.frame[i]
                                + "'"
                                + (this.frame[i] == 0 ? ' ' : (char) this.frame[i])
                                + "' ");
            }
            System.out.println("");

            this.bodyLength = 0;
            this.frame = null;

            return;
        } catch (Exception exception) {
            throw new IOException(exception.toString());
        }
    }
}
