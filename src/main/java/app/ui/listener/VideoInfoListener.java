/*
 * Opens a video info dialog for the owner's file. After closing the popup and rejecting a null
 * path with a toast, it shows an AlertDialog in the MyAlertDialog style, fills it with the
 * transcode_activity_video_info layout, and stores each of its text views in a field of the owner.
 * It then hides the reduce-rate view and schedules the owner's message handler.
 */
package app.ui.listener;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

public class VideoInfoListener implements View.OnClickListener {
    public final MediaInfoPopup owner;

    public VideoInfoListener(MediaInfoPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        if (owner.filePath == null) {
            Toast.makeText(owner.context, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is shown first so it has a window whose content the lookups below can search.
        AlertDialog dialog = new AlertDialog.Builder(owner.context, R.style.MyAlertDialog).show();
        // inflateInto receives the dialog, the layout and the file-name view id and returns the
        // file-name view; the remaining lookups search the same dialog window.
        owner.fileNameView = (TextView) common.util.AppUtils.inflateInto(dialog, R.layout.transcode_activity_video_info, true,
                R.id.video_info_popup_file_name_text_view_id);
        owner.fileSizeView = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_file_size_text_view_id);
        owner.videoInfoView = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_reduce_rate_text_view_id);
        owner.resolutionView = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_resolution_text_view_id);
        owner.formatView = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_framerate_text_view_id);
        // findInDialog is handed the formatView that was just looked up, so this line must stay
        // after the format lookup.
        owner.durationLabel = (TextView) common.util.AppUtils.findInDialog(owner.formatView, 8, dialog,
                R.id.video_info_popup_duration_text_view_id);
        owner.bitrateView = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_bps_text_view_id);
        owner.loopView = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_loop_count_text_view_id);
        owner.fileDateView = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_file_date_text_view_id);
        owner.filePathView = (TextView) dialog.getWindow().findViewById(R.id.video_info_popup_file_path_text_view_id);
        // The view found by the reduce-rate id is hidden before the handler runs.
        owner.videoInfoView.setVisibility(View.GONE);
        // The info fields are filled in by the handler shortly after the dialog is shown
        owner.messageHandler.sendEmptyMessageDelayed(-100, 100L);
    }
}
