/*
 * Opens a rename dialog for the file of a VideoInfoPopup. It dismisses the popup, shows a
 * RenameDialog and looks up its title, edit field and both buttons. It fills the field with the
 * file's base name, adds the extension to the title, then attaches a cancel listener and a confirm
 * listener. The confirm listener gets the same owner, edit field and dialog, and does the rename
 * itself.
 */
package app.ui.listener;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.calvitec.pro.huawei.R;

import app.dialogs.RenameDialog;

import app.util.FileUtils;

public class RenameDialogClickListener implements View.OnClickListener {

    // field
    public final VideoInfoPopup owner;

    // construct method
    public RenameDialogClickListener (VideoInfoPopup owner) {
        this.owner = owner;
    }

    // override method
    @Override
    public void onClick (View v) {
        owner.popupWindow.dismiss();

        RenameDialog dialog = new RenameDialog(owner.mContext);
        // The dialog is shown before the findViewById calls, so its content is in place when the
        // views are looked up.
        dialog.show();

        TextView tvTitle = (TextView) dialog.findViewById(R.id.rename_dialog_title_text_view_id);
        EditText etContent = (EditText) dialog.findViewById(R.id.rename_dialog_filename_edit_text_id);
        Button btnCancel = (Button) dialog.findViewById(R.id.rename_dialog_cancel_button_id);
        Button btnConfirm = (Button) dialog.findViewById(R.id.rename_dialog_confirm_button_id);

        String title = owner.mContext.getString(R.string.transcode_activity_rename_btn_text);
        // With a null path the edit field stays empty and the title gets no extension suffix.
        if (owner.filePath != null) {
            String baseName  = FileUtils.getBaseName(owner.filePath);
            String extName = FileUtils.getExtension(owner.filePath);
            etContent.setText(baseName);
            // For example, if getExtension returns "mp3", the title becomes the rename text
            // followed by "(.mp3)", so the user sees the extension while typing only the base
            // name.
            title = title + "(." + extName + ")";
        }

        tvTitle.setText(title);
        btnCancel.setText(R.string.activity_dialog_cancel);
        btnConfirm.setText(R.string.activity_dialog_confirm);

        // Both listeners share this dialog instance, so either one can close it.
        btnCancel.setOnClickListener(new RenameDialogCancelClickListener(owner, dialog));
        btnConfirm.setOnClickListener(new RenameDialogConfirmClickListener(owner, etContent, dialog));
    }
}
