/*
 * Stands in for the GIF decoder of an outside library under its obfuscated name e.a.a.d_2, with
 * the members that app.ui.listener.MediaInfoPopup uses. It reads the GIF file's own blocks: width
 * q and height r from the logical screen descriptor, the loop count from the NETSCAPE2.0
 * extension (0 = infinite, 1 when there is none) and the duration as the sum of the graphic
 * control extensions' delays.
 */
package e.a.a;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class d_2 {
    public final String path;
    public int q;
    public int r;
    private int loopCount = 1;
    private long duration;
    private final byte[] b;
    private int p;

    public d_2(String path) throws IOException {
        this.path = path;
        b = Files.readAllBytes(Paths.get(path));
        if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
            throw new IOException("not a GIF file: " + path);
        }
        q = u16(6);
        r = u16(8);
        p = 13 + table(b[10]);
        while (p < b.length && b[p] != 0x3B) {
            int block = b[p++] & 0xFF;
            if (block == 0x21) {
                int label = b[p++] & 0xFF;
                if (label == 0xF9) {
                    duration += u16(p + 2) * 10L;
                } else if (label == 0xFF && new String(b, p + 1, 11, "ISO-8859-1").equals("NETSCAPE2.0")) {
                    loopCount = u16(p + 14);
                }
                skipSubBlocks();
            } else if (block == 0x2C) {
                p += 9 + table(b[p + 8]) + 1;
                skipSubBlocks();
            } else {
                throw new IOException("bad GIF block " + block + " in " + path);
            }
        }
    }

    public long getDuration() {
        return duration;
    }

    /** Loop count, 0 = infinite. */
    public int a() {
        return loopCount;
    }

    private int u16(int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int table(byte packed) {
        return (packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0;
    }

    private void skipSubBlocks() {
        while (p < b.length && b[p] != 0) {
            p += (b[p] & 0xFF) + 1;
        }
        p++;
    }
}
