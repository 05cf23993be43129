import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The resource pack: a big-endian short entry count, then per entry its name (writeUTF), its
 * length (int) and its bytes. The whole pack is read when it is opened.
 */
public class PakFile {
    private String[] names;
    private byte[][] entries;

    /**
     * @param preload kept for the callers; the pack is always read whole
     */
    PakFile(String path, boolean preload) {
        try {
            DataInputStream in = new DataInputStream(PakFile.class.getResourceAsStream(path));
            int count = in.readShort();
            names = new String[count];
            entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                entries[i] = new byte[in.readInt()];
                in.readFully(entries[i]);
            }
            in.close();
        } catch (Exception e) {
            names = new String[0];
            entries = new byte[0][];
        }
    }

    int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    byte[] readFile(String name) {
        int i = indexOf(name);
        return i < 0 ? null : entries[i];
    }

    String getText(String name) {
        try {
            return new String(readFile(name), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }
}
