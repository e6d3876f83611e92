/*
 * Handles the cancel button of the incoming-file dialog: it closes the dialog, then sends a
 * refusal for the offered name and size through PcAcclActivity.replyFileInfo with false.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.PcAcclActivity;

/** Cancel button of the dialog for a file the PC offers: tell the PC no. */
public class RecvCancelListener implements View.OnClickListener {
    public final PcAcclActivity activity;
    public final CustomDialog dialog;
    public final String fileName;
    public final long fileSize;

    public RecvCancelListener(PcAcclActivity pcAcclActivity, CustomDialog customDialog, String name, long size) {
        activity = pcAcclActivity;
        dialog = customDialog;
        fileName = name;
        fileSize = size;
    }

    public void onClick(View view) {
        Log.v("PcAcclActivity", "mDialogButtonCancel onClick");
        // The dialog is dismissed before the reply is sent.
        dialog.dismiss();
        PcAcclActivity.replyFileInfo(activity, fileName, fileSize, false);
    }
}
