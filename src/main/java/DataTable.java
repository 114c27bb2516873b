/*
 * Reads a resource whose first byte is the field count, followed by one length byte per field and
 * then the records back to back. Each record is as wide as the sum of the field lengths, and
 * getInt or getString picks a field by record index and field number.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Loads fixed-width records from a resource and reads their fields.
 */
public final class DataTable {

    private byte[] lengths;
    private byte[] offsets;
    private byte[] data;
    private int stride;

    public DataTable(String file) {
        try {
            // Any failure here is swallowed, so a missing or short resource leaves the fields null
            // or only partly set.
            InputStream in = new ByteArrayInputStream(ResourceLoader.readResource(file));
            int count = in.read();
            lengths = new byte[count];
            offsets = new byte[count];
            in.read(lengths);
            data = new byte[in.available()];
            in.read(data);
            in.close();
            // Fields are laid out in order. For example, lengths {2,1,4} give offsets {0,2,3} and
            // a stride of 7.
            int offset = 0;
            for (int i = 0; i < count; i++) {
                offsets[i] = (byte) offset;
                offset += lengths[i] & 0xff;
            }
            stride = offset;
        } catch (Exception e) {
        }
    }

    public final int getInt(int index, int field) {
        int value = 0;
        try {
            int len = lengths[field] & 0xff;
            // Continuing that example, getInt(3, 2) reads bytes 24 to 27 and combines them as a
            // little-endian value.
            int offset = index * stride + (offsets[field] & 0xff);
            for (int i = 0; i < len; i++) {
                value |= (data[offset + i] & 0xff) << (i * 8);
            }
        } catch (Exception e) {
        }
        return value;
    }

    public final String getString(int index, int field) {
        return new String(data, index * stride + (offsets[field] & 0xff), lengths[field] & 0xff).trim();
    }

    public final void clear() {
        lengths = null;
        offsets = null;
        data = null;
    }
}
