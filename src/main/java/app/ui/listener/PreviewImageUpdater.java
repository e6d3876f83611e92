/*
 * Runnable that shows a still frame in the editor in place of the player: if the player is playing
 * it calls its a(false), then it hides the player view and puts the bitmap into the preview image.
 */
package app.ui.listener;

import android.graphics.Bitmap;
import android.view.View;

import cn.calvitec.pro.huawei.activity.EditorActivity;

public class PreviewImageUpdater implements Runnable {
    public final EditorActivity activity;
    public final Bitmap bitmap;

    public PreviewImageUpdater(EditorActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (activity.player != null && activity.player.isPlaying()) {
            activity.player.a(false);
        }
        // INVISIBLE rather than GONE keeps the player view's layout space, so the surrounding
        // views do not shift.
        if (activity.playerView.getVisibility() != View.INVISIBLE) {
            activity.playerView.setVisibility(View.INVISIBLE);
        }
        // When there is no preview view, the bitmap is simply not shown.
        if (activity.previewImageView != null) {
            activity.previewImageView.setImageBitmap(bitmap);
        }
    }
}
