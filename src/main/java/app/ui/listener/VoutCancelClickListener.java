/*
 * Cancel button of the rename dialog. It logs the tap and dismisses the RenameDialog, leaving the
 * file and the MediaInfoPopup untouched.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.RenameDialog;

public class VoutCancelClickListener implements View.OnClickListener {
    private final RenameDialog dialog;

    public VoutCancelClickListener(MediaInfoPopup m, RenameDialog d) {
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Log.v("VoutPopWindow", "mDialogButtonCancel onClick");
        dialog.dismiss();
    }

}
