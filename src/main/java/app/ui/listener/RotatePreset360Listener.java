/*
 * Menu row of RotateActivity's size popup: it closes the popup, turns scaling off, sets the output
 * video size to 360 and starts the transcode, in that order.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.RotateActivity;

/**
 * Rotate option that fixes the output video size at 360.
 */
public class RotatePreset360Listener implements View.OnClickListener {
    public final RotateActivity activity;
    public final PopupWindow popupWindow;

    public RotatePreset360Listener(RotateActivity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    /**
     * This differs from the 240 row only in the size it passes.
     */
    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        activity.scaleEnabled = false;
        RotateActivity.updateOutVidSize(activity, 360);
        RotateActivity.startTranscode(activity);
    }
}
