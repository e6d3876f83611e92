/*
 * Handles the 1080 choice of the rotate activity's size popup. It closes the popup, turns
 * scaleEnabled off and sets the output size through updateOutVidSize. Only then does it call
 * startTranscode, so the new size is already in place.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.RotateActivity;

/**
 * RotateActivity 1080
 */
public class RotateSize1080ClickListener implements View.OnClickListener {
    public final RotateActivity activity;
    public final PopupWindow window;

    public RotateSize1080ClickListener(RotateActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        activity.scaleEnabled = false;
        RotateActivity.updateOutVidSize(activity, 1080);
        RotateActivity.startTranscode(activity);
    }
}
