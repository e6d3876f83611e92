/*
 * Handles the 360 entry of the GIF size popup. It closes the popup, sets GifActivity's output size
 * to 360, and only then starts the transcode, so the new size is set before the run begins.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.GifActivity;

public class GifPreset360Listener implements View.OnClickListener {
    private final GifActivity activity;
    private final PopupWindow popupWindow;

    public GifPreset360Listener(GifActivity a, PopupWindow b) {
        this.activity = a;
        this.popupWindow = b;
    }

    @Override
    public void onClick(View view) {
        this.popupWindow.dismiss();
        GifActivity.updateOutputSize(this.activity, 360);
        GifActivity.startTranscode(this.activity);
    }
}
