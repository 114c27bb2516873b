/*
 * Four tests check the framing that PacketWriter, PacketReader and SocketClient share. The first
 * checks a packet's size and byte order. The second reads a body whole from a stream that gives
 * one byte per read. The third checks that a failed write reaches the NetCallback's onError. The
 * last refuses a length too short to hold its own prefix.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

/** The framing PacketWriter writes and PacketReader reads back: length prefix, little-endian fields. */
public class PacketTest {

    @Test
    public void aPacketIsFramedAndReadBackFieldByField() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        PacketWriter writer = new PacketWriter(wire);
        writer.writeUShort(0x0102);
        writer.writeInt(-2);
        writer.writeFixedString("POW", 5);
        writer.writeByte((byte) 7);
        writer.flushPacket();

        byte[] bytes = wire.toByteArray();
        // The prefix counts itself: 2 for the length plus 2, 4, 5 and 1 for the fields make 14
        // bytes, and the string fills its whole width of 5.
        assertEquals(2 + 2 + 4 + 5 + 1, bytes.length);
        assertEquals(bytes.length, (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8);
        // 0x0102 is written low byte first, 02 then 01.
        assertEquals(0x02, bytes[2]);
        assertEquals(0x01, bytes[3]);

        ByteReader body = new PacketReader(new ByteArrayInputStream(bytes)).readPacket();
        assertEquals(0x0102, body.readShort());
        assertEquals(-2, body.readInt());
        assertEquals("POW", body.readString(5));
        assertEquals(7, body.readByte());
    }

    /** A stream that gives one byte a read, as a socket may: the length's two bytes are read whole, and the whole body with them. */
    @Test
    public void aHeaderSplitAcrossReadsIsReadWhole() throws IOException {
        byte[] bytes = new byte[260];
        // The length is 4 + 1 × 256 = 260, the whole array, and the first body byte is 7.
        bytes[0] = 4;
        bytes[1] = 1;
        bytes[2] = 7;
        InputStream trickle = new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals(7, new PacketReader(trickle).readPacket().readByte());
        assertEquals("the stream read to the packet's end", -1, trickle.read());
    }

    /** A packet the line refuses is reported to the listener, not dropped. */
    @Test
    public void aPacketThatCannotBeWrittenIsReported() {
        SocketClient.writer = new PacketWriter(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("line down");
            }
        });
        // The array lets the anonymous listener set a flag that the test can read afterward.
        final boolean[] failed = new boolean[1];
        SocketClient.setListener(new NetCallback() {
            public void receive(ByteReader packet) {
            }

            public void onError() {
                failed[0] = true;
            }

            public void onConnected() {
            }
        });
        new SocketClient().flushPacket();
        assertTrue(failed[0]);
    }

    @Test
    public void aLengthBelowTheHeaderIsRefused() {
        try {
            // A length of 1 is less than the 2 bytes of the prefix itself.
            new PacketReader(new ByteArrayInputStream(new byte[] {1, 0, 9})).readPacket();
            fail("a length of 1 was accepted");
        } catch (IOException expected) {
        }
    }
}
