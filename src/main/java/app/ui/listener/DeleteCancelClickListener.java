/*
 * Handles the cancel button of the manage activity's delete dialog: it logs the click and
 * dismisses the dialog, so no file is touched and the list stays as it is.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.ManageAoutActivity;

public class DeleteCancelClickListener implements View.OnClickListener {
    public final CustomDialog dialog;

    public DeleteCancelClickListener(ManageAoutActivity activity, CustomDialog customDialog) {
        this.dialog = customDialog;
    }

    @Override
    public void onClick(View view) {
        Log.v("ManageAoutActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();
    }

}
