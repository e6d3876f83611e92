/*
 * Lets the user pick a video, probes it, and transcodes it with FFmpeg through a bound Transcode
 * service so that the output approaches a size limit the user types in. onActivityResult sends an
 * ffprobe command, and its fields come back through onNameResult into mediaInfoHandler, which
 * fills the source values, the shared CalviTec instance and the output path. The start button
 * turns the limit and the probed duration into a total bitrate, an output resolution, an audio
 * tier and a video bitrate, then writes a single-pass or first-pass command into the shared
 * fFmpegCommand buffer. Progress comes back through onIndex into progressHandler, which moves the
 * bar, starts the second pass when the first reports 100, and finishes the run. transcodeMode
 * holds the state, and the values 101, 103 and 104 block the other actions while a run is active.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.callback.IndexCallback;
import app.ui.callback.NameResultCallback;
import app.ui.listener.LimitSizeRenameCancelListener;
import app.ui.listener.RightPopupMenu;
import app.ui.listener.TwoPassExistFileConfirmListener;
import app.dialogs.CustomDialog;
import app.dialogs.DecimalInputWatcher;
import app.dialogs.MediaScanHelper;

import app.util.FileUtils;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * Transcodes a video so that the output fits a chosen file size.
 */
public class LimitSizeActivity extends Activity implements IndexCallback, NameResultCallback
{
    /** Log Tag. */
    private static final String TAG = "LimitSizeActivity";
    
    /** Selected Video file Path. */
    public String selectedPath = null;
    
    /** Out file Path. */
    public String outFilePath = null;
    
    /**
     * Format of the input file as FileUtils.getFileFormat reports it, stored by buildOutputPath.
     * The extension written to disk does not come from this value; withFormatExtension picks it
     * from calviTec.viewCount instead.
     */
    public String outFileType;
    
    /**
     * Output path without its extension, as buildOutputPath builds it: storage root, the
     * cn.calvitec/vout folder, the input's base name and a label suffix. withFormatExtension
     * appends the extension to this value to give outFilePath.
     */
    public String outFileName;
    
    /** FFmpeg Command Options and Parameters . */
    public String[] fFmpegCommand = new String[256];
    
    /** Command options and parameters Buffer pointed to. */
    public int commandOffset;
    
    /** Is Infile empty. */
    public boolean inFileNull = false;
    
    /**
     * The views from fileNameText through fileFullPathText belong to the output info dialog. The
     * info button looks them up again each time it opens that dialog, and progressHandler fills
     * them on message -100, so they stay null until the dialog has been shown once.
     */
    public TextView fileNameText;
    
    public TextView fileSizeInfoText;
    
    public TextView reducePercentageText;
    
    public TextView resolutionText;
    
    public TextView bitrateInfoText;
    
    public TextView durationInfoText;
    
    public TextView bpsInfoText;
    
    public TextView fileCreateTimeTextView;
    
    public TextView fileFullPathText;
    
    /**
     * fileFormatText through bitrateText are views on the main screen, bound in onCreate and
     * filled by mediaInfoHandler as the probe results for the picked video arrive.
     */
    public TextView fileFormatText;
    
    public TextView fileSizeText;
    
    public TextView durationText;
    
    public TextView bitrateText;
    
    /**
     * First holds the output's raw duration in milliseconds from getVidInfoDuration, then
     * progressHandler overwrites it with the labelled display text. A later read of the raw value
     * must call getVidInfoDuration again.
     */
    public String videoDuration;
    
    /**
     * Output bitrate in bits per second as text, from getVidInfoDuration. When the retriever
     * reports none it is null, and the info dialog then shows an empty number before " bit/s".
     */
    public String videoBitrate;
    
    /** Source video width as text. */
    public String widthString;
    
    /** Source video width and height. */
    public int videoWidth;
    
    /**
     * Set from probe message 22, or from a retriever fallback when the probe gave nothing, and
     * copied into calviTec.height for updateOutputResolution.
     */
    public int videoHeight;
    
    /** Output video width and height read back from the result file. */
    public int outVideoWidth;
    
    /**
     * Filled from the finished output by getVidInfoDuration. If the output cannot be read, or
     * either dimension is missing, both fall back to calviTec.metaWidthValue and metaHeightValue,
     * the size that was requested from FFmpeg.
     */
    public int outVideoHeight;
    
    /** Source duration in seconds. */
    public int durationSeconds;
    
    /**
     * Video bitrate budget in kbit/s from calculateVideoBitrateKbps. The append*Args methods
     * derive -b:v, -maxrate and -bufsize from it. The start handler refuses any limit that leaves
     * this under 128, before a command is built.
     */
    public long videoMaxBitrateKbps;
    
    /**
     * Whole-file bitrate in kbit/s that the size limit allows. updateOutputResolution picks the
     * output height from it, and appendScaleArgs calls that method again, so this value must be
     * set before any command is built.
     */
    public long totalMaxBitrateKbps;
    
    /** The Infile path. */
    public String inFilePath;
    
    /**
     * Title bar and control views bound in onCreate. The buttons check transcodeMode before
     * acting, so most of them only show a toast while a run is active.
     */
    public ImageView backImage;
    
    public ImageView moreImage;
    
    public Button chooseVidBtn;
    
    public Button doTranscodeBtn;
    
    public Button resultPlayVideoBtn;
    
    public Button resultVideoInfoBtn;
    
    public Button resultShareVideoBtn;
    
    public Button resultManageVoutBtn;
    
    public TextView transcodingText;
    
    public ProgressBar progressBar;
    
    public TextView progressText;
    
    /**
     * Shows the output path with the storage root removed. It is display only; the path used for
     * writing stays in outFilePath.
     */
    public EditText outFilePathEdit;
    
    /** Limit Size. */
    public EditText lastSizeText;
    
    /** File unit KB, MB, GB selection TextView. */
    public TextView sizeUnitTextView;
    
    /**
     * The shared CalviTec.instance, taken in onCreate. Many of its fields carry probe results and
     * computed sizes between the handlers and the command builders in this class, so its values
     * depend on the order in which the messages arrived.
     */
    public CalviTec calviTec;
    
    /** Using dual pass transcoding the transcoding state is 103/104. */
    public CheckBox twopassChecked;
    
    /**
     * Tapping this label flips twoPassEnabled and pushes the new value into the checkbox, whose
     * listener then writes the same value back.
     */
    public TextView twopassTextView;
    
    /**
     * Read when the start button is pressed and again when the first pass reports 100. It decides
     * between a single-pass run (mode 101) and a two-pass run (103 then 104); clearing it during
     * pass 1 means pass 2 is not started when pass 1 ends.
     */
    public boolean twoPassEnabled = Boolean.TRUE;
    
    /**
     * define a flag if user wish to interrupt transcoding before the transcode task will be finished.
     */
    public boolean interrupt = false;
    
