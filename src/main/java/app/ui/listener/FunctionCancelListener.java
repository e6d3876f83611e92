/*
 * Cancel handler for the function dialog. It dismisses the dialog, sets the static darkMode and
 * debugEnabled flags to false, unchecks rmAudioCheckBox and only then calls openSelectedFunction,
 * which therefore runs with both flags and the checkbox already reset.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.FunctionActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

public class FunctionCancelListener implements View.OnClickListener {
    public final FunctionActivity activity;
    public final CustomDialog dialog;

    public FunctionCancelListener(FunctionActivity functionActivity, CustomDialog customDialog) {
        activity = functionActivity;
        dialog = customDialog;
    }

    public void onClick(View view) {
        Log.v("FunctionActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();
        CalviTec.darkMode = false;
        CalviTec.debugEnabled = false;
        activity.rmAudioCheckBox.setChecked(false);
        FunctionActivity.openSelectedFunction(activity);
    }

}
