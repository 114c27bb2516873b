import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A table of UTF strings loaded from a resource, addressed by index.
 */
public final class StringTable {

    private byte[] data;

    /* Note: offsets are little-endian 16-bit values starting at byte 2,
    each string ends where the next one starts */
    public StringTable(String file) {

        data = ResourceLoader.readResource(file);

    }

    /** Retrieves the string at given index. */
    public final String getString(int index) {
        // The offset table starts at byte 2. String i runs from entry i to entry i+1, so entries
        // 0x40 and 0x4A give a 10-byte string.
        int offsetStart = 2 + (index * 2);
        int start = (data[offsetStart] & 0xff) | ((data[offsetStart + 1] & 0xff) << 8);
        int end = (data[offsetStart + 2] & 0xff) | ((data[offsetStart + 3] & 0xff) << 8);
        String text = null;
        try {
            int len = end - start;
            byte[] buf = new byte[len + 2];
            // readUTF expects a two-byte big-endian length, so one is prepended. A string over
            // 65535 bytes does not fit.
            buf[0] = (byte) ((len >> 8) & 0xFF);
            buf[1] = (byte) (len & 0xFF);
            System.arraycopy(data, start, buf, 2, len);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, buf.length);//set the in stream


            DataInputStream dis = new DataInputStream(bais);

            //decode the text


            text = dis.readUTF();
            bais.close();

            dis.close();




        } catch (Exception e) {
        }
        // null if the bytes are not valid modified UTF-8 or run past the data.
        return text;
    }

    /**
     * Frees the contents of this table.
     */
    public final void release() {
        data = null;
    }
}
