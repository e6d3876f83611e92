/*
 * Cancel handler for the frame-rate dialog: it dismisses the dialog and then passes the owning
 * activity to the static FrameRateActivity.openNextActivity.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.FrameRateActivity;

public class FrameRateCancelListener implements View.OnClickListener {
    public final FrameRateActivity activity;
    public final CustomDialog dialog;

    public FrameRateCancelListener(FrameRateActivity frameRateActivity, CustomDialog customDialog) {
        activity = frameRateActivity;
        dialog = customDialog;
    }

    public void onClick(View view) {
        Log.v("FrameRateActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();
        FrameRateActivity.openNextActivity(activity);
    }

}
