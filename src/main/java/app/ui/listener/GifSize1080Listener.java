/*
 * Size choice in the GIF output popup: it closes the popup, stores 1080 through
 * GifActivity.updateOutputSize, then starts GifActivity.startTranscode.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.GifActivity;

public class GifSize1080Listener implements View.OnClickListener {
    public final GifActivity activity;
    public final PopupWindow window;

    public GifSize1080Listener(GifActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        // Updating before starting means the transcode runs with 1080 already set.
        GifActivity.updateOutputSize(activity, 1080);
        GifActivity.startTranscode(activity);
    }
}
