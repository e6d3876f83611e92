/*
 * Plain holder for one video's content Uri, file path, duration and pixel size.
 */
package app.dialogs;

import android.net.Uri;

public class VideoItem {
    public Uri uri;
    public String path;
    public long duration;
    public int width;
    public int height;
}
