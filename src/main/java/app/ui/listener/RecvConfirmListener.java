package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.PcAcclActivity;

/** Confirm button of the dialog for a file the PC offers: receive it (a name clash asks first). */
public class RecvConfirmListener implements View.OnClickListener {
    public final PcAcclActivity activity;
    public final CustomDialog dialog;
    public final String fileName;
    public final long fileSize;

    public RecvConfirmListener(PcAcclActivity pcAcclActivity, CustomDialog customDialog, String name, long size) {
        activity = pcAcclActivity;
        dialog = customDialog;
        fileName = name;
        fileSize = size;
    }

    public void onClick(View view) {
        Log.v("PcAcclActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        PcAcclActivity.promptRecvFile(activity, fileName, fileSize);
    }
}
