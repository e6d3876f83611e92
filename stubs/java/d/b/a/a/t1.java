/*
 * Stands in for ExoPlayer's SimpleExoPlayer (obfuscated d.b.a.a.t1) and its Builder (t1.b_2). No
 * renderer: it keeps the player's state (items, prepared, play/pause, volume, speed, listeners)
 * and, as ExoPlayer does, tells the listeners on the main looper when isPlaying() has changed.
 */
package d.b.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class t1 implements j1 {
    // the inner player that setPlaybackParameters goes to
    public final t1 d_4 = this;
    public final List<x0> items = new ArrayList<>();
    public final Set<j1.a_2> listeners = new LinkedHashSet<>();
    public boolean prepared;
    public boolean playWhenReady;
    public float volume = 1.0F;
    public g1 parameters = new g1(1.0F, 1.0F);
    public boolean reported;

    public static class b_2 {
        public b_2(Context context) {
        }

        // build
        public t1 a() {
            return new t1();
        }
    }

    // verifyApplicationThread
    public void C() {
    }

    // setPlaybackParameters
    public void a(g1 parameters) {
        this.parameters = parameters;
    }

    // setVolume
    public void a(float volume) {
        this.volume = volume;
    }

    // setMediaItems
    public void a(List<x0> mediaItems) {
        items.clear();
        items.addAll(mediaItems);
        notifyPlaying();
    }

    // setMediaItem
    public void a(x0 mediaItem) {
        a(List.of(mediaItem));
    }

    // prepare
    public void c() {
        prepared = true;
        notifyPlaying();
    }

    // setPlayWhenReady
    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        notifyPlaying();
    }

    // addListener
    public void a(j1.a_2 listener) {
        listeners.add(listener);
    }

    public boolean isPlaying() {
        return prepared && playWhenReady && !items.isEmpty();
    }

    private void notifyPlaying() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reported != isPlaying()) {
                reported = isPlaying();
                for (j1.a_2 listener : new ArrayList<>(listeners)) {
                    listener.g(reported);
                }
            }
        });
    }
}
