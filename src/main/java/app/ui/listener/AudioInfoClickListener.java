/*
 * Handles a tap on the audio info entry of a VideoInfoPopup. It closes the popup, then either
 * shows a not-found toast when the holder has no file path, or shows a styled alert dialog, puts
 * the audio info layout in it and stores that layout's text views on the shared holder. All six
 * views are assigned before the -100 message goes to the holder's update handler, so they are in
 * place when that message is posted.
 */
package app.ui.listener;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

import common.util.AppUtils;

public class AudioInfoClickListener implements View.OnClickListener {

    // field
    public final VideoInfoPopup holder;

    // construct method
    public AudioInfoClickListener (VideoInfoPopup holder) {
        this.holder = holder;
    }

    // override method
    @Override
    public void onClick (View v) {
        // The popup is dismissed first, so it closes on both branches.
        holder.popupWindow.dismiss();
        // A null filePath means nothing is selected, so no dialog is built.
        if (this.holder.filePath == null) {
            Toast.makeText(this.holder.mContext, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this.holder.mContext, R.style.MyAlertDialog).show();
            // The dialog is already shown, so its window exists; the findViewById calls below
            // search that window and rely on the layout placed here.
            this.holder.pathView = (TextView) AppUtils.setContentAndFindView(dialog,
                    R.layout.extract_audio_activity_audio_info, true,
                    R.id.audio_info_popup_file_path_text_view_id);
            this.holder.dateView = (TextView) dialog.getWindow().findViewById(R.id.audio_info_popup_file_date_text_view_id);
            this.holder.sizeView = (TextView) dialog.getWindow().findViewById(R.id.audio_info_popup_file_size_text_view_id);
            this.holder.nameView = (TextView) dialog.getWindow().findViewById(R.id.audio_info_popup_file_name_text_view_id);
            this.holder.durationView = (TextView) dialog.getWindow().findViewById(R.id.audio_info_popup_duration_text_view_id);
            this.holder.bitrateView = (TextView) dialog.getWindow().findViewById(R.id.audio_info_popup_bps_text_view_id);
            // the handler fills the audio info views
            this.holder.updateHandler.sendEmptyMessage(-100);
        }
    }
}
