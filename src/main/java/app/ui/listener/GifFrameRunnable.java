/*
 * Shows a given Bitmap in the GIF activity's image view. If the player exists and reports playing,
 * it first calls player.a(false), hides playerView, then sets the bitmap when videoImageView is
 * not null.
 */
package app.ui.listener;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.calvitec.pro.huawei.activity.GifActivity;

public class GifFrameRunnable implements Runnable {

    public final GifActivity activity;
    public final Bitmap bitmap;

    public GifFrameRunnable(GifActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (activity.player != null && activity.player.isPlaying()) {
            activity.player.a(false);
        }
        // The visibility is changed only when needed. INVISIBLE, unlike GONE, keeps the player
        // view's space in the layout.
        if (activity.playerView.getVisibility() != View.INVISIBLE) {
            activity.playerView.setVisibility(View.INVISIBLE);
        }
        ImageView videoImageView = activity.videoImageView;
        if (null != videoImageView) {
            videoImageView.setImageBitmap(bitmap);
        }
    }
}
