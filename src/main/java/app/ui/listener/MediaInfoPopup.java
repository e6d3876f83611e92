/*
 * Fills an info panel about a media file when its handler gets a message with what == -100. Mode 5
 * takes the GIF branch, which reads duration, size and loop setting through a d_2 decoder. Any
 * other mode reads duration, size and bitrate via getVidInfoDuration, which uses
 * MediaMetadataRetriever. Both branches format the duration as HH:MM:SS and show file name, size,
 * date and path. The TextView fields are never assigned in this class, so the code that builds the
 * popup must set them before a -100 message is handled.
 */
package app.ui.listener;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calvitec.pro.huawei.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import common.util.AppUtils;
import app.util.FileUtils;
import e.a.a.d_2;

public class MediaInfoPopup {

    public Context context;
    public PopupWindow popupWindow;
    public View anchorView;
    public String filePath;
    public TextView fileNameView;
    public TextView fileSizeView;
    public TextView fileDateView;
    public TextView filePathView;
    public TextView videoInfoView;
    /**
     * A value of 5 selects the GIF branch in messageHandler. Every other value is handled as
     * video.
     */
    public int mode = 0;
    public TextView durationLabel, resolutionView, bitrateView, formatView, loopView;

    /**
     * These fields are written by getVidInfoDuration or the GIF decoder and then overwritten
     * during formatting. durationStrOfVideo goes from milliseconds text to HH:MM:SS to the final
     * resource string.
     */
    public String durationStrOfVideo = "";
    public int widthOfVideo = 0, heightOfVideo = 0;
    public String bitrateStr = "";

    /**
     * The constructor only stores its arguments. The views and popupWindow are wired up elsewhere.
     */
    public MediaInfoPopup(Context context, View anchorView, String filePath, int mode) {
        this.context = context;
        this.anchorView = anchorView;
        this.filePath = filePath;
        this.mode = mode;
    }

