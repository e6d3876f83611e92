/*
 * Builds the info dialog in one click: it shows an AlertDialog, inflates the info layout into it,
 * then fills each row as a label string followed by a value. Facts about the file come from
 * java.io.File, and only when the output exists. Resolution, duration and bitrate come from
 * MediaMetadataRetriever, and each one that is missing falls back to a placeholder.
 */
package app.ui.listener;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.FileUtils;
import common.util.AppUtils;

import cn.calvitec.pro.huawei.R;

import java.io.File;

/**
 * Shows the info dialog of a batch row's output: name, size, reduce ratio against the source
 * size, resolution, frame rate, duration, bitrate, date and path.
 */
public class VideoPopupInfoListener implements View.OnClickListener {
    public final VideoPopupWindow holder;

    public VideoPopupInfoListener(VideoPopupWindow videoPopupWindow) {
        holder = videoPopupWindow;
    }

    @Override
    public void onClick(View view) {
        holder.mPopupWindow.dismiss();
        // A null path stops here with only the toast; no dialog is made.
        if (holder.videoPath == null) {
            Toast.makeText(holder.mContext, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog d = new AlertDialog.Builder(holder.mContext, R.style.MyAlertDialog).show();
        TextView name = (TextView) AppUtils.inflateInto(d, R.layout.transcode_activity_video_info, true, R.id.video_info_popup_file_name_text_view_id);
        name.setText(holder.mContext.getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(holder.videoPath));
        File outFile = new File(holder.videoPath);
        // Size, ratio and date are written only when the file exists; otherwise those rows keep
        // the layout's own text.
        if (outFile.exists()) {
            setText(d, R.id.video_info_popup_file_size_text_view_id, R.string.main_activity_filesize_text, FileUtils.formatSize(outFile.length()));
            // Source size is divided by output size as doubles, to two decimals: a 100 MB source
            // with a 25 MB output gives 4.00. A zero-length output gives Infinity, or NaN when
            // srcSize is 0 as well.
            setText(d, R.id.video_info_popup_reduce_rate_text_view_id, R.string.video_info_popup_reduce_rate_text,
                    String.format("%.2f", (double) holder.srcSize / outFile.length()));
            setText(d, R.id.video_info_popup_file_date_text_view_id, R.string.video_info_popup_file_date_text,
                    FileUtils.formatDate("yyyy-MM-dd HH:mm:ss", outFile.lastModified()));
        }
        setText(d, R.id.video_info_popup_file_path_text_view_id, R.string.video_info_popup_file_path_text, holder.videoPath);
        setText(d, R.id.video_info_popup_framerate_text_view_id, R.string.video_info_popup_framerate_text, holder.frameRate);

        // Each value stays null when setDataSource or extraction fails; extractMetadata itself
        // returns null for a missing key.
        String width = null, height = null, duration = null, bitrate = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(holder.videoPath);
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        } catch (RuntimeException e) {
            AppUtils.logException("VideoPopupInfoListener retriever ", e, "BatchActivity");
        } finally {
            // This runs on success and on failure; no stream is passed, so only the retriever is
            // released.
            FileUtils.releaseRetriever(retriever, null);
        }
        // A 1280 by 720 output shows "1280x720"; a missing width shows an empty value.
        setText(d, R.id.video_info_popup_resolution_text_view_id, R.string.video_info_popup_resolution_text, width == null ? "" : width + "x" + height);
        // The duration is in milliseconds, so 90500 shows "00:01:30".
        setText(d, R.id.video_info_popup_duration_text_view_id, R.string.video_info_popup_duration_text,
                duration == null ? "00:00:00" : FileUtils.formatDuration(Long.parseLong(duration)));
        setText(d, R.id.video_info_popup_bps_text_view_id, R.string.video_info_popup_bps_text, (bitrate == null ? " " : bitrate) + " bps");
    }

    /**
     * The value is appended to its label, and the label is read from the popup's context.
     */
    private void setText(AlertDialog d, int viewId, int labelId, String value) {
        ((TextView) d.getWindow().findViewById(viewId)).setText(holder.mContext.getString(labelId) + value);
    }
}
