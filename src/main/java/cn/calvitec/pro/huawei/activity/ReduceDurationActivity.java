/*
 * Re-encodes a picked video at another playback speed with ffmpeg, optionally rescaling it,
 * changing quality or frame rate and dropping audio, then lets the user play, inspect, share or
 * manage the result. onActivityResult sends an ffprobe command to the bound transcode service. Its
 * values return through onNameResult to metadataHandler, which stores them in fields and static
 * CalviTec fields and derives the output path. The start button then fills the shared ffmpegArgs
 * buffer through transcodeFilePath or transcodeFileUri and the add helpers, and progress returns
 * through onIndex to infoHandler. The service must be bound and the probe values in before a
 * transcode starts.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.CustomDialog;
import app.dialogs.MediaScanHelper;
import app.ui.callback.IndexCallback;
import app.ui.callback.NameResultCallback;
import app.ui.listener.ExistFileCancelListener2;
import app.ui.listener.ReduceConfirmListener;
import app.ui.listener.RightPopupMenu;
import app.util.FileUtils;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;
import cn.calvitec.pro.huawei.util.PickerView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * Registers itself with the transcode binder as both callbacks: setMediaInfoCallback before a
 * probe, so probe values reach onNameResult, and setProgressCallback before a transcode, so
 * progress codes reach onIndex. Both callbacks only post messages, and the two handlers do the
 * actual work.
 */
