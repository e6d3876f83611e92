/*
 * Cancel button of the ResolutionActivity dialog: it logs the click, dismisses the dialog and
 * calls ResolutionActivity.goToNextStep, so cancelling still moves the activity on.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ResolutionActivity;

import app.dialogs.CustomDialog;

public class ResolutionCancelListener implements View.OnClickListener {
    public final ResolutionActivity activity;
    public final CustomDialog dialog;

    public ResolutionCancelListener(ResolutionActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Log.v("ResolutionActivity", "mDialogButtonCancel onClick");
        // Dismissing first keeps the dialog from staying on screen over whatever the next step
        // shows.
        dialog.dismiss();
        ResolutionActivity.goToNextStep(activity);
    }
}
