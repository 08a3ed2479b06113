import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A pack, resource /<name>: an unsigned short entry count, each entry's length as an int, then the
 * entries, images as PNG. getStream and getImage hand out the entries in order; open and image
 * read entry i. The pack keeps count images, the first preloaded of them loaded when it opens, the
 * others when first asked for, and again after a release.
 */
public final class LevelLoader {
    private final String name;
    private DataInputStream in;
    private int[] lengths;
    private int next;
    private Image[] images;

    public LevelLoader(char name, int count, int preloaded) throws IOException {
        this.name = new StringBuffer().append('/').append(name).toString();
        in = openPack();
        images = new Image[count];
        while (next < preloaded) {
            images[next] = getImage();
        }
    }

    private DataInputStream openPack() throws IOException {
        DataInputStream s = new DataInputStream(getClass().getResourceAsStream(name));
        lengths = new int[s.readUnsignedShort()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = s.readInt();
        }
        return s;
    }

    private byte[] read(DataInputStream s, int i) throws IOException {
        byte[] data = new byte[lengths[i]];
        s.readFully(data);
        return data;
    }

    public DataInputStream getStream() throws IOException {
        return new DataInputStream(new ByteArrayInputStream(read(in, next++)));
    }

    public Image getImage() throws IOException {
        byte[] data = read(in, next++);
        return Image.createImage(data, 0, data.length);
    }

    private byte[] entry(int i) throws IOException {
        DataInputStream s = openPack();
        for (int k = 0; k < i; k++) {
            read(s, k);
        }
        byte[] data = read(s, i);
        s.close();
        return data;
    }

    public DataInputStream open(int i) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(entry(i)));
    }

    public Image image(int i) {
        if (images[i] == null) {
            try {
                byte[] data = entry(i);
                images[i] = Image.createImage(data, 0, data.length);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        return images[i];
    }

    public void finish() throws IOException {
        in.close();
        in = null;
    }

    public void release() {
        images = new Image[images.length];
    }
}
