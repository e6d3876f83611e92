/*
 * Stands in for ExoPlayer's PlaybackParameters (obfuscated d.b.a.a.g1): speed and pitch.
 */
package d.b.a.a;

public class g1 {
    public final float speed;
    public final float pitch;

    public g1(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
