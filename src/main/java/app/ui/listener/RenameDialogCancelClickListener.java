/*
 * Dismisses the rename dialog when cancel is tapped, after a verbose log line. The VideoInfoPopup
 * argument is accepted but not stored.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.RenameDialog;

public class RenameDialogCancelClickListener implements View.OnClickListener {

    // field
    public final RenameDialog dialog;

    // construct method
    public RenameDialogCancelClickListener (VideoInfoPopup owner, RenameDialog dialog) {
        this.dialog = dialog;
    }

    // override method
    @Override
    public void onClick (View v) {
        Log.v("AoutPopWindow", "mDialogButtonCancel onClick");
        dialog.dismiss();
    }
}
