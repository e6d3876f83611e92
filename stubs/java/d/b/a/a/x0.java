/*
 * Stands in for ExoPlayer's MediaItem (obfuscated d.b.a.a.x0) and MediaItem.Builder (x0.c_2):
 * a uri with a clip start and end in milliseconds.
 */
package d.b.a.a;

public class x0 {
    public String uri;
    public long clipStartMs;
    public long clipEndMs = Long.MIN_VALUE;

    public static class c_2 {
        public final x0 item = new x0();

        // setUri
        public c_2 a(String uri) {
            item.uri = uri;
            return this;
        }

        // setClipStartPositionMs
        public c_2 b(long ms) {
            item.clipStartMs = ms;
            return this;
        }

        // setClipEndPositionMs
        public c_2 a(long ms) {
            item.clipEndMs = ms;
            return this;
        }

        // build
        public x0 a() {
            return item;
        }
    }
}
