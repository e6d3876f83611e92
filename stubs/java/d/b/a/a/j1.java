/*
 * Stands in for ExoPlayer's Player (obfuscated d.b.a.a.j1) and its EventListener (j1.a_2), whose
 * g(boolean) is onIsPlayingChanged.
 */
package d.b.a.a;

public interface j1 {

    interface a_2 {
        default void g(boolean isPlaying) {
        }
    }
}
