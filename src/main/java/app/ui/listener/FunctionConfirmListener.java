/*
 * Confirm handler for the function dialog: after dismissing it, it sets the static darkMode and
 * debugEnabled flags to true and only then calls openSelectedFunction, leaving rmAudioCheckBox as
 * it was.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.FunctionActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

public class FunctionConfirmListener implements View.OnClickListener {
    public final FunctionActivity activity;
    public final CustomDialog dialog;

    public FunctionConfirmListener(FunctionActivity functionActivity, CustomDialog customDialog) {
        activity = functionActivity;
        dialog = customDialog;
    }

    public void onClick(View view) {
        Log.v("FunctionActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        CalviTec.darkMode = true;
        CalviTec.debugEnabled = true;
        FunctionActivity.openSelectedFunction(activity);
    }

}
