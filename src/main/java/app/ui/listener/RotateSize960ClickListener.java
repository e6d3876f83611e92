/*
 * Handles the 960 choice of the rotate activity's size popup. It closes the popup, turns
 * scaleEnabled off and sets the output size through updateOutVidSize. It calls startTranscode
 * last, so the transcode sees the new size.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.RotateActivity;

/**
 * RotateActivity 960
 */
public class RotateSize960ClickListener implements View.OnClickListener {
    public final RotateActivity activity;
    public final PopupWindow window;

    public RotateSize960ClickListener(RotateActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        activity.scaleEnabled = false;
        RotateActivity.updateOutVidSize(activity, 960);
        RotateActivity.startTranscode(activity);
    }
}
