/*
 * Fills a video-information popup for one file with its name, path, size, modification date,
 * duration and bitrate. All the work runs in updateHandler when a message with what -100 arrives;
 * other messages are ignored. mContext and the six TextViews must therefore be set before that
 * message is sent. The handler is created during field initialisation with the callback-only
 * constructor, so it binds to the looper of the thread that constructs the popup.
 */
package app.ui.listener;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calvitec.pro.huawei.R;
import app.util.FileUtils;
import common.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoInfoPopup {
    public Context mContext;
    public View anchorView;
    public PopupWindow popupWindow;

    public String filePath;
    public String durationMs = "";
    public String bitrate = "";

    public TextView nameView;
    public TextView pathView;
    public TextView durationView;
    public TextView sizeView;
    public TextView dateView;
    public TextView bitrateView;

    public boolean metadataLoaded = false;

    public Handler updateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == -100){
                String name = mContext.getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(filePath);
                nameView.setText(name);
                File file = new File(filePath);
                // Size and date are only filled when the file exists; otherwise those views keep
                // their earlier text.
                if (file.exists()){
                    long size = file.length();
                    String dataSize = FileUtils.formatSize(size);
                    StringBuilder sizeBuilder = new StringBuilder();
                    String title = AppUtils.buildString(mContext,R.string.main_activity_filesize_text,sizeBuilder,dataSize);
                    sizeView.setText(title);

                    long modified = file.lastModified();
                    // The pattern is applied in the device's default locale and time zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = dateFormat.format(new Date(modified));
                    StringBuilder dateBuilder = new StringBuilder();
                    String title2 = AppUtils.buildString(mContext,R.string.video_info_popup_file_date_text,dateBuilder,date);
                    dateView.setText(title2);
                }

                String path = mContext.getString(R.string.video_info_popup_file_path_text) + filePath;
                pathView.setText(path);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                FileInputStream inputStream = null;
                // An IOException is swallowed, leaving durationMs and bitrate as they were. On the
                // first run they are empty, which gives "00:00:00" and 0 bps below.
                try {
                    inputStream = new FileInputStream((new File(filePath)).getAbsolutePath());
                    retriever.setDataSource(inputStream.getFD());
                    durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                } catch (IOException ignored) {
                } finally {
                    FileUtils.releaseRetriever(retriever, inputStream);
                }

                String duration = "00:00:00";
                if (durationMs != null && durationMs.length()>0){
                    // Example: "3725000" ms is 3725 s, giving hour 1, min 2 and sec 5, each padded
                    // by %02d to 01, 02 and 05. Hours are taken from the remainder within a day of
                    // 86400 s.
                    int dur = Integer.parseInt(durationMs);
                    dur = dur / 1000;
                    int day = dur / (3600 * 24);
                    long hour  = (dur%(3600*24)) / 3600;
                    long min = (dur%3600)/60;
                    int sec = dur % 60;
                    StringBuilder format = new StringBuilder();
                    AppUtils.appendFormat("%02d",new Object[]{hour},format,":");
                    AppUtils.appendFormat("%02d",new Object[]{min},format,":");
                    duration = AppUtils.formatTime("%02d",new Object[]{sec},format);
                }
                StringBuilder durationBuilder = new StringBuilder();
                // From here on, durationMs holds the labelled display text, not milliseconds.
                durationMs = AppUtils.buildString(mContext,R.string.video_info_popup_duration_text,durationBuilder,duration);
                durationView.setText(durationMs);

                // A missing bitrate shows as 0. "%,d" adds the default locale's grouping, so
                // 1234567 becomes "1,234,567" in an English locale.
                int ibit = (bitrate != null && bitrate.length() > 0) ? Integer.parseInt(bitrate) : 0;
                String formatBit = String.format("%,d",ibit);
                String bitrateTile = mContext.getString(R.string.main_activity_aud_bitrate_text) + formatBit + " bps";
                bitrateView.setText(bitrateTile);
            }
            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }
    });

    public VideoInfoPopup(Context context, View anchorView, String filePath) {
        this.mContext = context;
        this.anchorView = anchorView;
        this.filePath = filePath;
    }

}
