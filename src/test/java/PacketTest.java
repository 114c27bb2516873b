import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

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
        assertEquals(2 + 2 + 4 + 5 + 1, bytes.length);
        assertEquals(bytes.length, (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8);
        assertEquals(0x02, bytes[2]);
        assertEquals(0x01, bytes[3]);

        ByteReader body = new PacketReader(new ByteArrayInputStream(bytes)).readPacket();
        assertEquals(0x0102, body.readShort());
        assertEquals(-2, body.readInt());
        assertEquals("POW", body.readString(5));
        assertEquals(7, body.readByte());
    }

    @Test
    public void aLengthBelowTheHeaderIsRefused() {
        try {
            new PacketReader(new ByteArrayInputStream(new byte[] {1, 0, 9})).readPacket();
            fail("a length of 1 was accepted");
        } catch (IOException expected) {
        }
    }
}
