/*
 * Reads packets framed by a two-byte little-endian length that counts the header itself, and
 * returns each body wrapped in a new ByteReader.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The PacketReader reads length-prefixed packets from an input stream.
 */
public final class PacketReader {

    DataInputStream input;
    int packetLength;
    byte[] header = new byte[1024];

    public PacketReader(InputStream inputStream) {
        input = new DataInputStream(inputStream);
        packetLength = -1;
    }

    public final void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
    }

    public final ByteReader readPacket()
            throws IOException {
        ByteReader reader = null;
        header[0] = 0;
        header[1] = 0;
        // readFully blocks until both bytes arrive, and it throws if the stream ends first.
        input.readFully(header, 0, 2);
        packetLength = ((header[0] & 0xff) << 0) | ((header[1] & 0xff) << 8);
        // Because the length includes its own two bytes, header bytes 0x07 0x00 give 7 and a
        // 5-byte body, while 2 gives an empty body.
        if (packetLength < 2) {
            packetLength = -1;
            throw new IOException("Invalid packet length");
        }

        byte[] body = new byte[packetLength - 2];
        input.readFully(body, 0, body.length);
        // Logs each body byte with its index, shown as a character only when its value is above
        // 47.
        System.out.print("RECV DATA :  ");
        for (int i = 0; i < body.length; i++) {
            System.out.print("[" + i + "]" + body[i] + "'" + (body[i] > 47 ? (char) body[i] : ' ') + "' ");
        }
        System.out.println("");
        reader = new ByteReader(body);
        packetLength = -1;
        return reader;

    }

}
