/*
 * Applies the 576 size choice from a RotateActivity popup menu. It dismisses the popup, clears
 * scaleEnabled, passes 576 to updateOutVidSize and then starts the transcode.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.RotateActivity;

public class RotateTo576ClickListener implements View.OnClickListener {

    // field
    public final PopupWindow popupWindow;
    public final RotateActivity activity;


    // construct method
    public RotateTo576ClickListener (RotateActivity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    // override method
    @Override
    public void onClick (View v) {
        this.popupWindow.dismiss();
        activity.scaleEnabled = false;
        RotateActivity.updateOutVidSize(activity, 576);
        // The transcode starts only after the flag and size are set, so it sees both new values.
        RotateActivity.startTranscode(activity);
    }
}
