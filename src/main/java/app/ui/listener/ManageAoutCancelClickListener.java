/*
 * Closes the CustomDialog it was given when its cancel button is tapped, after writing a verbose
 * log line. The ManageAoutActivity argument is accepted but not stored.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ManageAoutActivity;

import app.dialogs.CustomDialog;

public class ManageAoutCancelClickListener implements View.OnClickListener {

    // field
    public final CustomDialog dialog;

    // construct method
    public ManageAoutCancelClickListener (ManageAoutActivity activity, CustomDialog dialog) {
        this.dialog = dialog;
    }

    // override method
    @Override
    public void onClick (View v) {
        Log.v("ManageAoutActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();
    }
}
