/*
 * Cancel handler for a dialog in ManageVoutActivity whose only effects are a log line and
 * dismissing that dialog.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

public class ManageVoutCancelListener implements View.OnClickListener {
    public final CustomDialog dialog;

    public ManageVoutCancelListener(ManageVoutActivity manageVoutActivity, CustomDialog customDialog) {
        dialog = customDialog;
    }

    public void onClick(View view) {
        Log.v("ManageVoutActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();
    }

}
