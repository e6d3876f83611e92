/*
 * Handles the confirm button of PcAcclActivity's existing-file dialog. It closes the dialog and
 * starts receiving under the same filePath and fileSize it was built with, without looking for a
 * new name.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.PcAcclActivity;

public class ExistFileResendListener implements View.OnClickListener {
    private final String TAG = "PcAcclActivity";
    private final CustomDialog dialog;
    private final PcAcclActivity activity;
    private final String filePath;
    private final long fileSize;

    public ExistFileResendListener(PcAcclActivity context, CustomDialog dialog, String filePath, long fileSize) {
        this.activity = context;
        this.dialog = dialog;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    @Override
    public void onClick(View view) {
        Log.v(this.TAG, "mDialogButtonConfirm onClick");
        this.dialog.dismiss();
        PcAcclActivity.startRecvFile(this.activity, this.filePath, this.fileSize);
    }
}
