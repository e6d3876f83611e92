/*
 * Size choice in the GIF output popup: it closes the popup, stores 480 through
 * GifActivity.updateOutputSize, then starts GifActivity.startTranscode.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.GifActivity;

public class GifSize480Listener implements View.OnClickListener {
    public final GifActivity activity;
    public final PopupWindow window;

    public GifSize480Listener(GifActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        // Updating before starting means the transcode runs with 480 already set.
        GifActivity.updateOutputSize(activity, 480);
        GifActivity.startTranscode(activity);
    }
}
