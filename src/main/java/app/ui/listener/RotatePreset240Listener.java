/*
 * Menu row of RotateActivity's size popup: it closes the popup, turns scaling off, sets the output
 * video size to 240 and starts the transcode, in that order.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.RotateActivity;

/**
 * Rotate option that fixes the output video size at 240.
 */
public class RotatePreset240Listener implements View.OnClickListener {
    public final RotateActivity activity;
    public final PopupWindow popupWindow;

    public RotatePreset240Listener(RotateActivity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    /**
     * This differs from the 360 row only in the size it passes.
     */
    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        activity.scaleEnabled = false;
        RotateActivity.updateOutVidSize(activity, 240);
        RotateActivity.startTranscode(activity);
    }
}
