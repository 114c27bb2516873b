/*
 * Reads a whole classpath resource into memory in 1 KB chunks. Any failure, including a missing
 * resource whose stream is null, returns null instead of throwing.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loads a resource from the application's JAR
 */
public final class ResourceLoader {

    public static byte[] readResource(String resourcePath) {
        try {
            byte[] data = null;
            InputStream in = ResourceLoader.class.getResourceAsStream(resourcePath);
            byte[] buf = new byte[1024];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int n = 0;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            in.close();
            data = os.toByteArray();
            os.close();
            return data;
        } catch (Exception e) {
        }
        return null;
    }
}