    /**
     * Handler(Callback) binds to the looper of the thread that creates this object, so the view
     * updates run on that thread.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // -100 asks to fill in the info views
            if (msg.what == -100) {
                // Mode 5 takes the GIF branch. All other modes go through the video branch.
                if (5 != mode) {
                    // video info.
                    String fileName = context.getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(filePath);
                    fileNameView.setText(fileName);

                    // Size and date are set only when the file exists. Otherwise those views keep
                    // whatever text they had.
                    File f = new File(filePath);
                    if (f.exists()) {
                        String fileSize = FileUtils.formatSize(f.length());
                        fileSize = AppUtils.formatResource(context, R.string.main_activity_filesize_text, new StringBuilder(), fileSize);
                        fileSizeView.setText(fileSize);

                        long lastModified = f.lastModified();
                        // The pattern gives a 24-hour local time with seconds, formatted in the
                        // default time zone.
                        String fileDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified));
                        fileDate = AppUtils.formatResource(context, R.string.video_info_popup_file_date_text, new StringBuilder(), fileDate);
                        fileDateView.setText(fileDate);
                    }

                    String filePath2 = context.getString(R.string.video_info_popup_file_path_text) + filePath;
                    filePathView.setText(filePath2);

                    // This call refreshes duration, width, height and bitrate from the file before
                    // the formatting below reads them.
                    getVidInfoDuration();

                    if (null != durationStrOfVideo && durationStrOfVideo.length() > 0) {
                        // For example, "3725000" gives 3725 s, so minute is 62 and hour is 1. Then
                        // second is 5 and minute wraps to 2, giving "01:02:05". Milliseconds are
                        // truncated, and hours wrap at 24.
                        int time = Integer.parseInt(durationStrOfVideo) / 1000;
                        long minute = time / 60;
                        long hour = minute / 60;
                        int second = time % 60;
                        minute %= 60;
                        hour %= 24;
                        StringBuilder timeBuilder = new StringBuilder();

                        // Hours and minutes are passed to appendFormat together with the ":"
                        // separator. Seconds are appended directly, so nothing trails them.
                        AppUtils.appendFormat("%02d", new Object[]{hour}, timeBuilder, ":");
                        AppUtils.appendFormat("%02d", new Object[]{minute}, timeBuilder, ":");
                        timeBuilder.append(String.format("%02d", second));

                        durationStrOfVideo = timeBuilder.toString();
                    } else {
                        durationStrOfVideo = "00:00:00";
                    }
                    durationStrOfVideo = AppUtils.formatResource(context, R.string.video_info_popup_duration_text, new StringBuilder(), durationStrOfVideo);
                    // appendLabel returns a StringBuilder, to which the resolution text and width
                    // x height are appended. resolutionView therefore carries both duration and
                    // resolution, for example ending in "1920x1080".
                    String videoDuration = AppUtils.appendLabel(durationLabel, durationStrOfVideo)
                            .append(context.getString(R.string.video_info_popup_resolution_text))
                            .append(widthOfVideo).append("x").append(heightOfVideo).toString();
                    resolutionView.setText(videoDuration);

                    // The bitrate is grouped by the default locale. For example, "1500000" shows
                    // as "1,500,000" in an English locale. A null or empty bitrate shows "0".
                    String stringBPS = (null != bitrateStr && bitrateStr.length() > 0) ? String.format("%,d", Integer.parseInt(bitrateStr)) : "0";
                    String bitRate = context.getString(R.string.video_info_popup_bps_text) + stringBPS + " bps";
                    bitrateView.setText(bitRate);

                } else {

                    // gif info.
                    bitrateView.setVisibility(View.GONE);
                    // Together with hiding bitrateView, this shows the loop row in place of the
                    // bitrate row for GIFs.
                    loopView.setVisibility(View.VISIBLE);

                    String fileName = context.getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(filePath);
                    fileNameView.setText(fileName);

                    File f = new File(filePath);
                    if (f.exists()) {
                        String fileSize = FileUtils.formatSize(f.length());
                        fileSize = AppUtils.formatResource(context, R.string.main_activity_filesize_text, new StringBuilder(), fileSize);
                        fileSizeView.setText(fileSize);

                        long lastModified = f.lastModified();
                        String fileDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified));
                        fileDate = AppUtils.formatResource(context, R.string.video_info_popup_file_date_text, new StringBuilder(), fileDate);
                        fileDateView.setText(fileDate);
                    }

                    // If construction throws, decoder stays null. The earlier duration, width and
                    // height values are kept, and the no-loop text is shown.
                    d_2 decoder = null;
                    try {
                        decoder = new d_2(filePath);
                        // getDuration is turned into text so the same divide-by-1000 steps as the
                        // video branch can parse it. Fields q and r fill widthOfVideo and
                        // heightOfVideo.
                        durationStrOfVideo = String.valueOf(decoder.getDuration());
                        widthOfVideo = decoder.q;
                        heightOfVideo = decoder.r;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (null != durationStrOfVideo && durationStrOfVideo.length() > 0) {
                        int time = Integer.parseInt(durationStrOfVideo) / 1000;
                        long minute = time / 60;
                        long hour = minute / 60;
                        int second = time % 60;
                        minute %= 60;
                        hour %= 24;
                        StringBuilder timeBuilder = new StringBuilder();

                        AppUtils.appendFormat("%02d", new Object[]{hour}, timeBuilder, ":");
                        AppUtils.appendFormat("%02d", new Object[]{minute}, timeBuilder, ":");
                        timeBuilder.append(String.format("%02d", second));

                        durationStrOfVideo = timeBuilder.toString();
                    } else {
                        durationStrOfVideo = "00:00:00";
                    }
                    durationStrOfVideo = AppUtils.formatResource(context, R.string.video_info_popup_duration_text, new StringBuilder(), durationStrOfVideo);
                    String videoDuration = AppUtils.appendLabel(durationLabel, durationStrOfVideo)
                            .append(context.getString(R.string.gif_info_popup_resolution_text))
                            .append(widthOfVideo).append("x").append(heightOfVideo).toString();
                    resolutionView.setText(videoDuration);

                    String loopStr = "";
                    // The infinite text is chosen only when a decoder exists and its a() returns
                    // 0. Any other value, or a null decoder, gives the no-loop text.
                    if (decoder != null && decoder.a() == 0) {
                        loopStr = context.getString(R.string.gif_info_popup_loop_infinite_text);
                    } else {
                        loopStr = context.getString(R.string.gif_info_popup_no_loop_text);
                    }
                    loopStr = AppUtils.formatResource(context, R.string.gif_info_popup_loop_text, new StringBuilder(), loopStr);
                    loopView.setText(loopStr);
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Opens filePath through a FileInputStream and gives its descriptor to MediaMetadataRetriever.
     * If opening fails, durationStrOfVideo is cleared, the resources are released and the method
     * returns. Width, height and bitrate then keep their earlier values.
     */
    private void getVidInfoDuration() {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        FileInputStream inputStream = null;
        try {
            File f = new File(filePath);
            inputStream = new FileInputStream(f.getAbsolutePath());
            mmr.setDataSource(inputStream.getFD());
        } catch (IOException ex) {
            durationStrOfVideo = "";
            FileUtils.releaseRetriever(mmr, inputStream);
            return;
        }

        // extractMetadata returns null for a key it cannot read, which is why the handler
        // null-checks duration and bitrate and the code below null-checks width and height.
        durationStrOfVideo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String vidWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String vidHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        bitrateStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        StringBuilder sb = new StringBuilder();
        sb.append("getVidInfoDuration 1 :")
                .append(vidWidth).append(",").append(vidHeight)
                .append(", bps ").append(bitrateStr);
        Log.v("VoutPopWindow", sb.toString());
        // Release happens before the width and height strings are parsed, so a parse failure does
        // not skip it.
        FileUtils.releaseRetriever(mmr, inputStream);

        // A missing width or height becomes 0, which displays as "0x0".
        widthOfVideo = vidWidth != null ? Integer.parseInt(vidWidth) : 0;
        heightOfVideo = vidHeight != null ? Integer.parseInt(vidHeight) : 0;
    }
}
