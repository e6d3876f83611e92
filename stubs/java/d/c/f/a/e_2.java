package d.c.f.a;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the HMS task (obfuscated name kept as the code calls it). The task is already
 * settled when it is made; each listener added is called later on the main looper, as the
 * asynchronous original would.
 */
public class e_2<T> {
    private final T result;
    private final Exception failure;

    public e_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public e_2<T> a(d_2<T> listener) {
        if (failure == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public e_2<T> a(c_2 listener) {
        if (failure != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(failure));
        }
        return this;
    }
}