    // Number of FFmpeg transcoding threads, at least one
    public static final int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors());
    
    /**
     * Transcode Mode 100: Display Activity 、 101:single-passTranscoding 、 102:Transcoding ended or failed 、 103:1st-passTranscoding 、 104:2nd-passTranscoding
     * */
    public int transcodeMode;
    
    /**
     * Loaded from the isSupportAndroidR preference in onCreate. Together with SDK_INT above 29 it
     * selects the content-Uri input passed as a descriptor, and the app-specific movies folder as
     * the output root.
     */
    public boolean isAndroidAbove29 = Boolean.FALSE;
    
    /**
     * Built during activity construction, so it runs on the main thread's looper. onIndex can
     * therefore be called from another thread while every view update below still happens on the
     * main thread.
     */
    public Handler progressHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Message -100 is posted by the info button 100 ms after the info dialog opens. It
            // fills that dialog from the output file, and because -100 is below 100 it never
            // reaches the completion logic at the end of this method.
            if (msg.what == -100)
            {
                // File name
                String fileNameStr = getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(outFilePath);
                fileNameText.setText(fileNameStr);
                
                // File Size
                File file = new File(outFilePath);
                // The size, reduce-rate and date rows are filled only when the output file exists;
                // the name, path, duration and resolution rows are filled either way.
                if (file.exists())
                {
                    String fileSizeFormat = FileUtils.formatSize(file.length());
                    String fileSizeStr = getString(R.string.main_activity_filesize_text) + fileSizeFormat;
                    fileSizeInfoText.setText(fileSizeStr);
                    // This is the ratio of the source size (calviTec.lastCheckTime, set from probe
                    // message 14) to the output size. For example, 10,485,760 / 2,621,440 prints
                    // as 4.00. A zero-length output gives an infinite double rather than an
                    // exception.
                    double percent = (double)calviTec.lastCheckTime / file.length();
                    
                    String percentStr = getString(R.string.video_info_popup_reduce_rate_text) + String.format("%.2f", percent);
                    reducePercentageText.setText(percentStr);
                    
                    // Create Time
                    long lastModifiedTime = file.lastModified();
                    // The date row shows the file's last-modified time, formatted with the
                    // device's default time zone.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String createTimeStr = formatter.format(new Date(lastModifiedTime));
                    String createTime = getString(R.string.video_info_popup_file_date_text) + createTimeStr;
                    fileCreateTimeTextView.setText(createTime);
                }
                // Full Path
                String fileFullPath = getString(R.string.video_info_popup_file_path_text) + outFilePath;
                fileFullPathText.setText(fileFullPath);
                
                // Get Duration, Bitrate, Reslution
                String bitrateMsecStr = null;
                // Fills videoDuration, videoBitrate, outVideoWidth and outVideoHeight from the
                // output file; the rows below read those fields, so this call must come first.
                getVidInfoDuration(outFilePath);
                
                // An unreadable output leaves videoDuration empty, so the row shows 00:00:00
                // instead of failing to parse.
                if (videoDuration == null || videoDuration.length() <= 0)
                {
                    bitrateMsecStr = "00:00:00";
                }
                else
                {
                    // The duration arrives in milliseconds and is split into day, hour, minute and
                    // second parts. For example 3,725,000 ms is 3725 s: 0 days, 1 hour, 2 minutes
                    // and 5 seconds, printed as 01:02:05. Only hours, minutes and seconds are
                    // printed.
                    int duration = Integer.parseInt(videoDuration);
                    int durationSecond = duration / (1000);
                    // 24 hours 60 minutes * 60 seconds * 24 hours
                    long day = durationSecond / (60 * 60 * 24);
                    durationSecond = (int)(durationSecond % (60 * 60 * 24));
                    // 1 hour = 60s * 60min
                    long hour = durationSecond / (60 * 60);
                    durationSecond = (int)(durationSecond % (60 * 60));
                    long minute = durationSecond / 60;
                    durationSecond = (int)(durationSecond % 60);
                    int second = durationSecond;
                    
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.format("%02d", hour));// hours
                    sb.append(":");
                    sb.append(String.format("%02d", minute));// minutes
                    sb.append(":");
                    sb.append(String.format("%02d", second));// seconds
                    bitrateMsecStr = sb.toString();
                }
                // videoDuration is reused for the labelled text, which replaces the raw
                // millisecond value.
                videoDuration = getString(R.string.video_info_popup_duration_text) + bitrateMsecStr;
                durationInfoText.setText(videoDuration);
                
                // resolution
                String resolutionStr =
                    (new StringBuilder()).append(getString(R.string.video_info_popup_resolution_text)).append(outVideoWidth)
                        .append("x").append(outVideoHeight).toString();
                resolutionText.setText(resolutionStr);
                
                // frame rate
                bitrateInfoText.setText((new StringBuilder()).append(getString(R.string.video_info_popup_framerate_text))
                    .append(calviTec.targetPath).toString());
                
                // bitrate
                String formatBitrateValue = videoBitrate == null ? "" : String.format("%,d", Integer.parseInt(videoBitrate));
                // The frame-rate row above shows calviTec.targetPath as set by probe message 24.
                // The bps row formats with thousands separators, so 1301000 is shown as 1,301,000
                // bit/s.
                bpsInfoText.setText((new StringBuilder()).append(getString(R.string.video_info_popup_bps_text))
                    .append(formatBitrateValue).append(" bit/s").toString());
            }
            else if (msg.what == -200)
            {
                // transcode failure
                transcodingText.setText(R.string.transcode_activity_transcode_failure_text);
                // -200 marks a failed run. The mode goes back to 102 so the buttons are free
                // again, and the partial output is deleted. Returning here skips the completion
                // logic below.
                transcodeMode = 102;
                FileUtils.deleteFile(LimitSizeActivity.this, outFilePath);
                return false;
            }
            else if (transcodeMode == 103)
            {
                // 1st pass transcode progress 0 - 50
                int progressDate = msg.what / 2;
                // For example a report of 60 during pass 1 becomes 30%, so pass 1 fills the first
                // half of the bar.
                String progressStr = String.valueOf(progressDate) + "%";
                progressText.setText(progressStr);
                progressBar.setProgress(progressDate);
            }
            else if (transcodeMode == 104)
            {
                // 2nd pass transcode progress 50 - 100
                
                int progressDate = (msg.what / 2) + 50;
                // Reports above 100 would pass the end of the bar: 110 gives 55 + 50 = 105, which
                // is capped at 100.
                if (progressDate >= 100)
                {
                    // Avoid error data
                    progressDate = 100;
                }
                String progressStr = String.valueOf(progressDate) + "%";
                progressText.setText(progressStr);
                progressBar.setProgress(progressDate);
            }
            else
            {
                // Single-pass runs (mode 101), and any other mode, show the report unchanged.
                String progressStr = String.valueOf(msg.what) + "%";
                progressText.setText(progressStr);
                progressBar.setProgress(msg.what);
            }
            // A report of 100 or more is taken as the end of the current command. After pass 1 of
            // a two-pass run that was not interrupted it starts pass 2; every other case completes
            // the run.
            if (msg.what >= 100)
            {
                if (twoPassEnabled && transcodeMode == 103 && interrupt == false)
                {
                    // The mode switches to 104 before the command is sent, so the reports that
                    // follow map onto the 50-100 half of the bar.
                    transcodeMode = 104;
                    
                    // Pass 2 must read the same source as pass 1. On API above 29 with the
                    // preference set, that is the content Uri in calviTec.shareUri; otherwise it is
                    // the plain path.
                    if (android.os.Build.VERSION.SDK_INT > 29 && isAndroidAbove29)
                    {
                        Uri fileIn = calviTec.shareUri;
                        String fileOut = outFilePath;
                        
                        Log.d(TAG, "fileIn is " + fileIn.getPath() + ", fileOut is " + fileOut);
                        
                        int fd = 0;
                        try
                        {
                            ContentResolver contentResolver = getContentResolver();
                            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(fileIn, "r");
                            
                            if (null != pfd)
                            {
                                fd = pfd.detachFd();
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            // If the Uri cannot be opened, pass 2 is not sent and the run ends as
                            // failed, which frees the buttons for a new run.
                            Toast.makeText(LimitSizeActivity.this, R.string.main_activity_open_video_failure_toast_text,
                                Toast.LENGTH_LONG).show();
                            transcodingText.setText(R.string.transcode_activity_transcode_failure_text);
                            transcodeMode = 102;
                            return false;
                        }
                        
                        // The shared buffer is rewritten from index 0, and commandOffset counts
                        // the arguments as they go in. Only that count is handed to
                        // doFFmpegTranscode, so arguments left past it by an earlier, longer
                        // command are not part of this one.
                        commandOffset = 0;
                        fFmpegCommand[commandOffset++] = "ffmpeg";
                        fFmpegCommand[commandOffset++] = "-y";
                        fFmpegCommand[commandOffset++] = "-threads";
                        fFmpegCommand[commandOffset++] = String.valueOf(threadCount);
                        fFmpegCommand[commandOffset++] = "-i";
                        fFmpegCommand[commandOffset++] = (new StringBuilder()).append("file://parcelFd:").append(fd).toString();
                        
                        // maximum mux queue size(defaulit is 128)
                        fFmpegCommand[commandOffset++] = "-max_muxing_queue_size";
                        fFmpegCommand[commandOffset++] = "1024";
                        
                        // If the pixels is large, long wait time
                        appendScaleArgs();
                        // appendScaleArgs above recomputes the output size from
                        // totalMaxBitrateKbps, so pass 2 gets the same scale as pass 1 while that
                        // value is unchanged. The second-pass arguments use the same pass log path
                        // as pass 1, add audio, and end with the real output file.
                        appendSecondPassArgs();
                        appendAudioArgs();
                        fFmpegCommand[commandOffset++] = fileOut;
                        
                        Log.d(TAG, (new StringBuilder()).append("doTranscode : command line : ").append(Arrays.toString(fFmpegCommand)).toString());
                        
                        // Without a bound service nothing is sent and the mode stays at 104.
                        if (null != transcodeBinder)
                        {
                            transcodeBinder.setProgressCallback(LimitSizeActivity.this);
                            transcodeBinder.doFFmpegTranscode(fFmpegCommand, commandOffset);
                        }
                    }
                    else
                    {
                        // The path branch mirrors the Uri branch above, with inFilePath as the
                        // input.
                        String fileIn = inFilePath;
                        String fileOut = outFilePath;
                        
                        Log.d(TAG, (new StringBuilder()).append("fileIn is ").append(fileIn).append(", fileOut is ").append(fileOut).toString());
                        
                        commandOffset = 0;
                        fFmpegCommand[commandOffset++] = "ffmpeg";
                        fFmpegCommand[commandOffset++] = "-y";
                        fFmpegCommand[commandOffset++] = "-threads";
                        fFmpegCommand[commandOffset++] = String.valueOf(threadCount);
                        fFmpegCommand[commandOffset++] = "-i";
                        fFmpegCommand[commandOffset++] = fileIn;
                        
                        // maximum mux queue size(defaulit is 128)
                        fFmpegCommand[commandOffset++] = "-max_muxing_queue_size";
                        fFmpegCommand[commandOffset++] = "1024";
                        
                        // If the pixels is large, long wait time
                        appendScaleArgs();
                        appendSecondPassArgs();
                        appendAudioArgs();
                        fFmpegCommand[commandOffset++] = fileOut;
                        
                        Log.d(TAG, (new StringBuilder()).append("doTranscode : command line : ").append(Arrays.toString(fFmpegCommand)).toString());
                        
                        if (null != transcodeBinder)
                        {
                            transcodeBinder.setProgressCallback(LimitSizeActivity.this);
                            transcodeBinder.doFFmpegTranscode(fFmpegCommand, commandOffset);
                        }
                    }
                }
                else
                {
                    // Completion path. A single pass, pass 2, and a run stopped through the
                    // interrupt dialog all end here. The interrupt flag is cleared so that the
                    // next two-pass run can go on to pass 2.
                    interrupt = false;
                    // Complete progress bar
                    progressText.setText("100%");
                    progressBar.setProgress(100);
                    transcodeMode = 102;
                    transcodingText.setText(R.string.transcode_activity_done_transcoding_text);
                    
                    // scan media library, show out video in gallery
                    String filePath = outFilePath;
                    // The media scan runs only for output written under the external storage root.
                    // In the Uri mode the output sits in the app-specific movies folder and is not
                    // scanned.
                    if (!(android.os.Build.VERSION.SDK_INT > 29 && isAndroidAbove29))
                    {
                        File file = new File(filePath);
                        if (file.exists())
                        {
                            MediaScanHelper conn = new MediaScanHelper(LimitSizeActivity.this);
                            conn.target = file;
                            conn.mimeType = "video/*";
                            conn.scanner.connect();
                        }
                    }
                    // Both preferences default to true. A one-second vibration marks the end, and
                    // the keep-screen-on flag that onCreate set is cleared only when the user
                    // turned that preference off.
                    SharedPreferences sharedPreferences = getSharedPreferences("CalviTecPreference", 0);
                    boolean isVibrator = sharedPreferences.getBoolean("isVibrator", true);
                    boolean isKeepScreenOn = sharedPreferences.getBoolean("isKeepScreenOn", true);
                    if (isVibrator)
                    {
                        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(1000);
                    }
                    if (!isKeepScreenOn)
                    {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
            return false;
        }
    });
    
    /**
     * Receives probe results posted by onNameResult. msg.what is the field code and the Bundle key
     * "value" holds its text. Codes not listed in the switch are dropped.
     */
    public Handler mediaInfoHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            String value = data.getString("value");
            
            switch (msg.what)
            {
                case 11: // format
                    // The format is read from selectedPath itself, not from the message value, and
                    // it is also kept in calviTec.appChannel.
                    String fileHeader = FileUtils.getFileFormat(selectedPath);
                    if (fileFormatText != null && fileHeader != null && (fileHeader.length() > 0))
                    {
                        String fileFormatStr = getString(R.string.main_activity_fileformat_text) + fileHeader;
                        fileFormatText.setText(fileFormatStr);
                        calviTec.appChannel = fileHeader;
                    }
                    break;
                case 12: // duration
                    // Whole seconds used by the size calculation. Until this arrives
                    // durationSeconds stays 0, and the start button refuses with a parse-failure
                    // toast.
                    durationSeconds = Integer.parseInt(value);
                    break;
                case 13: // duration text view
                    if (durationText != null && value != null && (value.length() > 0))
                    {
                        String durationStr = getString(R.string.main_activity_duration_text) + value;
                        durationText.setText(durationStr);
                    }
                    break;
                case 14: // filesize
                    if (fileSizeText != null && value != null && (value.length() > 0))
                    {
                        long fileSizeValue = Long.parseLong(value);
                        // The source size in bytes is kept in calviTec.lastCheckTime. The output
                        // info dialog later divides by the output size to show the reduce rate.
                        calviTec.lastCheckTime = fileSizeValue;
                        
                        // B, KB, MB, GB
                        String fileSizeFormat = FileUtils.formatSize(fileSizeValue);
                        String fileSizeStr = getString(R.string.main_activity_filesize_text) + fileSizeFormat;
                        fileSizeText.setText(fileSizeStr);
                        
                        // Calculation note
                        CRC32 crc32 = new CRC32();
                        // The checksum of the shown size text becomes calviTec.appLabel.
                        // buildOutputPath puts its first six characters in the output name, so the
                        // label must be set before the path is rebuilt below.
                        crc32.update(fileSizeStr.getBytes());
                        calviTec.appLabel = String.valueOf(crc32.getValue());
                        
                        // FFmpeg exe File written
                        outFilePath = buildOutputPath(inFilePath);
                        // The app-specific movies folder is checked first, then the external
                        // storage root, and the first prefix that matches is removed. For example
                        // <root>/cn.calvitec/vout/clip_363223.mp4 is shown as
                        // /cn.calvitec/vout/clip_363223.mp4.
                        String sdPathRoot = Environment.getExternalStorageDirectory().toString();
                        String sdPath = (getExternalFilesDir(Environment.DIRECTORY_MOVIES)).toString();
                        String outDir = outFilePath;
                        if (outDir.contains(sdPath))
                        {
                            outDir = outFilePath.replace(sdPath, "");
                        }
                        else if (outFilePath.contains(sdPathRoot))
                        {
                            outDir = outFilePath.replace(sdPathRoot, "");
                        }
                        outFilePathEdit.setText(outDir);
                        
                        if (transcodingText != null)
                        {
                            // The note asks for a size limit now that the source has been probed
                            // and the output path is known.
                            transcodingText.setText(getString(R.string.limitsize_activity_set_limit_note_text));
                        }
                    }
                    break;
                case 15: // bit rate
                    if (bitrateText != null && value != null && (value.length() > 0))
                    {
                        String bitrateStr = getString(R.string.main_activity_file_bitrate_text) + value + " bps";
                        bitrateText.setText(bitrateStr);
                    }
                    break;
                case 20: // outputdir
                    if (value != null && (value.length() > 0))
                    {
                        calviTec.outputDirectory = value;
                    }
                    break;
                case 21: // width
                {
                    // When the probe gives no width, a MediaMetadataRetriever reads it from
                    // selectedPath once. A rejected source is only logged and the extract still
                    // runs; a null result then fails parseInt below, which also only logs and
                    // leaves videoWidth unchanged.
                    if (value == null || value.length() == 0)
                    {
                        //Re-acquire once
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try
                        {
                            mmr.setDataSource(selectedPath);
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.d(TAG, "handleMessage : 21 , mmr IllegalArgumentException", e);
                        }
                        value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        FileUtils.releaseRetriever(mmr, null);
                    }
                    
                    // widthString is kept for message 22, which joins it with the height into
                    // calviTec.sourcePath as text such as 1920x1080. Message 21 has to arrive
                    // before 22 for that text to hold the current width.
                    widthString = value;
                    try
                    {
                        videoWidth = Integer.parseInt(value);
                        calviTec.width = videoWidth;
                    }
                    catch (NumberFormatException e)
                    {
                        Log.d(TAG, "handleMessage : 21 , parseInt NumberFormatException", e);
                    }
                }
                    break;
                case 22: // height
                {
                    if (value == null || value.length() == 0)
                    {
                        //Re-acquire once
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try
                        {
                            mmr.setDataSource(selectedPath);
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.d(TAG, "handleMessage : 22 , mmr IllegalArgumentException", e);
                        }
                        value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        FileUtils.releaseRetriever(mmr, null);
                    }
                    
                    try
                    {
                        // A null or non-numeric height only logs, keeping the previous videoHeight
                        // and calviTec.height.
                        videoHeight = Integer.parseInt(value);
                        calviTec.height = videoHeight;
                    }
                    catch (NumberFormatException e)
                    {
                        Log.d(TAG, "handleMessage : 22 , parseInt NumberFormatException", e);
                    }
                    
                    if (value != null && value.length() > 0)
                    {
                        calviTec.sourcePath = (new StringBuilder()).append(widthString).append("x").append(value).toString();
                    }
                }
                    break;
                case 24: // targetpath
                    if (value != null && (value.length() > 0))
                    {
                        // calviTec.targetPath is what the output info dialog shows in its
                        // frame-rate row.
                        calviTec.targetPath = value;
                    }
                    break;
                case 30: // cachePath
                    if (value != null && (value.length() > 0))
                    {
                        calviTec.cachePath = value;
                    }
                    break;
                case 33: // locale
                    if (value != null && (value.length() > 0))
                    {
                        // updateOutputResolution and appendScaleArgs match calviTec.locale against
                        // "90" and "270" to decide whether width and height are swapped.
                        // onActivityResult clears it for each newly picked video before the probe
                        // runs.
                        calviTec.locale = value;
                    }
                    break;
            }
            
            return false;
        }
    });
    
    /** defind inner result callback handle . */
    @Override
    public void onIndex(int index)
    {
        // Posting moves the work onto progressHandler's thread. The value becomes msg.what, so
        // progressHandler reads it either as a percentage or as one of its negative codes.
        progressHandler.sendEmptyMessage(index);
    }
    
    @Override
    public void onNameResult(int index, String name)
    {
        // Wraps the field code and its text into the message shape that mediaInfoHandler expects:
        // what for the code, and the "value" key in the Bundle for the text.
        Message mspg = new Message();
        mspg.what = index;
        Bundle bundle = new Bundle();
        bundle.putString("value", name);
        mspg.setData(bundle);
        mediaInfoHandler.sendMessage(mspg);
    }
    
    /**
     * Returns the smaller of two values.
     */
    public final int minValue(int a, int b)
    {
        // Used for the short side of a frame; for example 1920 and 1080 give 1080.
        if (a > b)
        {
            return b;
        }
        else
        {
            return a;
        }
    }
    
    /**
     * calcuate Video Bit Rate .
     * 
     * @param targetSizeKB
     *            target file size in KB
     * 
     * @return the video bitrate in kbit/s
     */
    public static long calculateVideoBitrateKbps(LimitSizeActivity activity, long targetSizeKB, int durationSecond, long audioBitrateKb)
    {
        // The audio share is subtracted from the total budget. Worked through: 10 MB is 10240 KB,
        // or 81920 kbit; over 60 s with 64 kbit/s audio that gives (81920 - 3840) / 60 = 1301
        // kbit/s. durationSecond must be positive, because a zero divisor throws; the start
        // handler checks this before calling.
        Log.d(TAG, "calculateVideoMaxBitRateKbps fileSizeKB " + targetSizeKB + ", durationSecond " + durationSecond);
        // (targetSize(KB) * 8(bit) - audioBitRate(kb) * duration(sec)) / duration(sec)
        long videortate = (targetSizeKB * 8L - audioBitrateKb * durationSecond) / durationSecond;
        Log.d(TAG, "mVideoMaxBitrateKbps videoBitrateKb " + videortate);
        return videortate;
    }
    
    /**
     * calcuate Total Bit Rate .
     * 
     * @param targetSizeKB
     *            target file size in KB
     * 
     * @return the total bitrate in kbit/s, 0 for an unknown duration
     */
    public static long calculateTotalBitrateKbps(LimitSizeActivity activity, long targetSizeKB, int durationSecond)
    {
        long targetSizeKbps;
        
        Log.d(TAG, "calculateTotalMaxBitRateKbps fileSizeKB " + targetSizeKB + ", durationSecond " + durationSecond);
        // A zero or negative duration gives 0, which falls into the lowest tier of
        // updateOutputResolution. For positive durations, 10240 KB over 60 s gives 81920 / 60 =
        // 1365 kbit/s.
        if (durationSecond <= 0)
        {
            targetSizeKbps = 0;
        }
        else
        {
            // targetSize(KB) * 8bit / duration(sec)
            targetSizeKbps = (targetSizeKB * 8L) / durationSecond;
            Log.d(TAG, "totalBitrateKb " + targetSizeKbps);
        }
        return targetSizeKbps;
    }
    
    /**
     * Determine the output resolution from the total bitrate.
     */
    public final void updateOutputResolution()
    {
        long totalBitrateKbps = totalMaxBitrateKbps;
        
        // The thresholds are tested in ascending order and the first one that fits sets the
        // height: 1365 kbit/s is above 1280 and at most 1920, so outHeight becomes 576.
        int outHeight = 360;
        if (totalBitrateKbps <= (256L))
        {
            outHeight = 120;
        }
        else if (totalBitrateKbps <= (360L))
        {
            outHeight = 144;
        }
        else if (totalBitrateKbps <= (480L))
        {
            outHeight = 200;
        }
        else if (totalBitrateKbps <= (640L))
        {
            outHeight = 240;
        }
        else if (totalBitrateKbps <= (960L))
        {
            outHeight = 360;
        }
        else if (totalBitrateKbps <= (1150L))
        {
            outHeight = 432;
        }
        else if (totalBitrateKbps <= (1280L))
        {
            outHeight = 480;
        }
        else if (totalBitrateKbps <= (1920L))
        {
            outHeight = 576;
        }
        else if (totalBitrateKbps <= (2560L))
        {
            outHeight = 720;
        }
        else if (totalBitrateKbps <= (5120L))
        {
            outHeight = 1080;
        }
        
        // calviTec.width and height come from probe messages 21 and 22. If either is zero, only a
        // toast is shown and the previous meta size stays in place.
        if (calviTec.width == 0 || calviTec.height == 0 || outHeight == 0)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.shortcut_activity_error_source_toast), Toast.LENGTH_LONG)
                .show();
        }
        else
        {
            Log.d(TAG, (new StringBuilder()).append("updateOutVidSize , w ").append(calviTec.width).append(", h ").append(calviTec.height).toString());
            
            // process landscape video files
            int inMinSide = minValue(calviTec.width, calviTec.height);
            int maxSide = calviTec.width < calviTec.height ? calviTec.height : calviTec.width;
            // The long side is scaled by the same ratio as the short side. A 1920x1080 source with
            // outHeight 576 gives 1920 * 576 / 1080 = 1024; a 1280x720 source at 432 gives 768.
            // The next step rounds an odd result down, so 1023 would become 1022.
            int outWidth = maxSide * outHeight / inMinSide;
            // scale to MOD 2
            outWidth = (outWidth / 2) * 2;
            // With no locale value, the larger output side goes to whichever side is larger in the
            // source, which keeps the orientation: a 1080x1920 source at 576 gives metaWidthValue
            // 576 and metaHeightValue 1024. A value containing "90" always puts the long side in
            // metaWidthValue, and appendScaleArgs then swaps the two.
            if (calviTec.locale == null || calviTec.locale.length() == 0)
            {
                if (calviTec.width > calviTec.height)
                {
                    calviTec.metaWidthValue = outWidth;
                    calviTec.metaHeightValue = outHeight;
                }
                else
                {
                    calviTec.metaHeightValue = outWidth;
                    calviTec.metaWidthValue = outHeight;
                }
            }
            else if (calviTec.locale.contains("90"))
            {
                // process portrait video files
                calviTec.metaWidthValue = outWidth;
                calviTec.metaHeightValue = outHeight;
            }
            else
            {
                // Same as the empty case. "270" lands here because it does not contain "90", and
                // the swap for it happens later in appendScaleArgs.
                if (calviTec.width > calviTec.height)
                {
                    calviTec.metaWidthValue = outWidth;
                    calviTec.metaHeightValue = outHeight;
                }
                else
                {
                    calviTec.metaHeightValue = outWidth;
                    calviTec.metaWidthValue = outHeight;
                }
            }
        }
    }
    
    /**
     * Reads the output's duration, size and bitrate through a file descriptor. If opening fails it
     * clears videoDuration and uses the requested meta size, so the info dialog still shows a
     * resolution.
     */
    private void getVidInfoDuration(String filePath)
    {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        FileInputStream fis = null;
        try
        {
            File file = new File(filePath);
            fis = new FileInputStream(file.getAbsolutePath());
            mediaMetadataRetriever.setDataSource(fis.getFD());
        }
        catch (IOException e)
        {
            FileUtils.releaseRetriever(mediaMetadataRetriever, fis);
            videoDuration = "";
            outVideoWidth = calviTec.metaWidthValue;
            outVideoHeight = calviTec.metaHeightValue;
            return;
        }
        videoDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String videoWidthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String videoHeightStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        videoBitrate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        FileUtils.releaseRetriever(mediaMetadataRetriever, fis);
        
        Log.v(TAG, (new StringBuilder()).append("getVidInfoDuration 1 :").append(videoWidthStr).append(",").append(videoHeightStr).append(", bps ")
            .append(videoBitrate).toString());
        
        // If either dimension is missing, both fall back to the meta size, so width and height
        // always come from the same place.
        if (videoWidthStr != null && videoHeightStr != null)
        {
            outVideoWidth = Integer.parseInt(videoWidthStr);
            outVideoHeight = Integer.parseInt(videoHeightStr);
        }
        else
        {
            outVideoWidth = calviTec.metaWidthValue;
            outVideoHeight = calviTec.metaHeightValue;
        }
    }
    
    /**
     * build Output Path .
     * 
     * @param inFile
     *            the input file path
     * 
     */
    public final String buildOutputPath(String inFile)
    {
        // create directory
        File outSD = null;
        // In the Uri mode (SDK above 29 with the preference on) the root is the app-specific
        // movies folder; otherwise it is the external storage root. Probe message 14 and onCreate
        // strip the same two roots for display.
        if (android.os.Build.VERSION.SDK_INT > 29 && isAndroidAbove29)
        {
            outSD = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        }
        else
        {
            outSD = Environment.getExternalStorageDirectory();
        }
        
        // Output always goes under "cn.calvitec/vout/" in the chosen root. The directory is created
        // on first use.
        File filEnvPath = new File(outSD, "cn.calvitec/vout/");
        if (!filEnvPath.exists())
        {
            filEnvPath.mkdirs();
        }
        // The name starts from FileUtils.getBaseName of the input, placed inside the vout folder;
        // the suffix and the extension are added after it.
        String fileName = FileUtils.getBaseName(inFile);
        StringBuilder sb = new StringBuilder();
        sb.append(filEnvPath);
        sb.append("/");
        sb.append(fileName);
        String outfileName = sb.toString();
        
        // The name is the input's base name, then "_" and the first six characters of
        // calviTec.appLabel, or "_MIO" when there is no label. The extension is added last.
        if (null != calviTec.appLabel && calviTec.appLabel.length() > 0)
        {
            sb = new StringBuilder();
            sb.append(outfileName);
            sb.append("_");
            outfileName = sb.append(calviTec.appLabel.substring(0, Math.min(6, calviTec.appLabel.length()))).toString();
        }
        else
        {
            outfileName = (new StringBuilder()).append(outfileName).append("_MIO").toString();
        }
        
        // type is only stored in outFileType and logged. The extension appended below comes from
        // calviTec.viewCount instead.
        String type = FileUtils.getFileFormat(inFile);
        
        Log.d(TAG,
            (new StringBuilder()).append("type is ").append(type).append(",outfileName is ").append(outfileName).append(",selectedOutFormat is ")
                .append(calviTec.viewCount).toString());
        
        outFileName = outfileName;
        //output file format
        outFileType = type;
        
        String filePathStr = withFormatExtension(outFileName);
        return filePathStr;
    }
    
    /**
     * Appends the extension of the selected output format.
     * 
     * @param outfileName
     *            output file name without extension
     * 
     * @return the file name with extension
     */
    public final String withFormatExtension(String outfileName)
    {
        // calviTec.viewCount selects the container. 106 and any unlisted value fall back to .mp4.
        switch (calviTec.viewCount)
        {
            case 101:
                outfileName = (new StringBuilder()).append(outfileName).append(".mp4").toString();
                break;
            case 102:
                outfileName = (new StringBuilder()).append(outfileName).append(".flv").toString();
                break;
            case 103:
                outfileName = (new StringBuilder()).append(outfileName).append(".ts").toString();
                break;
            case 104:
                outfileName = (new StringBuilder()).append(outfileName).append(".3gp").toString();
                break;
            case 105:
                outfileName = (new StringBuilder()).append(outfileName).append(".mkv").toString();
                break;
            case 107:
                outfileName = (new StringBuilder()).append(outfileName).append(".webm").toString();
                break;
            default:
                outfileName = (new StringBuilder()).append(outfileName).append(".mp4").toString();
                break;
        }
        return outfileName;
    }
    
    /**
     * append Audio Args.
     * 
     */
    public final void appendAudioArgs()
    {
        // Audio coding AAC
        fFmpegCommand[commandOffset++] = "-c:a";
        fFmpegCommand[commandOffset++] = "aac";
        // Audio bitrate by output resolution
        int sourceMinEdgeSize = minValue(calviTec.metaWidthValue, calviTec.metaHeightValue);
        // The tier follows the meta size that updateOutputResolution wrote, so this must run after
        // appendScaleArgs. A short side of 720 or more adds no -ab and leaves the audio rate to
        // the encoder's default, while the start handler budgets 128 kbit/s for that tier.
        if (sourceMinEdgeSize < 240)
        {
            // for low resolution (< 240p), set the audio bitrate to 32 kbit/s
            fFmpegCommand[commandOffset++] = "-ab";
            fFmpegCommand[commandOffset++] = "32000";
        }
        else if (sourceMinEdgeSize < 720)
        {
            // for low resolution (<720p), set the audio bitrate to 64 kbit/s
            fFmpegCommand[commandOffset++] = "-ab";
            fFmpegCommand[commandOffset++] = "64000";
        }
    }
    
    /**
     * append Video Args for the single-pass transcode.
     * 
     */
    public final void appendVideoArgs()
    {
        // output file encoder
        fFmpegCommand[commandOffset++] = "-c:v";
        fFmpegCommand[commandOffset++] = "libx264";
        fFmpegCommand[commandOffset++] = "-preset";
        fFmpegCommand[commandOffset++] = "medium";
        // video quality
        fFmpegCommand[commandOffset++] = "-crf";
        fFmpegCommand[commandOffset++] = "25";
        // Rate caps derived from the budget: with 1301 kbit/s the target is 1301 * 0.85 = 1105k,
        // the maxrate is 1301 * 0.9 = 1170k, and the bufsize is twice that, 2340k. Below 128 no
        // rate options are added and CRF 25 governs alone, but the start handler refuses such
        // budgets first.
        if (videoMaxBitrateKbps >= 128L)
        {
            // add maxrate options
            long factorKb = (long)(videoMaxBitrateKbps * 0.9);
            fFmpegCommand[commandOffset++] = "-b:v";
            fFmpegCommand[commandOffset++] = String.valueOf((long)(videoMaxBitrateKbps * 0.85)) + "k";
            fFmpegCommand[commandOffset++] = "-maxrate";
            fFmpegCommand[commandOffset++] = (new StringBuilder()).append(String.valueOf(factorKb)).append("k").toString();
            fFmpegCommand[commandOffset++] = "-bufsize";
            fFmpegCommand[commandOffset++] = (new StringBuilder()).append(String.valueOf(2L * factorKb)).append("k").toString();
        }
        fFmpegCommand[commandOffset++] = "-tune";
        fFmpegCommand[commandOffset++] = "film";
    }
    
    /**
     * 1st pass of the two-pass transcode.
     * 
     */
    public final void appendFirstPassArgs()
    // without audio
    {
        // output file encoder
        fFmpegCommand[commandOffset++] = "-c:v";
        fFmpegCommand[commandOffset++] = "libx264";
        fFmpegCommand[commandOffset++] = "-preset";
        fFmpegCommand[commandOffset++] = "medium";
        // video quality
        fFmpegCommand[commandOffset++] = "-crf";
        fFmpegCommand[commandOffset++] = "25";
        fFmpegCommand[commandOffset++] = "-tune";
        fFmpegCommand[commandOffset++] = "film";
        // The rate options are built exactly as in appendSecondPassArgs, from the same
        // videoMaxBitrateKbps. The caller then adds -an and -f mp4 and sends the output to
        // /dev/null, so this pass writes only the pass log.
        if (videoMaxBitrateKbps >= 128L)
        {
            // add maxrate options
            long factorKb = (long)(videoMaxBitrateKbps * 0.9);
            fFmpegCommand[commandOffset++] = "-b:v";
            fFmpegCommand[commandOffset++] = String.valueOf((long)(videoMaxBitrateKbps * 0.85)) + "k";
            fFmpegCommand[commandOffset++] = "-maxrate";
            fFmpegCommand[commandOffset++] = (new StringBuilder()).append(String.valueOf(factorKb)).append("k").toString();
            fFmpegCommand[commandOffset++] = "-bufsize";
            fFmpegCommand[commandOffset++] = (new StringBuilder()).append(String.valueOf(2L * factorKb)).append("k").toString();
        }
        fFmpegCommand[commandOffset++] = "-pass";
        fFmpegCommand[commandOffset++] = "1";
        // The pass log sits in the cache folder under a fixed name. appendSecondPassArgs builds
        // the same path, so pass 2 reads what pass 1 wrote there.
        String passlogFilePath = getCacheDir().getPath() + "/ffmpeg2pass";
        fFmpegCommand[commandOffset++] = "-passlogfile";
        fFmpegCommand[commandOffset++] = passlogFilePath;
    }
    
    /**
     * 2nd pass of the two-pass transcode.
     * 
     */
    public final void appendSecondPassArgs()
    // with audio
    {
        // output file encoder
        fFmpegCommand[commandOffset++] = "-c:v";
        fFmpegCommand[commandOffset++] = "libx264";
        fFmpegCommand[commandOffset++] = "-preset";
        fFmpegCommand[commandOffset++] = "medium";
        // video quality
        fFmpegCommand[commandOffset++] = "-crf";
        fFmpegCommand[commandOffset++] = "25";
        fFmpegCommand[commandOffset++] = "-tune";
        fFmpegCommand[commandOffset++] = "film";
        if (videoMaxBitrateKbps >= 128L)
        {
            // add maxrate options
            long factorKb = (long)(videoMaxBitrateKbps * 0.9);
            fFmpegCommand[commandOffset++] = "-b:v";
            fFmpegCommand[commandOffset++] = String.valueOf((long)(videoMaxBitrateKbps * 0.85)) + "k";
            fFmpegCommand[commandOffset++] = "-maxrate";
            fFmpegCommand[commandOffset++] = (new StringBuilder()).append(String.valueOf(factorKb)).append("k").toString();
            fFmpegCommand[commandOffset++] = "-bufsize";
            fFmpegCommand[commandOffset++] = (new StringBuilder()).append(String.valueOf(2L * factorKb)).append("k").toString();
        }
        fFmpegCommand[commandOffset++] = "-pass";
        fFmpegCommand[commandOffset++] = "2";
        // Same log path as the first pass, which is how pass 2 finds the statistics from pass 1.
        String passlogFilePath = getCacheDir().getPath() + "/ffmpeg2pass";
        fFmpegCommand[commandOffset++] = "-passlogfile";
        fFmpegCommand[commandOffset++] = passlogFilePath;
    }
    
    /**
     * append Scale Args.
     * 
     */
    public final void appendScaleArgs()
    {
        // Recomputes metaWidthValue and metaHeightValue from totalMaxBitrateKbps before the filter
        // is written, so the start handler must already have set totalMaxBitrateKbps.
        // appendAudioArgs later reads the same meta values.
        updateOutputResolution();
        // scale the video to the target resolution
        fFmpegCommand[commandOffset++] = "-vf";
        boolean transvers = false;
        
        // swap width and height for videos rotated by 90 or 270 degrees
        if (calviTec.locale != null && calviTec.locale.length() > 0 && (calviTec.locale.contains("90") || calviTec.locale.contains("270")))
        {
            transvers = true;
        }
        
        String wantedScale;
        
        // Example: a 1920x1080 source with locale "90" has meta 1024x576 and gets scale=576:1024;
        // with an empty locale it gets scale=1024:576.
        if (transvers)
        {
            wantedScale = "scale=" + calviTec.metaHeightValue + ":" + calviTec.metaWidthValue;
        }
        else
        {
            wantedScale = "scale=" + calviTec.metaWidthValue + ":" + calviTec.metaHeightValue;
        }
        
        fFmpegCommand[commandOffset++] = wantedScale;
    }
    
    /**
     * Builds and sends pass 1 for a plain file path. fileOut is only logged: this pass writes to
     * /dev/null, and the real output is written by pass 2, which progressHandler starts. The
     * static form takes the activity and reaches the shared buffer and binder through it.
     */
    public static void startFirstPassWithPath(LimitSizeActivity activity, String fileIn, String fileOut)
    {
        Log.d(TAG, (new StringBuilder()).append("fileIn is ").append(fileIn).append(", fileOut is ").append(fileOut).toString());
        
        activity.commandOffset = 0;
        activity.fFmpegCommand[activity.commandOffset++] = "ffmpeg";
        activity.fFmpegCommand[activity.commandOffset++] = "-y";
        activity.fFmpegCommand[activity.commandOffset++] = "-threads";
        activity.fFmpegCommand[activity.commandOffset++] = String.valueOf(threadCount);
        activity.fFmpegCommand[activity.commandOffset++] = "-i";
        activity.fFmpegCommand[activity.commandOffset++] = fileIn;
        
        // maximum mux queue size(defaulit is 128)
        activity.fFmpegCommand[activity.commandOffset++] = "-max_muxing_queue_size";
        activity.fFmpegCommand[activity.commandOffset++] = "1024";
        
        // if the pixels is large, long wait time
        activity.appendScaleArgs();
        activity.appendFirstPassArgs();
        // -an drops audio and -f mp4 names the muxer, since /dev/null has no extension that FFmpeg
        // could infer a format from.
        activity.fFmpegCommand[activity.commandOffset++] = "-an";
        activity.fFmpegCommand[activity.commandOffset++] = "-f";
        activity.fFmpegCommand[activity.commandOffset++] = "mp4";
        activity.fFmpegCommand[activity.commandOffset++] = "/dev/null";
        
        Log.d(TAG, (new StringBuilder()).append("doTranscode : command line : ").append(Arrays.toString(activity.fFmpegCommand)).toString());
        
        // Without a bound service nothing is sent, while the caller has already set transcodeMode
        // to 103.
        if (null != activity.transcodeBinder)
        {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.fFmpegCommand, activity.commandOffset);
        }
    }
    
    /**
     * Builds and sends a complete single-pass command: input, scale, rate-capped video, audio
     * tier, then the real output path.
     */
    public static void startSinglePassWithPath(LimitSizeActivity activity, String fileIn, String fileOut)
    {
        Log.d(TAG, (new StringBuilder()).append("fileIn is ").append(fileIn).append(", fileOut is ").append(fileOut).toString());
        
        activity.commandOffset = 0;
        activity.fFmpegCommand[activity.commandOffset++] = "ffmpeg";
        activity.fFmpegCommand[activity.commandOffset++] = "-y";
        activity.fFmpegCommand[activity.commandOffset++] = "-threads";
        activity.fFmpegCommand[activity.commandOffset++] = String.valueOf(threadCount);
        activity.fFmpegCommand[activity.commandOffset++] = "-i";
        activity.fFmpegCommand[activity.commandOffset++] = fileIn;
        
        // maximum mux queue size(defaulit is 128)
        activity.fFmpegCommand[activity.commandOffset++] = "-max_muxing_queue_size";
        activity.fFmpegCommand[activity.commandOffset++] = "1024";
        
        // if the pixels is large, long wait time
        activity.appendScaleArgs();
        activity.appendVideoArgs();
        activity.appendAudioArgs();
        activity.fFmpegCommand[activity.commandOffset++] = fileOut;
        
        Log.d(TAG, (new StringBuilder()).append("doTranscode : command line : ").append(Arrays.toString(activity.fFmpegCommand)).toString());
        
        if (null != activity.transcodeBinder)
        {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.fFmpegCommand, activity.commandOffset);
        }
    }
    
    public static void startFirstPassWithUri(LimitSizeActivity activity, Uri fileIn, String fileOut)
    {
        Log.d(TAG, (new StringBuilder()).append("fileIn is ").append(fileIn.getPath()).append(", fileOut is ").append(fileOut).toString());
        
        int fd = 0;
        try
        {
            ContentResolver contentResolver = activity.getContentResolver();
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(fileIn, "r");
            
            if (null != pfd)
            {
                fd = pfd.detachFd();
            }
        }
        catch (FileNotFoundException e)
        {
            Toast.makeText(activity, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_LONG).show();
            // If the Uri cannot be opened, no command is sent and the run ends as failed.
            activity.transcodingText.setText(R.string.transcode_activity_transcode_failure_text);
            activity.transcodeMode = 102;
            return;
        }
        
        activity.commandOffset = 0;
        activity.fFmpegCommand[activity.commandOffset++] = "ffmpeg";
        activity.fFmpegCommand[activity.commandOffset++] = "-y";
        activity.fFmpegCommand[activity.commandOffset++] = "-threads";
        activity.fFmpegCommand[activity.commandOffset++] = String.valueOf(threadCount);
        activity.fFmpegCommand[activity.commandOffset++] = "-i";
        activity.fFmpegCommand[activity.commandOffset++] = (new StringBuilder()).append("file://parcelFd:").append(fd).toString();
        
        // maximum mux queue size(defaulit is 128)
        activity.fFmpegCommand[activity.commandOffset++] = "-max_muxing_queue_size";
        activity.fFmpegCommand[activity.commandOffset++] = "1024";
        
        // if the pixels is large, long wait time
        activity.appendScaleArgs();
        activity.appendFirstPassArgs();
        activity.fFmpegCommand[activity.commandOffset++] = "-an";
        activity.fFmpegCommand[activity.commandOffset++] = "-f";
        activity.fFmpegCommand[activity.commandOffset++] = "mp4";
        activity.fFmpegCommand[activity.commandOffset++] = "/dev/null";
        
        Log.d(TAG, (new StringBuilder()).append("doTranscode : command line : ").append(Arrays.toString(activity.fFmpegCommand)).toString());
        
        if (null != activity.transcodeBinder)
        {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.fFmpegCommand, activity.commandOffset);
        }
    }
    
    /**
     * Single-pass counterpart of startFirstPassWithUri; the descriptor handling and the failure
     * handling are the same.
     */
    public static void startSinglePassWithUri(LimitSizeActivity activity, Uri fileIn, String fileOut)
    {
        Log.d(TAG, (new StringBuilder()).append("fileIn is ").append(fileIn.getPath()).append(", fileOut is ").append(fileOut).toString());
        
        int fd = 0;
        try
        {
            ContentResolver contentResolver = activity.getContentResolver();
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(fileIn, "r");
            
            if (null != pfd)
            {
                fd = pfd.detachFd();
            }
        }
        catch (FileNotFoundException e)
        {
            Toast.makeText(activity, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_LONG).show();
            activity.transcodingText.setText(R.string.transcode_activity_transcode_failure_text);
            activity.transcodeMode = 102;
            return;
        }
        
        activity.commandOffset = 0;
        activity.fFmpegCommand[activity.commandOffset++] = "ffmpeg";
        activity.fFmpegCommand[activity.commandOffset++] = "-y";
        activity.fFmpegCommand[activity.commandOffset++] = "-threads";
        activity.fFmpegCommand[activity.commandOffset++] = String.valueOf(threadCount);
        activity.fFmpegCommand[activity.commandOffset++] = "-i";
        activity.fFmpegCommand[activity.commandOffset++] = (new StringBuilder()).append("file://parcelFd:").append(fd).toString();
        
        // maximum mux queue size(defaulit is 128)
        activity.fFmpegCommand[activity.commandOffset++] = "-max_muxing_queue_size";
        activity.fFmpegCommand[activity.commandOffset++] = "1024";
        
        // if the pixels is large, long wait time
        activity.appendScaleArgs();
        activity.appendVideoArgs();
        activity.appendAudioArgs();
        activity.fFmpegCommand[activity.commandOffset++] = fileOut;
        
        Log.d(TAG, (new StringBuilder()).append("doTranscode : command line : ").append(Arrays.toString(activity.fFmpegCommand)).toString());
        
        if (null != activity.transcodeBinder)
        {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.fFmpegCommand, activity.commandOffset);
        }
    }
    
    /** defind Transcode Service binder. */
    public TranscodeBinderInterface transcodeBinder;
    
    /**
     * defind Transcode Service Connection.
     */
    public class TranscodeServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is kept in transcodeBinder. The start, probe, interrupt and foreground
            // calls all check it for null, so anything attempted before this callback runs sends
            // nothing to the service.
            transcodeBinder = (TranscodeBinderInterface)iBinder;
            Log.v(TAG, (new StringBuilder()).append("onServiceConnected , mTranscodeBinder is ").append(transcodeBinder).toString());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
        }
    }
    
    /**
     * Created and bound in onCreate, unbound in onDestroy.
     */
    public TranscodeServiceConnection transcodeConnection;

    /**
     * Registered in onCreate for the finish broadcast action and unregistered in onDestroy;
     * receiving that broadcast closes the activity.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "onReceive: "  + intent);
            finish();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // init Application Switch State
        CalviTec.backgroundTimestamp = 0L;
        IntentFilter sessionFilter = new IntentFilter("cn.calvitec.pro.huawei.finish.activity");
        registerReceiver(finishReceiver, sessionFilter);
        transcodeConnection = new TranscodeServiceConnection();
        Intent intent = new Intent(this, Transcode.class);
        // BIND_AUTO_CREATE creates the Transcode service if needed. The binder arrives later, in
        // onServiceConnected, not during onCreate.
        bindService(intent, transcodeConnection, Context.BIND_AUTO_CREATE);
        // The custom-title feature must be requested before setContentView, and the title layout
        // is set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_limitsize);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.limitsize_activity_title_bar);
        // The screen stays on while this activity is shown. progressHandler clears the flag after
        // a run only when the isKeepScreenOn preference is off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        SharedPreferences sharedPreferences = getSharedPreferences("CalviTecPreference", 0);
        isAndroidAbove29 = sharedPreferences.getBoolean("isSupportAndroidR", false);
        
        FrameLayout rootFrameLayout = (FrameLayout)findViewById(R.id.traceroute_rootview);
        // Traceroute layout view, click to hide the keyboard
        rootFrameLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getId() == R.id.traceroute_rootview)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        
        // calviTec must be set before buildOutputPath below, which reads calviTec.appLabel and
        // calviTec.viewCount.
        calviTec = CalviTec.instance;
        
        outFilePathEdit = (EditText)findViewById(R.id.limitsize_activity_outfile_path_edit_text_id);
        
        // calviTec.deviceModel holds the path of the last picked video. null means none was picked,
        // and the start button refuses.
        inFilePath = calviTec.deviceModel;
        if (null == inFilePath)
        {
            // the user didn‘t select the video file
            inFileNull = true;
        }
        else
        {
            inFileNull = false;
            // FFmpeg exe File written
            outFilePath = buildOutputPath(inFilePath);
            // Same prefix stripping as in probe message 14, so the field shows the path relative
            // to the storage root.
            String sdPathRoot = Environment.getExternalStorageDirectory().toString();
            String sdPath = (getExternalFilesDir(Environment.DIRECTORY_MOVIES)).toString();
            String outDir = outFilePath;
            if (outDir.contains(sdPath))
            {
                outDir = outFilePath.replace(sdPath, "");
            }
            else if (outFilePath.contains(sdPathRoot))
            {
                outDir = outFilePath.replace(sdPathRoot, "");
            }
            outFilePathEdit.setText(outDir);
        }
        
        TextView outfilePathTextView = (TextView)findViewById(R.id.limitsize_activity_outfile_path_text_view_id);
        transcodingText = (TextView)findViewById(R.id.limitsize_activity_transcoding_text_view_id);
        progressBar = (ProgressBar)findViewById(R.id.limitsize_activity_progressbar);
        progressBar.setProgress(0);
        
        fileFormatText = (TextView)findViewById(R.id.limitsize_activity_fileformat_text_view_id);
        fileSizeText = (TextView)findViewById(R.id.limitsize_activity_filesize_text_view_id);
        durationText = (TextView)findViewById(R.id.limitsize_activity_duration_text_view_id);
        bitrateText = (TextView)findViewById(R.id.limitsize_activity_file_bitrate_text_view_id);
        
        backImage = (ImageView)findViewById(R.id.limitsize_activity_back_image_view);
        moreImage = (ImageView)findViewById(R.id.limitsize_activity_more_image_view);
        chooseVidBtn = (Button)findViewById(R.id.limitsize_activity_prev_btn_id);
        doTranscodeBtn = (Button)findViewById(R.id.limitsize_activity_do_transcode_btn_id);
        progressText = (TextView)findViewById(R.id.limitsize_activity_progress_text_view_id);
        
        resultPlayVideoBtn = (Button)findViewById(R.id.limitsize_activity_result_play_video_btn_id);
        resultVideoInfoBtn = (Button)findViewById(R.id.limitsize_activity_result_video_info_btn_id);
        resultShareVideoBtn = (Button)findViewById(R.id.limitsize_activity_result_share_btn_id);
        resultManageVoutBtn = (Button)findViewById(R.id.limitsize_activity_manage_vout_btn_id);
        
        //Limit Size
        lastSizeText = (EditText)findViewById(R.id.limitsize_activity_last_size_edit_text_id);
        lastSizeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        lastSizeText.addTextChangedListener(new DecimalInputWatcher(lastSizeText, 5, 2));
        
        twopassChecked = (CheckBox)findViewById(R.id.limitsize_activity_twopass_checked_id);
        twopassChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    twoPassEnabled = Boolean.TRUE;
                }
                else
                {
                    twoPassEnabled = Boolean.FALSE;
                }
                
            }
        });
        twopassTextView = (TextView)findViewById(R.id.limitsize_activity_twopass_text_view_id);
        twopassTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                twoPassEnabled = !twoPassEnabled;
                twopassChecked.setChecked(twoPassEnabled);
            }
        });
        
        sizeUnitTextView = (TextView)findViewById(R.id.limitsize_activity_size_unit_text_view_id);
        // Each tap cycles KB, MB, GB and back to KB; any other text resets to MB. The start
        // handler compares against the same strings to scale the typed number.
        sizeUnitTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mSizeUnitTextView onClick");
                
                if (getString(R.string.activity_size_unit_kb).equals(sizeUnitTextView.getText()))
                {
                    sizeUnitTextView.setText(getString(R.string.activity_size_unit_mb));
                }
                else if (getString(R.string.activity_size_unit_mb).equals(sizeUnitTextView.getText()))
                {
                    sizeUnitTextView.setText(getString(R.string.activity_size_unit_gb));
                }
                else if (getString(R.string.activity_size_unit_gb).equals(sizeUnitTextView.getText()))
                {
                    sizeUnitTextView.setText(getString(R.string.activity_size_unit_kb));
                }
                else
                {
                    // default
                    sizeUnitTextView.setText(getString(R.string.activity_size_unit_mb));
                }
            }
        });
        
        backImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mBackImageView onClick");
                finish();
            }
        });
        moreImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mMoreImageView onClick");
                
                // Show the pop-up menu on the right
                RightPopupMenu rightPopupMenu = new RightPopupMenu(LimitSizeActivity.this, moreImage);
                rightPopupMenu.showPopup();
            }
        });
        chooseVidBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mChooseVidBtn onClick");
                
                // While a run is active (modes 101, 103 and 104), choosing another video asks to
                // interrupt first.
                if (transcodeMode == 101 || transcodeMode == 103 || transcodeMode == 104)
                {
                    showInterruptDialog();
                }
                else
                {
                    chooseTranscodeVideo();
                }
            }
        });
        doTranscodeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mDoTranscodeBtn onClick");
                
                // The checks run in order: an active run, then a missing input, then the size
                // field and the duration, and only then the output-exists check and the start.
                if (transcodeMode == 101 || transcodeMode == 103 || transcodeMode == 104)
                {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                }
                else if (inFileNull)
                {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (lastSizeText.getText() == null || lastSizeText.getText().length() == 0 || "0".equals(lastSizeText.getText()))
                    {
                        Toast.makeText(getApplicationContext(), R.string.limitsize_activity_set_limit_note_text, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // durationSeconds comes from probe message 12. Zero means no probe result
                        // yet, and it would also divide by zero in calculateVideoBitrateKbps.
                        if (durationSeconds <= 0)
                        {
                            Toast.makeText(getApplicationContext(), R.string.main_activity_parse_failure_toast, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else
                        {
                            try
                            {
                                // The size is computed only for a parseable entry. An entry
                                // that doesn't parse asks for the limit again.
                                float lastFileSizeFloat = Float.parseFloat(lastSizeText.getText().toString());
                                // The number is converted to KB: 1.5 MB gives 1536, and 2 GB gives
                                // 2,097,152. The long cast below drops any fraction of a KB.
                                if (getString(R.string.activity_size_unit_kb).equals(sizeUnitTextView.getText()))
                                {
                                }
                                else if (getString(R.string.activity_size_unit_mb).equals(sizeUnitTextView.getText()))
                                {
                                    // MB
                                    lastFileSizeFloat = lastFileSizeFloat * 1024;
                                }
                                else if (getString(R.string.activity_size_unit_gb).equals(sizeUnitTextView.getText()))
                                {
                                    // GB
                                    lastFileSizeFloat = lastFileSizeFloat * 1024;
                                    lastFileSizeFloat = lastFileSizeFloat * 1024;
                                }
                                
                                // The order matters: the total bitrate picks the output height,
                                // the height picks the audio tier, and the audio share is then
                                // taken out of the budget for video. Example: 10 MB over 60 s
                                // gives 1365 kbit/s, then 576 lines, then 64 kbit/s audio and 1301
                                // kbit/s video.
                                totalMaxBitrateKbps = calculateTotalBitrateKbps(LimitSizeActivity.this, (long)lastFileSizeFloat, durationSeconds);
                                
                                // update mMetaWidthValue & mMetaHeightValue
                                updateOutputResolution();
                                
                                int minRes = minValue(calviTec.metaWidthValue, calviTec.metaHeightValue);
                                
                                // audio bitrate by output resolution
                                int minAudioBitrateKb = 32;
                                // For short sides under 720 this matches the tiers in
                                // appendAudioArgs. A short side of 720 or more is budgeted at 128
                                // kbit/s here.
                                if (minRes < 240)
                                {
                                    minAudioBitrateKb = 32;
                                }
                                else if (minRes < 720)
                                {
                                    minAudioBitrateKb = 64;
                                }
                                else
                                {
                                    minAudioBitrateKb = 128;
                                }
                                
                                videoMaxBitrateKbps = calculateVideoBitrateKbps(LimitSizeActivity.this, (long)lastFileSizeFloat, durationSeconds, minAudioBitrateKb);
                                
                                // Below 128 kbit/s of video the limit is refused, and the smallest
                                // workable size is shown instead. For the example that is (1024 *
                                // (64 + 128) * 60) / 8 = 1,474,560 bytes.
                                if (videoMaxBitrateKbps < 128L)
                                {
                                    // +128 is the min video bitrate
                                    String minimumFileSizeStr =
                                        FileUtils.formatSize((1024L * (minAudioBitrateKb + 128) * durationSeconds) / 8L);
                                    String alertStr = getString(R.string.limitsize_activity_set_size_too_small_text) + minimumFileSizeStr;
                                    Toast.makeText(getApplicationContext(), alertStr, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Log.d(TAG, "mVideoMaxBitrateKbps is " + videoMaxBitrateKbps);
                            }
                            catch (NumberFormatException e)
                            {
                                Toast.makeText(getApplicationContext(), R.string.limitsize_activity_set_limit_note_text, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        
                        // An existing output opens a confirm dialog whose buttons go to
                        // LimitSizeRenameCancelListener and TwoPassExistFileConfirmListener. The
                        // dialog is the same for both settings of twoPassEnabled, and the run is
                        // not started from here.
                        File outFile = new File(outFilePath);
                        if (outFile.exists())
                        {
                            if (twoPassEnabled)
                            {
                                final CustomDialog dialog = new CustomDialog(LimitSizeActivity.this);
                                dialog.show();
                                TextView mDialogTitleTextView = (TextView)dialog.findViewById(R.id.custom_dialog_title_text_view_id);
                                TextView mDialogMessageTextView = (TextView)dialog.findViewById(R.id.custom_dialog_message_text_view_id);
                                Button mDialogButtonCancel = (Button)dialog.findViewById(R.id.custom_dialog_cancel_button_id);
                                Button mDialogButtonConfirm = (Button)dialog.findViewById(R.id.custom_dialog_confirm_button_id);
                                
                                mDialogTitleTextView.setText(getString(R.string.activity_dialog_alert_title));
                                mDialogMessageTextView.setText(getString(R.string.transcode_activity_dialog_file_exist));
                                mDialogButtonCancel.setText(getString(R.string.transcode_activity_dialog_cancel));
                                mDialogButtonConfirm.setText(getString(R.string.transcode_activity_dialog_confirm));
                                mDialogButtonCancel.setOnClickListener(new LimitSizeRenameCancelListener(LimitSizeActivity.this, dialog));
                                mDialogButtonConfirm.setOnClickListener(new TwoPassExistFileConfirmListener(LimitSizeActivity.this, dialog));
                            }
                            else
                            {
                                final CustomDialog dialog = new CustomDialog(LimitSizeActivity.this);
                                dialog.show();
                                TextView mDialogTitleTextView = (TextView)dialog.findViewById(R.id.custom_dialog_title_text_view_id);
                                TextView mDialogMessageTextView = (TextView)dialog.findViewById(R.id.custom_dialog_message_text_view_id);
                                Button mDialogButtonCancel = (Button)dialog.findViewById(R.id.custom_dialog_cancel_button_id);
                                Button mDialogButtonConfirm = (Button)dialog.findViewById(R.id.custom_dialog_confirm_button_id);
                                
                                mDialogTitleTextView.setText(getString(R.string.activity_dialog_alert_title));
                                mDialogMessageTextView.setText(getString(R.string.transcode_activity_dialog_file_exist));
                                mDialogButtonCancel.setText(getString(R.string.transcode_activity_dialog_cancel));
                                mDialogButtonConfirm.setText(getString(R.string.transcode_activity_dialog_confirm));
                                mDialogButtonCancel.setOnClickListener(new LimitSizeRenameCancelListener(LimitSizeActivity.this, dialog));
                                mDialogButtonConfirm.setOnClickListener(new TwoPassExistFileConfirmListener(LimitSizeActivity.this, dialog));
                            }
                        }
                        else
                        {
                            // Start transcoding
                            transcodingText.setText(R.string.transcode_activity_transcoding_text);
                            progressText.setText("0%");
                            
                            // transcodeMode is set before the command is sent, so the first
                            // progress report is mapped correctly and the other buttons are
                            // blocked from then on.
                            if (twoPassEnabled)
                            {
                                transcodeMode = 103;
                                if (android.os.Build.VERSION.SDK_INT > 29 && isAndroidAbove29)
                                {
                                    startFirstPassWithUri(LimitSizeActivity.this, calviTec.shareUri, outFilePath);
                                }
                                else
                                {
                                    startFirstPassWithPath(LimitSizeActivity.this, inFilePath, outFilePath);
                                }
                            }
                            else
                            {
                                transcodeMode = 101;
                                if (android.os.Build.VERSION.SDK_INT > 29 && isAndroidAbove29)
                                {
                                    startSinglePassWithUri(LimitSizeActivity.this, calviTec.shareUri, outFilePath);
                                }
                                else
                                {
                                    startSinglePassWithPath(LimitSizeActivity.this, inFilePath, outFilePath);
                                }
                            }
                        }
                    }
                }
            }
        });
        resultPlayVideoBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mResultPlayVideoBtn onClick");
                
                if (transcodeMode == 101 || transcodeMode == 103 || transcodeMode == 104)
                {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                }
                else if (outFilePath == null)
                {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // use VIEW to play
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("file://" + outFilePath);
                    it.setDataAndType(uri, "video/*");
                    PackageManager pm = getPackageManager();
                    ResolveInfo info = pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null)
                    {
                        startActivity(it);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT)
                            .show();
                    }
                }
            }
        });
        resultVideoInfoBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mResultVideoInfoBtn onClick");
                
                if (transcodeMode == 101 || transcodeMode == 103 || transcodeMode == 104)
                {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                }
                else if (outFilePath == null)
                {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    File videoFile = new File(outFilePath);
                    if (!videoFile.exists())
                    {
                        Toast.makeText(getApplicationContext(), R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The dialog is shown first so that its views exist. Their fields are
                        // bound next, and message -100 is posted 100 ms later for progressHandler
                        // to fill them.
                        AlertDialog dialog = new AlertDialog.Builder(LimitSizeActivity.this, R.style.MyAlertDialog).show();
                        
                        dialog.getWindow().setContentView(R.layout.transcode_activity_video_info);
                        dialog.setCanceledOnTouchOutside(true);
                        fileNameText = (TextView)dialog.getWindow().findViewById(R.id.video_info_popup_file_name_text_view_id);
                        fileSizeInfoText = (TextView)dialog.getWindow().findViewById(R.id.video_info_popup_file_size_text_view_id);
                        reducePercentageText =
                            (TextView)dialog.getWindow().findViewById(R.id.video_info_popup_reduce_rate_text_view_id);
                        resolutionText = (TextView)dialog.getWindow().findViewById(R.id.video_info_popup_resolution_text_view_id);
                        
                        bitrateInfoText = (TextView)dialog.getWindow().findViewById(R.id.video_info_popup_framerate_text_view_id);
                        durationInfoText = (TextView)dialog.getWindow().findViewById(R.id.video_info_popup_duration_text_view_id);
                        bpsInfoText = (TextView)dialog.getWindow().findViewById(R.id.video_info_popup_bps_text_view_id);
                        fileCreateTimeTextView = (TextView)dialog.getWindow().findViewById(R.id.video_info_popup_file_date_text_view_id);
                        fileFullPathText = (TextView)dialog.getWindow().findViewById(R.id.video_info_popup_file_path_text_view_id);
                        progressHandler.sendEmptyMessageDelayed(-100, 100L);
                    }
                }
            }
        });
        resultShareVideoBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mResultShareVideoBtn onClick");
                
                if (transcodeMode == 101 || transcodeMode == 103 || transcodeMode == 104)
                {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // shareTranscodeVideo deals with a null path itself.
                    shareTranscodeVideo(outFilePath);
                }
            }
        });
        resultManageVoutBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mResultManageVoutBtn onClick");
                
                if (transcodeMode == 101 || transcodeMode == 103 || transcodeMode == 104)
                {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    manageVout(LimitSizeActivity.this, v);
                }
            }
        });
        
        // The mode starts at 100, so no action is blocked until a run begins.
        transcodeMode = 100;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (null != transcodeConnection)
        {
            // The connection and the receiver created in onCreate are released here.
            unbindService(transcodeConnection);
        }
        if (null != finishReceiver)
        {
            unregisterReceiver(finishReceiver);
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
        // Start the service in the background to continue transcoding
        if (transcodeMode == 101 || transcodeMode == 103 || transcodeMode == 104)

        {
            // onResume undoes this through stopServiceForeground whenever a binder exists, whether
            // a run is active or not.
            if (null != transcodeBinder)
            {
                transcodeBinder.startServiceForeground(LimitSizeActivity.class);
            }
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
        
        if (null != transcodeBinder)
        {
            transcodeBinder.stopServiceForeground();
        }
    }
    
    private void chooseTranscodeVideo()
    {
        Intent mediaChooser;
        mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
        mediaChooser.setType("video/*");
        
        // Request code 31415 is the one onActivityResult matches.
        startActivityForResult(mediaChooser, 31415);
    }
    
    /**
     * Shares the transcoded video.
     * 
     * @param filePathS
     *            path of the video to share
     */
    private void shareTranscodeVideo(String filePathS)
    {
        if (filePathS == null)
        {
            Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
        }
        else
        {
            File videoFile = new File(filePathS);
            // A missing file is skipped without a message; only a null path shows a toast.
            if (videoFile.exists())
            {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
                share.setType("video/*");
                startActivity(Intent.createChooser(share, getResources().getText(R.string.transcode_activity_result_share_btn_text)));
            }
        }
    }
    
    /**
     * Opens the output video manager.
     */
    private void manageVout(Context context, View view)
    {
        Intent intent = new Intent(context, ManageVoutActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }
    
    /**
     * Shown by the choose button and by back while a run is active. Confirm stops the FFmpeg run
     * and sets interrupt, so the next report of 100 or more completes the run instead of starting
     * pass 2. With no binder, confirm only closes the dialog.
     */
    public final void showInterruptDialog()
    {
        final CustomDialog dialog = new CustomDialog(LimitSizeActivity.this);
        dialog.show();
        TextView mDialogTitleTextView = (TextView)dialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView mDialogMessageTextView = (TextView)dialog.findViewById(R.id.custom_dialog_message_text_view_id);
        Button mDialogButtonCancel = (Button)dialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button mDialogButtonConfirm = (Button)dialog.findViewById(R.id.custom_dialog_confirm_button_id);
        
        mDialogTitleTextView.setText(getString(R.string.activity_dialog_alert_title));
        mDialogMessageTextView.setText(getString(R.string.transcode_activity_dialog_interrupt_transcode));
        mDialogButtonCancel.setText(getString(R.string.activity_dialog_cancel));
        mDialogButtonConfirm.setText(getString(R.string.activity_dialog_confirm));
        
        mDialogButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mDialogButtonCancel onClick");
                dialog.dismiss();
            }
        });
        mDialogButtonConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mDialogButtonConfirm onClick");
                
                if (null != transcodeBinder)
                {
                    transcodeBinder.exitFFmpegTranscode();
                    interrupt = true;
                }
                
                dialog.dismiss();
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        Log.d(TAG, (new StringBuilder()).append("requestCode is ").append(requestCode).append(",resultCode is ").append(resultCode).toString());
        // Only the request code and a non-null Intent are checked; resultCode is not tested.
        if (requestCode == 31415 && returnedIntent != null)
        {
            Uri fileUri = returnedIntent.getData();
            // FileUtils.getPathFromUri turns the picked Uri into a path. A null or empty result
            // shows the open-failure toast and leaves the previous input in place.
            selectedPath = FileUtils.getPathFromUri(this, fileUri);
            
            Log.d(TAG, (new StringBuilder()).append("getDataString is ").append(fileUri.getPath().toString()).toString());
            Log.d(TAG, (new StringBuilder()).append("videoUrlPath is ").append(selectedPath).toString());
            
            if (selectedPath != null && !selectedPath.isEmpty() && selectedPath.length() != 0)
            {
                if (selectedPath != null && (selectedPath.isEmpty() == false) && (selectedPath.length() > 0))
                {
                    // calviTec.locale is cleared so a value from the previous video cannot carry
                    // over; probe message 33 sets it again.
                    calviTec.locale = "";
                    // set URI
                    calviTec.deviceModel = selectedPath;
                    // The Uri is kept in calviTec.shareUri for the Uri-based start methods and for
                    // pass 2.
                    calviTec.shareUri = fileUri;
                    inFilePath = selectedPath;
                    inFileNull = false;
                    
                    if (android.os.Build.VERSION.SDK_INT > 29 && isAndroidAbove29)
                    {
                        // In the Uri mode the probe reads the picked Uri through a detached
                        // descriptor, as the transcode commands do.
                        int fd = 0;
                        try
                        {
                            ContentResolver contentResolver = getContentResolver();
                            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(fileUri, "r");
                            if (null != pfd)
                            {
                                fd = pfd.detachFd();
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_LONG).show();
                            // super.onActivityResult is still called on this early return.
                            super.onActivityResult(requestCode, resultCode, returnedIntent);
                            return;
                        }
                        
                        commandOffset = 0;
                        // ffprobe with -show_format and -show_streams. Its fields come back
                        // through onNameResult into mediaInfoHandler, which also rebuilds
                        // outFilePath on message 14.
                        fFmpegCommand[commandOffset++] = "ffprobe";
                        fFmpegCommand[commandOffset++] = "-threads";
                        fFmpegCommand[commandOffset++] = String.valueOf(threadCount);
                        fFmpegCommand[commandOffset++] = "-show_format";
                        fFmpegCommand[commandOffset++] = "-show_streams";
                        fFmpegCommand[commandOffset++] = "-i";
                        fFmpegCommand[commandOffset++] = (new StringBuilder()).append("file://parcelFd:").append(fd).toString();
                        
                        // Without a bound service the probe is not sent and the source info stays
                        // empty, so the start button later refuses for lack of a duration.
                        if (null != transcodeBinder)
                        {
                            transcodeBinder.setMediaInfoCallback(LimitSizeActivity.this);
                            transcodeBinder.doFFmpegProbe(fFmpegCommand, commandOffset);
                        }
                    }
                    else
                    {
                        commandOffset = 0;
                        fFmpegCommand[commandOffset++] = "ffprobe";
                        fFmpegCommand[commandOffset++] = "-threads";
                        fFmpegCommand[commandOffset++] = String.valueOf(threadCount);
                        fFmpegCommand[commandOffset++] = "-show_format";
                        fFmpegCommand[commandOffset++] = "-show_streams";
                        fFmpegCommand[commandOffset++] = "-i";
                        fFmpegCommand[commandOffset++] = selectedPath;
                        
                        if (null != transcodeBinder)
                        {
                            transcodeBinder.setMediaInfoCallback(LimitSizeActivity.this);
                            transcodeBinder.doFFmpegProbe(fFmpegCommand, commandOffset);
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }
    
    /**
     * Asks before leaving while a transcode is running.
     */
    @Override
    public void onBackPressed()
    {
        Log.v(TAG, "onBackPressed");
        
        if (transcodeMode == 101 || transcodeMode == 103 || transcodeMode == 104)

        {
            // Back turns into the interrupt prompt while a run is active.
            showInterruptDialog();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