public class ReduceDurationActivity extends Activity
        implements IndexCallback, NameResultCallback {

    private final static String TAG = "ReduceDurationActivity";
    //任务状态: 空闲、转码中、已结束
    private final static int TASK_STATE_IDLE = 100;
    /**
     * taskState becomes IDLE at the end of onCreate and START when the start button launches a
     * transcode. It becomes FINISH when infoHandler gets 100 or more, when it gets the failure
     * code -200, or when opening the input descriptor fails. While it is START, picking, playing,
     * inspecting, sharing, managing output and leaving are refused or routed to the cancel dialog.
     */
    private final static int TASK_STATE_START = 101;
    private final static int TASK_STATE_FINISH = 102;
    //选择视频文件的请求码
    private final static int VIDEO_FILE_RESULT = 31415;

    /**
     * At least 1, so the -threads value passed to both ffprobe and ffmpeg is never 0 or negative.
     */
    public static final int cpuCount = Math.max(1, Runtime.getRuntime().availableProcessors());
    public Button chooseVideoButton, middleButton, doTranscodeButton;  //选择视频、三个定制、开始转码按钮
    public Button playVideoButton, videoInfoButton, shareButton, manageVoutButton; //播放、查看、分享视频、管理输出目录
    public TextView statusText, fileFormatText, fileSizeText, progressText;  //状态标题、格式、大小、转码进度
    public TextView reduceRateText, bpsInfoText, dateInfoText, pathInfoText;
    public TextView fileNameInfoText, fileSizeInfoText;
    public TextView durationInfoText, resolutionInfoText, framerateInfoText;
    public EditText outputPathEdit;  //输出文件路径编辑框
    public ProgressBar progressBar;

    //三种设置: 分辨率、质量、帧率
    public PickerView resolutionPicker, qualityPicker, frameratePicker;
    public String selectedResolution, selectedQuality, selectedFramerate;
    public LinearLayout pickerLayout, titleLayout;
    /**
     * One buffer shared by the ffprobe command in onActivityResult and the ffmpeg command in the
     * transcode builders. Each builder resets argCount to 0 and overwrites from the start, so
     * slots past argCount may still hold an earlier command; argCount is passed with the array as
     * the length of the current command. The longest command built here uses 23 slots.
     */
    public String[] ffmpegArgs = new String[256];
    public int argCount;
    /**
     * videoPath is the path FileUtils.getPath resolved from the picked uri, read by the
     * MediaMetadataRetriever fallbacks and the format text. frameRateArg is only shown in the info
     * popup; the ffmpeg -r value comes from the frame rate picker.
     */
    public String videoPath = null, frameRateArg = "";
    public String outputName;   //带路径, 不带后缀
    /**
     * outputPath is the full output file path with extension, set by probe code 14. It stays null
     * until the first successful probe, which is why play, info and share check it. inputPath is
     * the path fed to ffmpeg outside scoped storage.
     */
    public String outputPath, inputPath, outputFormat;
    /**
     * Set in onCreate when no input path was handed over, and cleared once a picked file resolves
     * to a path; while true the start button refuses.
     */
    public boolean noInputFile = false;
    public CalviTec instance;
    public int videoWidth, videoHeight, resolutionWidth, resolutionHeight;
    public String videoWidthText, bitrateText, durationText;
    /**
     * sourceDuration holds whole seconds from probe code 12 and must be positive before a
     * transcode may start. outDuration is the estimate sourceDuration / playRate shown under the
     * seek bar.
     */
    public int sourceDuration, outDuration, taskState;
    public SeekBar playRateSeekBar;
    /**
     * Speed factor used by setpts, atempo and the progress bar; 1.0 means unchanged, and the start
     * button refuses a value within 1e-7 of 1.0.
     */
    public float playRate = 1.0f;
    public TextView playRateValueText, playRateLabelText, newDurationText;
    public TextView durationLabelText, bitrateLabelText;
    public ImageView backImageView, moreImageView;
    public TextView userManualText;
    public CheckBox removeAudioCheckBox;
    public TextView removeAudioLabel;
    /**
     * Read from the isSupportAndroidR preference in onCreate. Only together with an SDK above Q
     * does it switch to descriptor input, to the app's movies directory for output, and to
     * skipping the media scan.
     */
    public boolean scopedStorage = false;
    /**
     * Null until onServiceConnected runs. Every probe, transcode, cancel and foreground call
     * checks it and does nothing while it is null.
     */
    public TranscodeBinderInterface transcodeBinder;
    public TranscodeServiceConnection mServiceConnection;
    /**
     * Finishes this activity when the finish action broadcast arrives; registered in onCreate and
     * unregistered in onDestroy.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive: " + intent);
            finish();
        }
    };

    /**
     * Receives transcode progress codes from onIndex and the delayed -100 request from the info
     * button. It runs them on the main thread, where it was created, so it may touch views. Code
     * -100 fills the info popup, -200 marks failure, and any other value is a percentage.
     */
    public Handler infoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Fills the popup views looked up in the info button handler. That handler is the only
            // sender of -100, so those fields are set by the time this runs.
            if (msg.what == -100) {
                String str = getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(outputPath);
                fileNameInfoText.setText(str);
                File file = new File(outputPath);
                if (file.exists()) {
                    String string = FileUtils.formatFileSize(file.length());
                    String str2 = getString(R.string.main_activity_filesize_text) + string;
                    fileSizeInfoText.setText(str2);
                    //缩减率
                    double rate = (double) CalviTec.lastCheckTime / file.length();
                    str = getString(R.string.video_info_popup_reduce_rate_text) + String.format("%.2f", rate);
                    reduceRateText.setText(str);

                    long lastModified = file.lastModified();
                    str2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified));
                    str2 = getString(R.string.video_info_popup_file_date_text) + str2;
                    dateInfoText.setText(str2);
                }
                str = getString(R.string.video_info_popup_file_path_text) + outputPath;
                pathInfoText.setText(str);
                // Reads duration, bitrate and resolution of the finished output file into
                // durationText, bitrateText and resolutionWidth/Height, with fallbacks when the
                // file or a field cannot be read.
                getVidInfoDuration();
                String time;
                if (durationText == null || durationText.length() <= 0) {
                    time = "00:00:00";
                } else {
                    // durationText is in milliseconds. Example: 3725000 gives 3725 seconds, 0
                    // days, hours 1, minutes 2, seconds 5, shown as 01:02:05. Hours come from the
                    // remainder after whole days, so only the part below 24 hours is shown.
                    int seconds = Integer.parseInt(durationText) / 1000;
                    int days = seconds / 86400;
                    int timeInfo = seconds % 86400;
                    long hours = timeInfo / 3600;
                    timeInfo %= 3600;
                    long minutes = timeInfo / 60;
                    timeInfo %= 60;
                    time = String.format("%02d", hours) + ":"
                            + String.format("%02d", minutes) + ":"
                            + String.format("%02d", timeInfo);
                }
                // durationText is reused to hold the label text; the next popup refreshes it from
                // the file through getVidInfoDuration before parsing.
                durationText = getString(R.string.video_info_popup_duration_text) + time;
                durationInfoText.setText(durationText);

                // Resolution comes from the output file, or from CalviTec.scaleWidth/scaleHeight
                // when the file or its size fields cannot be read.
                str = getString(R.string.video_info_popup_resolution_text)
                        + resolutionWidth + "x" + resolutionHeight;
                resolutionInfoText.setText(str);
                // Shows the frame rate chosen by addFrameRateArgs for the last transcode, or the
                // probed source rate when original was chosen.
                str = getString(R.string.video_info_popup_framerate_text) + frameRateArg;
                framerateInfoText.setText(str);
                // bitrateText is set by getVidInfoDuration, which leaves it unchanged when the
                // output file cannot be opened. A file without a bitrate shows no number.
                String bps = bitrateText == null ? "" : String.format("%,d", Integer.parseInt(bitrateText));
                str = getString(R.string.video_info_popup_bps_text) + bps + " bit/s";
                bpsInfoText.setText(str);
                return false;
            }
            // Failure code: the task ends as FINISH so the other buttons work again, and the
            // output path is handed to FileUtils.handleFailedFile.
            if (msg.what == -200) {
                statusText.setText(R.string.transcode_activity_transcode_failure_text);
                taskState = TASK_STATE_FINISH;
                FileUtils.handleFailedFile(ReduceDurationActivity.this, outputPath);
            } else {
                // The text shows the raw percentage, while the bar shows it times playRate, capped
                // at 100. Example: at playRate 1.5 a report of 40 shows 40% and moves the bar to
                // 60; a report of 70 would give 105 and is capped to 100.
                String string = String.valueOf(msg.what) + "%";
                progressText.setText(string);
                int p = (int) (playRate * msg.what);
                if (p > 100)
                    p = 100;
                progressBar.setProgress(p);
                // A report of 100 or more ends the task. It sets state FINISH and the done text,
                // then runs the media scan, vibration and screen flag handling according to the
                // preferences.
                if (msg.what >= 100) {
                    taskState = TASK_STATE_FINISH;
                    statusText.setText(R.string.transcode_activity_done_transcoding_text);
                    //通知媒体库扫描输出文件
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !scopedStorage) {
                        File file = new File(outputPath);
                        if (file.exists()) {
                            MediaScanHelper scanHelper = new MediaScanHelper(ReduceDurationActivity.this);
                            scanHelper.target = file;
                            scanHelper.mimeType = "video/*";
                            scanHelper.scanner.connect();
                        }
                    }
                    // Both preferences default to true when unset, so by default the device
                    // vibrates for one second and the screen stays on after the task.
                    SharedPreferences preferences = getSharedPreferences("CalviTecPreference", MODE_PRIVATE);
                    boolean isVibrator = preferences.getBoolean("isVibrator", true);
                    boolean isKeepScreenOn = preferences.getBoolean("isKeepScreenOn", true);
                    if (isVibrator) {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(1000L);
                    }
                    // FLAG_KEEP_SCREEN_ON was added in onCreate; it is cleared only when a task
                    // completes and the isKeepScreenOn preference is false.
                    if (!isKeepScreenOn) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
            return false;
        }
    });

    //接收 ffprobe 解析出的视频信息
    public Handler metadataHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each message carries one probe value under the key value, put there by onNameResult;
            // msg.what says which value it is.
            String string = msg.getData().getString("value");
            switch (msg.what) {
                // Source frame rate goes to both CalviTec.targetPath and frameRateArg.
                // addFrameRateArgs copies CalviTec.targetPath back into frameRateArg when
                // "original" is chosen.
                case 24: //帧率
                    if (string != null && string.length() > 0) {
                        CalviTec.targetPath = string;
                        frameRateArg = string;
                    }
                    break;
                // Non-empty values are kept in CalviTec.cachePath; an empty one leaves the
                // previous value.
                case 30:
                    if (string != null && string.length() > 0) {
                        CalviTec.cachePath = string;
                    }
                    break;
                // Rotation text is kept in CalviTec.locale. It is read by getVideCameraFlag and
                // updateOutputSize, and cleared in onActivityResult before each probe, so a file
                // without rotation data does not inherit the previous one.
                case 33: //旋转角度
                    if (string != null && string.length() > 0) {
                        CalviTec.locale = string;
                    }
                    break;
                // The probe value is not used here; the format text comes from
                // FileUtils.getFileFormat on videoPath and is also kept in CalviTec.appChannel.
                case 11: //文件格式
                    String str = FileUtils.getFileFormat(videoPath);
                    if (fileFormatText != null && str != null && str.length() > 0) {
                        String formatText = getString(R.string.main_activity_fileformat_text) + str;
                        fileFormatText.setText(formatText);
                        CalviTec.appChannel = str;
                    }
                    break;
                // The seek bar estimate and the start button's positive-duration check both depend
                // on this value. It stays from the previous file until a new code 12 arrives.
                case 12: //时长(秒)
                    sourceDuration = Integer.parseInt(string);
                    break;
                // Resets the speed label to 1.00x and shows the source duration as the estimated
                // new duration, matching the speed reset done by code 15.
                case 13: //时长文本
                    if (durationLabelText != null && string != null && string.length() > 0) {
                        String durationLabel = getString(R.string.main_activity_duration_text) + string;
                        durationLabelText.setText(durationLabel);
                        String playRateLabel = getString(R.string.reduce_duration_activity_play_rate_text_view) + "1.00x";
                        playRateLabelText.setText(playRateLabel);
                        String newDuration = getString(R.string.reduce_duration_activity_about_duration_text) + string;
                        newDurationText.setText(newDuration);
                    }
                    break;
                // Besides showing the size, this case derives the output name and path. If the
                // probe sends an empty size, outputName and outputPath keep their earlier values,
                // or stay null for the first file.
                case 14: //文件大小
                    long parseLong;
                    if (fileSizeText != null && string != null && string.length() > 0) {
                        // Input file size in bytes. It is kept in CalviTec.lastCheckTime as the
                        // numerator of the reduce rate shown in the info popup.
                        parseLong = Long.parseLong(string);
                        CalviTec.lastCheckTime = parseLong;
                        String str2 = getString(R.string.main_activity_filesize_text) + FileUtils.formatFileSize(parseLong);
                        fileSizeText.setText(str2);
                        String str3 = getString(R.string.anysizerate_activity_bitrate_outfilesize_text) + FileUtils.formatFileSize(parseLong);
                        // CRC32 over the localized size label text gives a decimal number, and its
                        // first six digits, or fewer if it is shorter, become the name suffix. So
                        // two inputs with the same base name and the same shown size text map to
                        // the same output path, which the start button then meets as an existing
                        // file.
                        CRC32 crc32 = new CRC32();
                        crc32.update(str2.getBytes());
                        CalviTec.appLabel = String.valueOf(crc32.getValue());

                        // Output goes to the app's movies directory when the SDK is above Q and
                        // scopedStorage is on, and under the external storage root otherwise. The
                        // cn.calvitec/vout/ folder is created if it does not exist.
                        String pathName = inputPath;
                        File outDir = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && scopedStorage
                                ? getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                                : Environment.getExternalStorageDirectory();
                        File file = new File(outDir, "cn.calvitec/vout/");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        String fileName = FileUtils.getFileNameNoExt(pathName);
                        // Example: input /sdcard/DCIM/a.mp4 gives
                        // <outDir>/cn.calvitec/vout/a_363223. The extension is added next from
                        // CalviTec.viewCount, not from the input's format.
                        String fileName2 = file + "/" + fileName;
                        String VividLabel = CalviTec.appLabel;
                        if (VividLabel != null && VividLabel.length() > 0) {
                            fileName2 = fileName2 + "_" + CalviTec.appLabel.substring(0, Math.min(6, CalviTec.appLabel.length()));
                        } else {
                            fileName2 = fileName2 + "_MIO";
                        }
                        //输出文件名, 未加后缀
                        String str5 = FileUtils.getFileFormat(pathName);
                        Log.d(TAG, "type is " + str5 + ",outfileName is " + fileName2 + ",selectedOutFormat is " + CalviTec.viewCount);
                        outputName = fileName2;
                        outputFormat = str5;

                        //输出文件
                        outputPath = toOutputFileName(fileName2);

                        //编辑框中显示相对路径
                        String storageRoot = Environment.getExternalStorageDirectory().toString();
                        String moviesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                        String shownPath = outputPath;
                        if (shownPath.contains(moviesDir)) {
                            shownPath = outputPath.replace(moviesDir, "");
                        } else if (outputPath.contains(storageRoot)) {
                            shownPath = outputPath.replace(storageRoot, "");
                        }
                        outputPathEdit.setText(shownPath);

                        if (statusText != null) {
                            statusText.setText(getString(R.string.reduce_duration_tune_note_text));
                        }
                    }
                    break;
                // Resets speed to 1.0 for each new file. setProgress from code does not reach the
                // listener's fromUser branch, so playRate and the percent text are set here
                // directly.
                case 15: //码率
                    if (bitrateLabelText != null && string != null && string.length() > 0) {
                        String bitrateLabel = getString(R.string.main_activity_file_bitrate_text) + string + " bps";
                        bitrateLabelText.setText(bitrateLabel);
                        playRateSeekBar.setProgress(100);
                        playRateValueText.setText("100%");
                        playRate = 1.0f;
                    }
                    break;
                case 16:
                    if (string == null || string.length() == 0) {
                        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                        try {
                            metadataRetriever.setDataSource(videoPath);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "handleMessage : 16 , mmr IllegalArgumentException", e);
                        }
                        string = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                        FileUtils.releaseRetriever(metadataRetriever, null);
                    }
                    break;
                // Non-empty values are kept in CalviTec.outputDirectory.
                case 20:
                    if (string != null && string.length() > 0) {
                        CalviTec.outputDirectory = string;
                    }
                    break;
                case 21: //视频宽
                    // An empty probe value falls back to MediaMetadataRetriever on the same path.
                    // If parsing fails, videoWidth and CalviTec.width keep their previous
                    // values, but videoWidthText still takes the new text.
                    if (string == null || string.length() == 0) {
                        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                        try {
                            metadataRetriever.setDataSource(videoPath);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "handleMessage : 21 , mmr IllegalArgumentException", e);
                        }
                        string = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        FileUtils.releaseRetriever(metadataRetriever, null);
                    }
                    String str6 = string;
                    videoWidthText = str6;
                    try {
                        videoWidth = Integer.parseInt(str6);
                        CalviTec.width = videoWidth;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "handleMessage : 21 , parseInt NumberFormatException", e);
                    }
                    break;
                // Mirrors code 21 for height, with the same retriever fallback and the same rule
                // that a failed parse keeps the previous videoHeight and CalviTec.height. The WxH
                // text pairs with videoWidthText, so code 21 for the same file must arrive first.
                case 22: //视频高
                    if (string == null || string.length() == 0) {
                        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                        try {
                            metadataRetriever.setDataSource(videoPath);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "handleMessage : 22 , mmr IllegalArgumentException", e);
                        }
                        string = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        FileUtils.releaseRetriever(metadataRetriever, null);
                    }
                    try {
                        videoHeight = Integer.parseInt(string);
                        CalviTec.height = videoHeight;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "handleMessage : 22 , parseInt NumberFormatException", e);
                    }
                    String resolutionLabel = getString(R.string.anysizerate_activity_resolution_text_view) + videoWidthText + "x" + string;
                    // CalviTec.sourcePath receives the raw "WxH" text, even when either part did
                    // not parse.
                    CalviTec.sourcePath = videoWidthText + "x" + string;
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Always appends exactly two arguments, -vf and one filter chain. The chain is
     * "scale=W:H,setpts=F*PTS" for a chosen resolution, or only the setpts part for original.
     * Scaling uses CalviTec.width/height, so the probe results must have arrived before
     * this runs.
     */
    public final void addScaleFilter() {
        ffmpegArgs[argCount++] = "-vf";
        String resolution = "";
        // Selection strings are compared with the same resources the pickers were filled from. A
        // resolution text that matches none of them skips updateOutputSize and scales with
        // whatever CalviTec.scaleWidth/scaleHeight already hold.
        if (!getString(R.string.batch_activity_picker_view_original_text).equals(selectedResolution)) {
            if (getString(R.string.batch_activity_picker_view_240p_text).equals(selectedResolution)) {
                updateOutputSize(240);
            } else if (getString(R.string.batch_activity_picker_view_320p_text).equals(selectedResolution)) {
                updateOutputSize(320);
            } else if (getString(R.string.batch_activity_picker_view_360p_text).equals(selectedResolution)) {
                updateOutputSize(360);
            } else if (getString(R.string.batch_activity_picker_view_480p_text).equals(selectedResolution)) {
                updateOutputSize(480);
            } else if (getString(R.string.batch_activity_picker_view_576p_text).equals(selectedResolution)) {
                updateOutputSize(576);
            } else if (getString(R.string.batch_activity_picker_view_720p_text).equals(selectedResolution)) {
                updateOutputSize(720);
            } else if (getString(R.string.batch_activity_picker_view_960p_text).equals(selectedResolution)) {
                updateOutputSize(960);
            } else if (getString(R.string.batch_activity_picker_view_1080p_text).equals(selectedResolution)) {
                updateOutputSize(1080);
            }

            // When the rotation text names 90 or 270 degrees, the scale target is written height
            // first. Example: a 1920x1080 source at 480p gives scaleWidth 852 and scaleHeight 480,
            // so the chain starts scale=852:480, or scale=480:852 when rotated.
            resolution = getVideCameraFlag() ? "scale=" + CalviTec.scaleHeight + ":" + CalviTec.scaleWidth : "scale=" + CalviTec.scaleWidth + ":" + CalviTec.scaleHeight;
            resolution += ",";
        }

        // Timestamps are multiplied by 1/playRate rounded to two decimals. Example: playRate 1.5
        // gives 0.6667, rounded to 0.67, so the argument is setpts=0.67*PTS; playRate 2.0 gives
        // setpts=0.5*PTS.
        float frame = Math.round(1.0f / playRate * 100.0f) / 100.0f;
        String frameArg = "setpts=" + frame + "*PTS";

        ffmpegArgs[argCount++] = resolution + frameArg;
    }

    //视频旋转 90 或 270 度时宽高互换
    private boolean getVideCameraFlag() {
        String value = CalviTec.locale;
        boolean flag = false;
        // Matches by substring: 90 and 270 match, and so does any other text containing either,
        // while 180 and 0 do not.
        if (value != null && value.length() > 0 && (value.contains("90") || value.contains("270"))) {
            flag = true;
        }
        return flag;
    }

    /**
     * Adds one argument, -an, when the remove audio box is checked. Otherwise it adds four: AAC
     * audio with an atempo filter at playRate, so the sound changes speed together with the
     * picture. Example: playRate 1.5 gives atempo=1.5.
     */
    public final void addAudioArgs() {
        if (removeAudioCheckBox.isChecked()) {
            ffmpegArgs[argCount++] = "-an";
        } else {
            ffmpegArgs[argCount++] = "-c:a";
            ffmpegArgs[argCount++] = "aac";
            ffmpegArgs[argCount++] = "-af";
            String audio = "atempo=" + playRate;
            ffmpegArgs[argCount++] = audio;
        }
    }

    /**
     * Always adds libx264 with preset medium, then a -crf pair picked by the quality picker.
     */
    public final void addVideoCodecArgs() {
        //-c:v
        String vcodec = "libx264";

        ffmpegArgs[argCount++] = "-c:v";
        ffmpegArgs[argCount++] = vcodec;
        //质量控制
        ffmpegArgs[argCount++] = "-preset";
        ffmpegArgs[argCount++] = "medium";

        // Low, middle and high map to CRF 40, 31 and 23. Any other text adds no -crf pair, leaving
        // this helper at four arguments.
        if (getString(R.string.batch_activity_picker_view_low_text).equals(selectedQuality)) {
            //范围0~51, 0意味着无损，18~28视觉无损， 23为默认值
            ffmpegArgs[argCount++] = "-crf";
            ffmpegArgs[argCount++] = "40";
        } else if (getString(R.string.batch_activity_picker_view_middle_text).equals(selectedQuality)) {
            ffmpegArgs[argCount++] = "-crf";
            ffmpegArgs[argCount++] = "31";
        } else if (getString(R.string.batch_activity_picker_view_high_text).equals(selectedQuality)) {
            ffmpegArgs[argCount++] = "-crf";
            ffmpegArgs[argCount++] = "23";
        }
    }

    /**
     * Adds -r with 15, 24, 25 or 30 for a chosen frame rate and records it in frameRateArg for the
     * info popup; original adds nothing to the command.
     */
    public final void addFrameRateArgs() {
        if (!getString(R.string.batch_activity_picker_view_original_text).equals(selectedFramerate)) {
            ffmpegArgs[argCount++] = "-r";
            if (getString(R.string.batch_activity_picker_view_15_text).equals(selectedFramerate)) {
                ffmpegArgs[argCount++] = "15";
                frameRateArg = "15";
            } else if (getString(R.string.batch_activity_picker_view_24_text).equals(selectedFramerate)) {
                ffmpegArgs[argCount++] = "24";
                frameRateArg = "24";
            } else if (getString(R.string.batch_activity_picker_view_25_text).equals(selectedFramerate)) {
                ffmpegArgs[argCount++] = "25";
                frameRateArg = "25";
            } else if (getString(R.string.batch_activity_picker_view_30_text).equals(selectedFramerate)) {
                ffmpegArgs[argCount++] = "30";
                frameRateArg = "30";
            }
        } else {
            frameRateArg = CalviTec.targetPath;
        }
    }

    /**
     * Asks the user before stopping a running transcode. Confirm calls exitFFmpegTranscode on the
     * binder when it is bound; neither button changes taskState here.
     */
    public final void showCancelDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.show();

        TextView titleTextView = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView messageTextView = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
        Button cancelButton = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button confirmButton = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);

        titleTextView.setText(getString(R.string.activity_dialog_alert_title));
        messageTextView.setText(getString(R.string.transcode_activity_dialog_interrupt_transcode));
        cancelButton.setText(getString(R.string.activity_dialog_cancel));
        confirmButton.setText(getString(R.string.activity_dialog_confirm));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mDialogButtonCancel onClick");
                dialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mDialogButtonConfirm onClick");
                if (transcodeBinder != null) {
                    transcodeBinder.exitFFmpegTranscode();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the path-based ffmpeg command and starts it. Example with the picker defaults,
     * playRate 1.5 and audio kept: ffmpeg -y -threads N -i <in> -max_muxing_queue_size 1024 -vf
     * setpts=0.67*PTS -c:v libx264 -preset medium -crf 23 -c:a aac -af atempo=1.5 <out>. The
     * caller has already set taskState to START.
     */
    public static void transcodeFilePath(ReduceDurationActivity reduceDurationActivity, String fileIn, String fileOut) {
        Log.d(TAG, "fileIn is " + fileIn + ", fileOut is " + fileOut);

        reduceDurationActivity.argCount = 0;
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "ffmpeg";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "-y";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "-threads";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = String.valueOf(cpuCount);
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "-i";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = fileIn;
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "-max_muxing_queue_size";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "1024";

        // The helper order fixes the argument order: filter, video codec, audio, frame rate, and
        // the output file last, where ffmpeg takes the final bare argument as the output.
        reduceDurationActivity.addScaleFilter();
        reduceDurationActivity.addVideoCodecArgs();
        reduceDurationActivity.addAudioArgs();
        reduceDurationActivity.addFrameRateArgs();

        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = fileOut;

        Log.d(TAG, "doTranscode : command line : " + Arrays.toString(reduceDurationActivity.ffmpegArgs));

        // If transcodeBinder is null nothing is sent. The progress callback is registered before
        // the command so that progress reaches onIndex.
        if (reduceDurationActivity.transcodeBinder != null) {
            reduceDurationActivity.transcodeBinder.setProgressCallback(reduceDurationActivity);
            reduceDurationActivity.transcodeBinder.doFFmpegTranscode(reduceDurationActivity.ffmpegArgs, reduceDurationActivity.argCount);
        }
    }

    /**
     * Scoped storage variant: the input is opened through the content resolver from the given uri,
     * CalviTec.shareUri at the call site, and the rest of the command matches transcodeFilePath.
     */
    public static void transcodeFileUri(ReduceDurationActivity reduceDurationActivity, Uri inputUri, String fileOut) {
        Log.d(TAG, "fileIn is " + inputUri.getPath() + ", fileOut is " + fileOut);

        // If opening fails, a toast is shown, nothing is started and the task ends as failed.
        int fd = 0;
        ParcelFileDescriptor pfDescriptor;
        try {
            pfDescriptor = reduceDurationActivity.getContentResolver().openFileDescriptor(inputUri, "r");
            if (pfDescriptor != null) {
                // detachFd hands the raw descriptor number out of the ParcelFileDescriptor, which
                // then no longer owns or closes it. If the resolver returns null, fd stays 0.
                fd = pfDescriptor.detachFd();
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(reduceDurationActivity, R.string.main_activity_open_video_failure_toast_text,
                    Toast.LENGTH_LONG).show();
            reduceDurationActivity.statusText.setText(R.string.transcode_activity_transcode_failure_text);
            reduceDurationActivity.taskState = TASK_STATE_FINISH;
            return;
        }

        reduceDurationActivity.argCount = 0;
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "ffmpeg";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "-y";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "-threads";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = String.valueOf(cpuCount);
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "-i";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "file://parcelFd:" + fd;
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "-max_muxing_queue_size";
        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = "1024";

        reduceDurationActivity.addScaleFilter();
        reduceDurationActivity.addVideoCodecArgs();
        reduceDurationActivity.addAudioArgs();
        reduceDurationActivity.addFrameRateArgs();

        reduceDurationActivity.ffmpegArgs[reduceDurationActivity.argCount++] = fileOut;

        Log.d(TAG, "doTranscode : command line : " + Arrays.toString(reduceDurationActivity.ffmpegArgs));

        if (reduceDurationActivity.transcodeBinder != null) {
            reduceDurationActivity.transcodeBinder.setProgressCallback(reduceDurationActivity);
            reduceDurationActivity.transcodeBinder.doFFmpegTranscode(reduceDurationActivity.ffmpegArgs, reduceDurationActivity.argCount);
        }
    }

    //按短边 ratio 等比计算输出宽高, 长边取偶数
    public final void updateOutputSize(int ratio) {
        // Needs a probed width and height and a nonzero target. Otherwise it shows a toast and
        // leaves CalviTec.scaleWidth/scaleHeight as they were.
        if (CalviTec.width != 0 && CalviTec.height != 0 && ratio != 0) {
            Log.d(TAG, "updateOutVidSize , w " + CalviTec.width + ", h " + CalviTec.height);
            int shorterSide = CalviTec.width > CalviTec.height ? CalviTec.height : CalviTec.width;
            int longerSide = CalviTec.width < CalviTec.height ? CalviTec.height : CalviTec.width;
            // The target becomes the short side, and the long side keeps the aspect ratio, rounded
            // down to an even number. Example: 1920x1080 at 480 gives 1920*480/1080 = 853, then
            // 852.
            int scaledSide = longerSide * ratio / shorterSide / 2 * 2;

            String temp = CalviTec.locale;
            // Rotation text containing 90 forces the landscape assignment; otherwise orientation
            // follows the stored width and height. Example: 1080x1920 at 720 gives scaleWidth 720
            // and scaleHeight 1920*720/1080 = 1280.
            if (temp != null && temp.length() != 0 && temp.contains("90")) {
                CalviTec.scaleWidth = scaledSide;
                CalviTec.scaleHeight = ratio;
            } else if (CalviTec.width > CalviTec.height) {
                CalviTec.scaleWidth = scaledSide;
                CalviTec.scaleHeight = ratio;
            } else {
                CalviTec.scaleWidth = ratio;
                CalviTec.scaleHeight = scaledSide;
            }
            return;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.shortcut_activity_error_source_toast),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the finished output file for the info popup, opening it through a FileInputStream
     * descriptor. If that fails, durationText is set empty, which the -100 handler shows as
     * 00:00:00, and the resolution falls back to the scale values used for the transcode.
     */
    private void getVidInfoDuration() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(outputPath).getAbsolutePath());
            mediaMetadataRetriever.setDataSource(fis.getFD());
        } catch (IOException e) {
            FileUtils.releaseRetriever(mediaMetadataRetriever, fis);
            durationText = "";
            resolutionWidth = CalviTec.scaleWidth;
            resolutionHeight = CalviTec.scaleHeight;
            return;
        }
        durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String keyWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String keyHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String bps = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        bitrateText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        FileUtils.releaseRetriever(mediaMetadataRetriever, fis);
        Log.d(TAG, "getVidInfoDuration 1 :" + keyWidth + "," + keyHeight + ", bps " + bps);
        // Both sizes must be present to use the file's own resolution; if either is absent, both
        // fall back to the scale values.
        if (keyWidth != null && keyHeight != null) {
            resolutionWidth = Integer.parseInt(keyWidth);
            resolutionHeight = Integer.parseInt(keyHeight);
            return;
        }
        resolutionWidth = CalviTec.scaleWidth;
        resolutionHeight = CalviTec.scaleHeight;
    }

    //按所选输出格式加后缀
    public final String toOutputFileName(String fileName) {
        String name = "";
        // The extension comes from CalviTec.viewCount: 101 mp4, 102 flv, 103 ts, 104 3gp, 105 mkv,
        // 107 webm, anything else mp4. Example: a_123456 with viewCount 105 becomes a_123456.mkv.
        switch (CalviTec.viewCount) {
            case 101:
                name = fileName + ".mp4";
                break;
            case 102:
                name = fileName + ".flv";
                break;
            case 103:
                name = fileName + ".ts";
                break;
            case 104:
                name = fileName + ".3gp";
                break;
            case 105:
                name = fileName + ".mkv";
                break;
            case 107:
                name = fileName + ".webm";
                break;
            default:
                name = fileName + ".mp4";
                break;
        }
        return name;
    }

    /**
     * Progress callback from the transcode binder. The index becomes msg.what of an empty message,
     * so the work runs in infoHandler on the main thread.
     */
    @Override
    public void onIndex(int index) {
        infoHandler.sendEmptyMessage(index);
    }

    /**
     * Probe callback: packs the value under the key value in a fresh Message whose what is the
     * index, for metadataHandler.
     */
    @Override
    public void onNameResult(int index, String name) {
        Message message = new Message();
        message.what = index;
        Bundle bundle = new Bundle();
        bundle.putString("value", name);
        message.setData(bundle);
        metadataHandler.sendMessage(message);
    }

    /**
     * Handles the picker result. It resolves a path, records the new input in fields and in
     * CalviTec, and starts an ffprobe whose values flow back through onNameResult. The result code
     * is not checked, and a null data intent skips all of it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String sourcePath;
        Log.d(TAG, "requestCode is " + requestCode + ",resultCode is " + resultCode);
        if (requestCode == VIDEO_FILE_RESULT && data != null) {
            Uri uri = data.getData();
            // Even under scoped storage a non-empty path is required before probing; without one
            // only the failure toast is shown.
            videoPath = FileUtils.getPath(this, uri);
            Log.d(TAG, "getDataString is " + uri.getPath().toString());
            Log.d(TAG, "videoUrlPath is " + videoPath);
            if (videoPath == null || videoPath.isEmpty() || videoPath.length() == 0) {
                Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text,
                        Toast.LENGTH_SHORT).show();
            } else {
                if (videoPath != null && !videoPath.isEmpty() && videoPath.length() > 0) {
                    CalviTec.locale = "";
                    sourcePath = videoPath;
                    // CalviTec.deviceModel and CalviTec.shareUri keep the input for later;
                    // transcodeFileUri reads shareUri when the start button runs under scoped
                    // storage.
                    CalviTec.deviceModel = videoPath;
                    CalviTec.shareUri = uri;
                    inputPath = sourcePath;
                    noInputFile = false;

                    // The probe input is chosen by the same condition as the transcode input: a
                    // descriptor from the uri under scoped storage on an SDK above Q, and a plain
                    // path otherwise.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && scopedStorage) { //Scoped Storage
                        int fd = 0;
                        ParcelFileDescriptor pfDescriptor;
                        try {
                            pfDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                            if (pfDescriptor != null) {
                                fd = pfDescriptor.detachFd();
                            }
                        } catch (FileNotFoundException e) {
                            Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text,
                                    Toast.LENGTH_LONG).show();
                            // super is still called before returning, as on the normal path at the
                            // end.
                            super.onActivityResult(requestCode, resultCode, data);
                            return;
                        }
                        // Seven arguments: ffprobe with a thread count, format and stream output,
                        // and the input.
                        argCount = 0;
                        ffmpegArgs[argCount++] = "ffprobe";
                        ffmpegArgs[argCount++] = "-threads";
                        ffmpegArgs[argCount++] = String.valueOf(cpuCount);
                        ffmpegArgs[argCount++] = "-show_format";
                        ffmpegArgs[argCount++] = "-show_streams";
                        ffmpegArgs[argCount++] = "-i";
                        ffmpegArgs[argCount++] = "file://parcelFd:" + fd;

                        // No probe is sent while the service is unbound, so no metadata arrives
                        // and, for the first file, the start button keeps refusing for lack of a
                        // positive duration.
                        if (transcodeBinder != null) {
                            transcodeBinder.setMediaInfoCallback(this);
                            transcodeBinder.doFFmpegProbe(ffmpegArgs, argCount);
                        }
                    } else {
                        argCount = 0;
                        ffmpegArgs[argCount++] = "ffprobe";
                        ffmpegArgs[argCount++] = "-threads";
                        ffmpegArgs[argCount++] = String.valueOf(cpuCount);
                        ffmpegArgs[argCount++] = "-show_format";
                        ffmpegArgs[argCount++] = "-show_streams";
                        ffmpegArgs[argCount++] = "-i";
                        ffmpegArgs[argCount++] = sourcePath;

                        if (transcodeBinder != null) {
                            transcodeBinder.setMediaInfoCallback(this);
                            transcodeBinder.doFFmpegProbe(ffmpegArgs, argCount);
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While a transcode runs, back opens the cancel dialog instead of leaving.
     */
    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");
        if (taskState == TASK_STATE_START) {
            showCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the transcode service, builds the window and views, wires every listener, and ends in
     * the idle state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalviTec.backgroundTimestamp = 0L;
        registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
        mServiceConnection = new TranscodeServiceConnection();
        // Binding is asynchronous: transcodeBinder is set only when onServiceConnected runs, so a
        // probe or transcode requested before then finds it null.
        boolean isBinds = bindService(new Intent(this, Transcode.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
        // the custom title bar to be used.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_reduce_duration);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.reduce_duration_activity_title_bar);
        // The screen stays on while this activity is shown; completion may clear the flag,
        // depending on the isKeepScreenOn preference.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //init views and set listener
        pickerLayout = (LinearLayout) findViewById(R.id.reduce_activity_picker_view_all_id);
        titleLayout = (LinearLayout) findViewById(R.id.reduce_activity_title_all_id);
        instance = CalviTec.instance;
        // Input may be handed over through CalviTec.deviceModel before launch. If null, the user
        // must pick a file first, and the start button refuses until then.
        inputPath = CalviTec.deviceModel;

        if (inputPath == null) {
            //启动activity, 在onCreate(), 点击videoIcon在onActivityResult()获取视频路径
            noInputFile = true;
        }
        statusText = (TextView) findViewById(R.id.reduce_duration_activity_transcoding_text_view_id);
        outputPathEdit = (EditText) findViewById(R.id.reduce_duration_activity_outfile_path_edit_text_id);
        fileFormatText = (TextView) findViewById(R.id.reduce_duration_activity_fileformat_text_view_id);
        fileSizeText = (TextView) findViewById(R.id.reduce_duration_activity_filesize_text_view_id);
        durationLabelText = (TextView) findViewById(R.id.reduce_duration_activity_duration_text_view_id);
        bitrateLabelText = (TextView) findViewById(R.id.reduce_duration_activity_file_bitrate_text_view_id);
        playRateLabelText = (TextView) findViewById(R.id.reduce_duration_activity_play_rate_text_view_id);
        newDurationText = (TextView) findViewById(R.id.reduce_duration_activity_new_duration_text_view_id);
        progressBar = (ProgressBar) findViewById(R.id.reduce_duration_activity_progressbar);
        progressBar.setProgress(0);
        backImageView = (ImageView) findViewById(R.id.reduce_duration_activity_back_image_view);
        moreImageView = (ImageView) findViewById(R.id.reduce_duration_activity_more_image_view);
        chooseVideoButton = (Button) findViewById(R.id.reduce_duration_activity_prev_btn_id);
        middleButton = (Button) findViewById(R.id.reduce_activity_default_stop_btn_id);
        doTranscodeButton = (Button) findViewById(R.id.reduce_duration_activity_do_transcode_btn_id);
        progressText = (TextView) findViewById(R.id.reduce_duration_activity_progress_text_view_id);
        playVideoButton = (Button) findViewById(R.id.reduce_duration_activity_result_play_video_btn_id);
        videoInfoButton = (Button) findViewById(R.id.reduce_duration_activity_result_video_info_btn_id);
        shareButton = (Button) findViewById(R.id.reduce_duration_activity_result_share_btn_id);
        manageVoutButton = (Button) findViewById(R.id.reduce_duration_activity_manage_vout_btn_id);

        //用户须知
        userManualText = (TextView) findViewById(R.id.reduce_duration_activity_user_manual_text_view_id);
        userManualText.setMovementMethod(ScrollingMovementMethod.getInstance());
        SharedPreferences preferences = getSharedPreferences("CalviTecPreference", MODE_PRIVATE);
        // When isHideNoteInfo is true the manual text is hidden; the default false shows it.
        boolean isShowManual = preferences.getBoolean("isHideNoteInfo", false);
        scopedStorage = preferences.getBoolean("isSupportAndroidR", false);
        if (isShowManual) {
            userManualText.setVisibility(View.GONE);
        }

        removeAudioCheckBox = (CheckBox) findViewById(R.id.reduce_duration_activity_rm_audio_checked_id);
        removeAudioLabel = (TextView) findViewById(R.id.reduce_duration_activity_rm_audio_text_view_id);
        removeAudioLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label toggles the box, so the label acts as part of the checkbox.
                removeAudioCheckBox.setChecked(!removeAudioCheckBox.isChecked());
            }
        });

        playRateValueText = (TextView) findViewById(R.id.reduce_duration_activity_play_rate_seekbar_text_id);
        playRateSeekBar = (SeekBar) findViewById(R.id.reduce_duration_activity_play_rate_seekbar_id);

        // speed
        playRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v(TAG, "mPlayRateSeekBar onProgressChanged : " + progress + ",fromUser " + fromUser);
                // Only user drags recompute the speed; a programmatic setProgress, as from probe
                // code 15, is handled where it is called.
                if (fromUser) {
                    playRateValueText.setText(String.valueOf(progress) + "%");
                    // The bar is inverted: progress 100 is 1.00x and lower progress is faster.
                    // Example: progress 50 stays 50 after inversion, and playRate = round((0.5 +
                    // 1) * 100) / 100 = 1.5, shown as 1.50x; progress 0 gives 2.00x.
                    progress = 100 - progress;
                    playRate = Math.round(((float) progress / 100f + 1) * 100) / 100f;
                    String temp = new DecimalFormat(".00").format(playRate);
                    String temp2 = getString(R.string.reduce_duration_activity_play_rate_text_view) + temp + "x";
                    playRateLabelText.setText(temp2);

                    // Estimated length in seconds, shown as H:MM:SS without padding the hour.
                    // Example: sourceDuration 300 at playRate 1.5 gives 200, shown as 0:03:20.
                    outDuration = (int) ((float) sourceDuration / playRate);
                    int hour = (outDuration % 86400) / 3600;
                    int minute = (outDuration % 3600) / 60;
                    int second = outDuration % 60;
                    String str = String.format("%d", hour)
                            + ":"
                            + String.format("%02d", minute)
                            + ":"
                            + String.format("%02d", second);
                    temp2 = getString(R.string.reduce_duration_activity_about_duration_text) + str;
                    newDurationText.setText(temp2);

                    Log.d(TAG, "invertProgress is " + progress + ",mOutPlayRate is " + playRate +
                            ", mFFduration is " + sourceDuration + ",mOutFFDuration is " + outDuration);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //退出
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mBackImageView onClick");
                // Same guard as back: a running transcode asks for confirmation first.
                if (taskState == TASK_STATE_START) {
                    showCancelDialog();
                } else {
                    finish();
                }
            }
        });

        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mMoreImageView onClick");
                new RightPopupMenu(ReduceDurationActivity.this, moreImageView).showPopup();
            }
        });

        //三个设置框取值选择器初始化及取值listener
        resolutionPicker = (PickerView) findViewById(R.id.reduce_activity_picker_view_resolution_id);
        qualityPicker = (PickerView) findViewById(R.id.reduce_activity_picker_view_quality_id);
        frameratePicker = (PickerView) findViewById(R.id.reduce_activity_picker_view_framerate_id);

        // These texts must stay identical to the strings addScaleFilter compares with, because the
        // selection is matched by text rather than by index.
        ArrayList<String> resolutions = new ArrayList<String>();
        //清空，避免重复
        resolutions.clear();
        //给选择框添加内容
        resolutions.add(getString(R.string.batch_activity_picker_view_240p_text));
        resolutions.add(getString(R.string.batch_activity_picker_view_360p_text));
        resolutions.add(getString(R.string.batch_activity_picker_view_480p_text));
        resolutions.add(getString(R.string.batch_activity_picker_view_576p_text));
        resolutions.add(getString(R.string.batch_activity_picker_view_720p_text));
        resolutions.add(getString(R.string.batch_activity_picker_view_1080p_text));
        resolutions.add(getString(R.string.batch_activity_picker_view_original_text));
        //设置框内容刷新
        resolutionPicker.setData(resolutions);
        // Defaults are original resolution, high quality and original frame rate; the long press
        // on the middle button restores the same three.
        selectedResolution = getString(R.string.batch_activity_picker_view_original_text);
        //框也需刷新
        resolutionPicker.setSelected(selectedResolution);
        resolutionPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                selectedResolution = text;
            }
        });

        ArrayList<String> quality = new ArrayList<String>();
        quality.clear();
        quality.add(getString(R.string.batch_activity_picker_view_low_text));
        quality.add(getString(R.string.batch_activity_picker_view_middle_text));
        quality.add(getString(R.string.batch_activity_picker_view_high_text));
        qualityPicker.setData(quality);
        selectedQuality = getString(R.string.batch_activity_picker_view_high_text);
        qualityPicker.setSelected(selectedQuality);
        qualityPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                selectedQuality = text;
            }
        });

        ArrayList<String> framerate = new ArrayList<String>();
        framerate.clear();
        framerate.add(getString(R.string.batch_activity_picker_view_original_text));
        framerate.add(getString(R.string.batch_activity_picker_view_15_text));
        framerate.add(getString(R.string.batch_activity_picker_view_24_text));
        framerate.add(getString(R.string.batch_activity_picker_view_25_text));
        framerate.add(getString(R.string.batch_activity_picker_view_30_text));
        frameratePicker.setData(framerate);
        selectedFramerate = getString(R.string.batch_activity_picker_view_original_text);
        frameratePicker.setSelected(selectedFramerate);
        frameratePicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                selectedFramerate = text;
            }
        });

        chooseVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mChooseVidBtn onClick");
                // A running transcode must be cancelled first. Otherwise the system content picker
                // opens for any video type, and its result returns to onActivityResult under
                // VIDEO_FILE_RESULT.
                if (taskState == TASK_STATE_START) {
                    showCancelDialog();
                } else {
                    //跳转获取视频文件
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    startActivityForResult(intent, VIDEO_FILE_RESULT);
                }
            }
        });

        //设置框，单击显示
        middleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mMiddleBtn onClick");
                //设置框可见时，单击不可见
                if (pickerLayout.getVisibility() == View.INVISIBLE ||
                        pickerLayout.getVisibility() == View.GONE) {
                    // The picker panel and its titles are shown and hidden together.
                    pickerLayout.setVisibility(View.VISIBLE);
                    titleLayout.setVisibility(View.VISIBLE);
                } else {
                    pickerLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                }
            }
        });

        //长按将恢复初始化，但未关闭设置框
        middleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.v(TAG, "mMiddleBtn onLongClick");
                selectedResolution = getString(R.string.batch_activity_picker_view_original_text);
                resolutionPicker.setSelected(selectedResolution);

                selectedQuality = getString(R.string.batch_activity_picker_view_high_text);
                qualityPicker.setSelected(selectedQuality);

                selectedFramerate = getString(R.string.batch_activity_picker_view_original_text);
                frameratePicker.setSelected(selectedFramerate);
                // Returning true consumes the long press, so the toggle in the click listener does
                // not also run.
                return true;
            }
        });

        //开始执行转码
        doTranscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: a running task, no input, no probed duration, and speed
                // equal to 1.0. Only when all of them pass is the output path looked at.
                Log.v(TAG, "mDoTranscodeBtn onClick");
                //判断是否正在转码ffmpeg
                if (taskState == TASK_STATE_START) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (noInputFile) {//判断文件
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (sourceDuration <= 0) {
                    Toast.makeText(getApplicationContext(), R.string.main_activity_parse_failure_toast,
                            Toast.LENGTH_SHORT).show();
                } else if (1.00 == playRate || Math.abs((1.00 - playRate)) < 1e-7) {
                    Toast.makeText(getApplicationContext(), R.string.reduce_duration_same_duration_text,
                            Toast.LENGTH_SHORT).show();
                } else {
                    File outputFile = new File(outputPath);
                    //输出文件存在，弹出是否覆盖
                    if (outputFile.exists()) {
                        // An existing output file opens an overwrite dialog, and this click ends
                        // there. ExistFileCancelListener2 and ReduceConfirmListener get this
                        // activity and the dialog, and this branch leaves taskState unchanged.
                        final CustomDialog dialog = new CustomDialog(ReduceDurationActivity.this);
                        dialog.show();
                        TextView titleTextView = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
                        TextView messageTextView = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
                        Button cancelButton = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
                        Button confirmButton = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);

                        titleTextView.setText(getString(R.string.activity_dialog_alert_title));
                        messageTextView.setText(getString(R.string.transcode_activity_dialog_file_exist));

                        cancelButton.setText(getString(R.string.transcode_activity_dialog_cancel));
                        confirmButton.setText(getString(R.string.transcode_activity_dialog_confirm));

                        cancelButton.setOnClickListener(new ExistFileCancelListener2(ReduceDurationActivity.this, dialog));
                        confirmButton.setOnClickListener(new ReduceConfirmListener(ReduceDurationActivity.this, dialog));

                        return;
                    }

                    // State and texts are set before the command is built, so a descriptor failure
                    // in transcodeFileUri can overwrite them with the failure text and FINISH.
                    statusText.setText(R.string.transcode_activity_transcoding_text);
                    taskState = TASK_STATE_START;
                    progressText.setText("0%");

                    // Under scoped storage the input is read from CalviTec.shareUri through a
                    // descriptor; otherwise inputPath is passed as a path.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && scopedStorage) { //Scoped Storage
                        transcodeFileUri(ReduceDurationActivity.this, CalviTec.shareUri, outputPath);
                    } else {
                        transcodeFilePath(ReduceDurationActivity.this, inputPath, outputPath);
                    }
                }
            }
        });

        //打开播放器播放输出文件
        playVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mResultPlayVideoBtn onClick");
                if (taskState == TASK_STATE_START) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (outputPath == null) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String str = "file://" + outputPath;
                    intent.setDataAndType(Uri.parse(str), "video/*");
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.transcode_activity_not_found_player_toast_text,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        //查看输出文件信息
        videoInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mResultVideoInfoBtn onClick");
                if (taskState == TASK_STATE_START) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (outputPath == null) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else {
                    File file = new File(outputPath);
                    if (!file.exists()) {
                        Toast.makeText(getApplicationContext(), R.string.transcode_activity_file_not_exist_toast_text,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is shown first and its layout is then set on its window, so
                        // the views looked up below exist only after this.
                        AlertDialog dialog = new AlertDialog.Builder(ReduceDurationActivity.this, R.style.MyAlertDialog).show();
                        Window window = dialog.getWindow();
                        window.setContentView(R.layout.transcode_activity_video_info);   //设置弹出框加载的布局
                        //需在dialog.show()后setCanceledOnTouchOutside
                        dialog.setCanceledOnTouchOutside(true);
                        // These fields point at the current popup's views; the -100 message sent
                        // below fills them 100 ms later.
                        fileNameInfoText = (TextView) window.findViewById(R.id.video_info_popup_file_name_text_view_id);
                        fileSizeInfoText = (TextView) window.findViewById(R.id.video_info_popup_file_size_text_view_id);
                        reduceRateText = (TextView) window.findViewById(R.id.video_info_popup_reduce_rate_text_view_id);
                        resolutionInfoText = (TextView) window.findViewById(R.id.video_info_popup_resolution_text_view_id);
                        framerateInfoText = (TextView) window.findViewById(R.id.video_info_popup_framerate_text_view_id);
                        durationInfoText = (TextView) window.findViewById(R.id.video_info_popup_duration_text_view_id);
                        bpsInfoText = (TextView) window.findViewById(R.id.video_info_popup_bps_text_view_id);
                        dateInfoText = (TextView) window.findViewById(R.id.video_info_popup_file_date_text_view_id);
                        pathInfoText = (TextView) window.findViewById(R.id.video_info_popup_file_path_text_view_id);

                        //延时填充弹出框内容
                        infoHandler.sendEmptyMessageDelayed(-100, 100L);
                    }
                }
            }
        });

        //分享到其他软件
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mResultShareVideoBtn onClick");
                if (taskState == TASK_STATE_START) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (outputPath == null) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else {
                    File file = new File(outputPath);
                    // If the output file does not exist, the share button does nothing and shows
                    // no toast.
                    if (file.exists()) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        shareIntent.setType("video/*");
                        startActivity(Intent.createChooser(shareIntent,
                                getResources().getText(R.string.transcode_activity_result_share_btn_text)));
                    }
                }
            }
        });

        //vout 文件管理
        manageVoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mResultManageVoutBtn onClick");
                if (taskState == TASK_STATE_START) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ReduceDurationActivity.this, ManageVoutActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                }
            }
        });

        // The task state becomes IDLE only here, after all listeners are in place.
        taskState = TASK_STATE_IDLE;
    }

    /**
     * Unbinds the service and unregisters the receiver, both set up in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //友盟页面统计
        MobclickAgent.onPause(this);

        //转码中切到后台时, 服务转为前台服务
        if (taskState == TASK_STATE_START) {
            // A running transcode asks the service to run in the foreground while this activity is
            // paused, passing this class; onResume reverses it.
            if (transcodeBinder != null) {
                transcodeBinder.startServiceForeground(ReduceDurationActivity.class);
            }
        }
    }

    /**
     * Leaves the foreground state on return, whether or not a task is running;
     * CalviTec.checkBackgroundTimeout is called first.
     */
    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();

        MobclickAgent.onResume(this);
        if (transcodeBinder != null) {
            transcodeBinder.stopServiceForeground();
        }
    }

    /**
     * Receives the binder from the Transcode service bound in onCreate.
     */
    public class TranscodeServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The IBinder is cast straight to TranscodeBinderInterface, so the service must return
            // a binder that implements it.
            transcodeBinder = (TranscodeBinderInterface) service;
            Log.v(TAG, "onServiceConnected , mTranscodeBinder is " + transcodeBinder);
        }

        /**
         * Nothing is cleared on disconnect, so transcodeBinder keeps its last reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }
}
