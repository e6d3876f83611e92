/*
 * Handles a click on a MediaInfoPopup's rename entry by dismissing the popup and opening a
 * RenameDialog. The edit text is prefilled with the file's base name while the title shows the
 * extension, so only the base name is edited. Cancel and confirm get listeners holding the popup
 * and dialog; confirm also gets the edit text to read the new name.
 */
package app.ui.listener;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.RenameDialog;
import app.util.FileUtils;

import cn.calvitec.pro.huawei.R;

public class RenameClickListener implements View.OnClickListener {
    public final MediaInfoPopup host;

    public RenameClickListener(MediaInfoPopup host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        host.popupWindow.dismiss();

        MediaInfoPopup popup = this.host;
        if (popup == null) {
            throw null;
        }
        RenameDialog dialog = new RenameDialog(popup.context);
        dialog.show();

        TextView titleTextView = dialog.findViewById(R.id.rename_dialog_title_text_view_id);
        EditText filenameEditText = dialog.findViewById(R.id.rename_dialog_filename_edit_text_id);
        Button cancelButton = dialog.findViewById(R.id.rename_dialog_cancel_button_id);
        Button confirmButton = dialog.findViewById(R.id.rename_dialog_confirm_button_id);

        String titleText = popup.context.getString(R.string.transcode_activity_rename_btn_text);
        // With a null filePath the field stays empty and the title has no suffix; extension "mp4"
        // turns the title into the rename text plus "(.mp4)".
        if (popup.filePath != null) {
            String filename = FileUtils.getBaseName(popup.filePath);
            String extension = FileUtils.getExtension(popup.filePath);
            filenameEditText.setText(filename);
            titleText = titleText + "(." + extension + ")";
        }
        titleTextView.setText(titleText);

        cancelButton.setText(R.string.activity_dialog_cancel);
        confirmButton.setText(R.string.activity_dialog_confirm);

        cancelButton.setOnClickListener(new VoutCancelClickListener(popup, dialog));
        confirmButton.setOnClickListener(new VoutRenameConfirmClickListener(popup, filenameEditText, dialog));
    }
}
