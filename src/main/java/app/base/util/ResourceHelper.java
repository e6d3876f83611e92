package app.base.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class ResourceHelper {

    /** Closes a resource that a job held, if there is one. */
    public static void release(Closeable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (IOException e) {
            Log.e("ResourceHelper", "release", e);
        }
    }
}
