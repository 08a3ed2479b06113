import java.io.DataInputStream;
import java.io.IOException;

/**
 * Lines of text read from a stream: an unsigned short count, then each line as UTF.
 */
public final class TextTable {
    public int size;
    private String[] lines;

    public TextTable(DataInputStream dis) throws IOException {
        size = dis.readUnsignedShort();
        lines = new String[size];
        for (int i = 0; i < size; i++) {
            lines[i] = dis.readUTF();
        }
    }

    public String text(int i) {
        return lines[i];
    }

    public void release() {
        lines = null;
        size = 0;
    }
}
