/*
 * Lets the user pick a video, shows one preview frame, turns or mirrors that preview, and
 * re-encodes the video with ffmpeg filters worked out by comparing the edited preview against the
 * untouched original. A picked URI goes to loadVideoFromUri, which builds both bitmaps and starts
 * an ffprobe through the bound service binder. Probe fields come back one by one through
 * onNameResult into transcodeHandler, which fills static CalviTec fields and rebuilds the output
 * path. The resolution popup and startTranscode lead to runFFmpegTranscode, and progress comes
 * back through onIndex into mediaInfoHandler. The int field state (100 idle, 101 transcoding, 102
 * finished) gates most buttons, and nothing is probed or encoded until onServiceConnected has set
 * transcodeBinder.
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
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.listener.RightPopupMenu;
import app.ui.listener.RotatePreset240Listener;
import app.ui.listener.RotatePreset360Listener;
import app.ui.listener.RotateTo480ClickListener;
import app.ui.listener.RotateTo576ClickListener;
import app.ui.listener.RotateTo720ClickListener;
import app.ui.listener.RotateSize960ClickListener;
import app.ui.listener.RotateSize1080ClickListener;
import app.ui.listener.RotatePopupConfirmListener;
import app.ui.listener.RotateCancelListener;
import app.ui.listener.RotateConfirmListener;
import app.ui.callback.NameResultCallback;
import app.ui.callback.IndexCallback;
import app.dialogs.MediaScanHelper;
import app.dialogs.CustomDialog;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

import com.umeng.analytics.MobclickAgent;

import app.util.FileUtils;
import common.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * Both callback interfaces are answered by packing the value into a Message for a Handler built
 * during field initialisation, so the updates run on that Handler's looper rather than on the
 * caller's thread.
 */
public class RotateActivity extends Activity implements NameResultCallback, IndexCallback {
    private static final String TAG = "RotateActivity";
    /**
     * Request code for the video picker; onActivityResult acts only on results carrying this code.
     */
    private static final int ACTIVITY_IMAGE_SELECTOR_CODE = 31415;

    /**
     * Passed as the -threads value to both ffprobe and ffmpeg; Math.max keeps it at least 1 even
     * if the runtime reports zero processors.
     */
    public static final int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**参与旋转切割的视频路径*/
    public String videoPath = null;

    /**视频预览图像*/
    public ImageView videoImageView;
    /**
     * Edit controls wired in onCreate: each turns or mirrors tempBitmap, or resets it, after
     * checkTranscodeReady allows it.
     */
    public ImageView leftRotateImageView;
    public ImageView rightRotateImageView;
    public ImageView hflipImageView;
    public ImageView vflipImageView;
    public ImageView resetImageView;
    /**
     * Back arrow: finishes the activity when idle, or asks before interrupting a running
     * transcode.
     */
    public ImageView backImageView;
    public ImageView moreImageView;

    /**原始视频图像*/
    public Bitmap originalBitmap = null;
    /**临时处理视频图像*/
    public Bitmap tempBitmap = null;
    /**是否保持原始分辨率*/
    public boolean scaleEnabled = true;

    /**
     * Buttons for picking, test run, full run, and playing, inspecting, sharing or managing the
     * output; every listener is set in onCreate.
     */
    public Button chooseVidBtn, testTranscodeBtn, doTranscodeBtn,
            playVideoBtn, videoInfoBtn, shareBtn, manageVoutBtn;

    /**
     * Views inside the video-info dialog; they are reassigned each time videoInfoBtn opens the
     * dialog and then filled by the -100 message of mediaInfoHandler.
     */
    public TextView fileNameText;
    public TextView fileSizeText;
    public TextView resolutionText;
    public TextView durationText;
    public TextView bpsText;
    public TextView filePathText;
    public TextView fileDateText;

    /**
     * Shows transcode status and progress; progressBar receives each percentage passed to onIndex.
     */
    public TextView statusText;
    public ProgressBar progressBar;
    /**
     * Displays the output path with the storage root prefix removed, updated in onCreate and on
     * probe code 14.
     */
    public EditText outFilePathEdit;

    /**
     * Taken from CalviTec.instance in onCreate; most shared values are read through the class's
     * static fields.
     */
    public CalviTec calviTec;
    /**
     * testMode is set by the test button, and runFFmpegTranscode consumes it by adding a 5-second
     * limit and clearing it. cancelled becomes true when an interrupt is confirmed and false when
     * progress reaches 100.
     */
    public boolean testMode = false, cancelled;
    /**
     * First holds the raw millisecond string read by getVidInfoDuration, then the -100 message
     * replaces it with the labelled hh:mm:ss text.
     */
    public String duration;
    /**
     * Bitrate string from the output file's metadata; a null value is shown as 0.
     */
    public String bitrate;

    /**
     * Set by probe code 12; checkTranscodeReady refuses every edit and transcode while it is 0 or
     * less.
     */
    public int parseResult;
    /**参与转码的媒体文件路径 */
    public String mInputFilePath;
    /**
     * mOutputFilePath is the full path with extension, built by buildOutputPath; mOutputFileName
     * is the same path without extension; mOutputFileType is the input file's type.
     */
    public String mOutputFilePath;
    public String mOutputFileName;
    public String mOutputFileType;

    /**
     * One shared argument buffer for ffprobe and ffmpeg. Only the first ffmpegArgCount entries
     * form the command, and each builder resets the count to 0 before filling it.
     */
    public String[] ffmpegArgs = new String[256];
    public int ffmpegArgCount;
    // 100: 空闲, 101: 转码中, 102: 转码结束
    public int state;
    /**
     * Output resolution shown in the info dialog, read from the encoded file or, failing that,
     * from the size requested in updateOutVidSize.
     */
    public int displayWidth;
    public int displayHeight;
    /**
     * Source dimensions parsed from probe codes 21 and 22; videoWidthStr keeps the width text so
     * the later height message can build the WxH label.
     */
    public int videoWidth;
    public int videoHeight;
    public String videoWidthStr;
    /**
     * True while no usable input is loaded; checkTranscodeReady rejects actions while it is set.
     */
    public boolean mIsNoVidPath = false;

    // 是否已获得存储权限
    public boolean permissionsHangs = true;
    // 是否使用分区存储模式
    public boolean isScopedStorageMode = false;
    // 挂起活动存储外部视频路径URI
    public Uri externalVideoUri;
    /**
     * Null until onServiceConnected runs; every call into the service checks it first and is
     * skipped while it is null.
     */
    public TranscodeBinderInterface transcodeBinder;
    /**
     * Kept so onDestroy can unbind the same connection that onCreate bound.
     */
    public TranscodeServiceConnection transcodeServiceConn;

    /**
     * Closes this screen whenever a broadcast with the finish action registered in onCreate
     * arrives; onDestroy unregisters it.
     */
    public BroadcastReceiver finishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent("onReceive: ", intent, TAG);
            RotateActivity.this.finish();
        }
    };

    /**
     * 调整输出视屏分辨率的最短边
     *
     * @param side 单边的像素
     */
    public static void updateOutVidSize(RotateActivity activity, int side) {
        // A zero source width, source height or requested side shows an error toast and leaves the
        // stored output size unchanged, which also prevents the division by oriShortSide below.
        if ((0 == CalviTec.width) || (0 == CalviTec.height) ||
                (0 == side)) {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.shortcut_activity_error_source_toast),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Log.d(TAG, "updateOutVidSize , w " + CalviTec.width + ", h " + CalviTec.height);
        // Keeps the aspect ratio: the requested side replaces the source's short side and the long
        // side is scaled to match. Dividing by 2 then multiplying by 2 rounds down to an even
        // number. For 1920x1080 at 720 this gives 1280; for 1280x720 at 480, 853 becomes 852.
        int oriShortSide = CalviTec.width > CalviTec.height ?
                CalviTec.height : CalviTec.width;
        int oriLongSide = CalviTec.width < CalviTec.height ?
                CalviTec.height : CalviTec.width;
        int longSide = oriLongSide * side / oriShortSide / 2 * 2;

        // The pair is stored as width then height: CalviTec.timeoutSeconds gets the output width
        // and CalviTec.retryLimit the height. A preview taller than wide, as after one quarter
        // turn, gets the short side as its width. With no preview the landscape order is used.
        if ((null != activity.tempBitmap) &&
                (activity.tempBitmap.getWidth() < activity.tempBitmap.getHeight())) {
            CalviTec.timeoutSeconds = side;
            CalviTec.retryLimit = longSide;
        } else {
            CalviTec.timeoutSeconds = longSide;
            CalviTec.retryLimit = side;
        }
    }

    /**
     * 开始转码，输出文件已存在时先确认是否覆盖
     */
    public static void startTranscode(RotateActivity activity) {
        // An existing output file first shows a confirmation dialog whose buttons get the activity
        // and dialog. With no file present the transcode starts at once.
        if (new File(activity.mOutputFilePath).exists()) {
            CustomDialog dialog = new CustomDialog(activity);
            dialog.show();
            TextView titleText = dialog.findViewById(R.id.custom_dialog_title_text_view_id);
            TextView messageText = dialog.findViewById(R.id.custom_dialog_message_text_view_id);
            Button buttonCancel = dialog.findViewById(R.id.custom_dialog_cancel_button_id);
            Button buttonConfirm = dialog.findViewById(R.id.custom_dialog_confirm_button_id);
            titleText.setText(activity.getString(R.string.activity_dialog_alert_title));
            messageText.setText(activity.getString(R.string.transcode_activity_dialog_file_exist));
            buttonCancel.setText(activity.getString(R.string.transcode_activity_dialog_cancel));
            buttonConfirm.setText(activity.getString(R.string.transcode_activity_dialog_confirm));
            buttonCancel.setOnClickListener(new RotateCancelListener(activity, dialog));
            buttonConfirm.setOnClickListener(new RotateConfirmListener(activity, dialog));
        } else {
            activity.statusText.setText(R.string.rotate_activity_transcoding_text);
            // State 101 has to be set before the run starts, because from then on back, pick and
            // edit actions ask before interrupting.
            activity.state = 101;
            activity.runFFmpegTranscode(activity.mInputFilePath, activity.mOutputFilePath);
        }
    }

    /**
     * Receives probe results posted by onNameResult. msg.what names the field that the "value"
     * string belongs to. Code 21 (width) has to be handled before 22 (height), because 22 builds
     * its label from the width string saved by 21. Returning false lets Handler's own
     * handleMessage run too, which does nothing here.
     */
    public Handler transcodeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int key = msg.what;
            String labelValue = msg.getData().getString("value");
            String modelValue = labelValue;
            switch (msg.what) {
                case 20:
                    // Code 20 stores a non-empty value in CalviTec.outputDirectory; an empty value
                    // keeps the previous one.
                    if ((null != modelValue) && (modelValue.length() > 0)) {
                        CalviTec.outputDirectory = modelValue;
                    }
                    break;
                case 21:
                    if ((null == modelValue) || (0 == modelValue.length())) {
                        // When the probe gave no width, it is read from videoPath with
                        // MediaMetadataRetriever, and the retriever is released whether or not
                        // setDataSource throws.
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(videoPath);
                            modelValue = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        } catch (IllegalArgumentException iae) {
                            AppUtils.logException("handleMessage : 21 , mmr IllegalArgumentException", iae, TAG);
                        } finally {
                            FileUtils.releaseRetriever(mmr, null);
                        }
                    }
                    videoWidthStr = modelValue;
                    try {
                        // A null or non-numeric width makes parseInt throw NumberFormatException,
                        // which is logged; videoWidth and CalviTec.width then keep their earlier
                        // values.
                        videoWidth = Integer.parseInt(modelValue);
                        CalviTec.width = videoWidth;
                    } catch (NumberFormatException nfe) {
                        AppUtils.logException("handleMessage : 21 , parseInt NumberFormatException", nfe, TAG);
                    }
                    break;
                case 22:
                    if ((null == modelValue) || (0 == modelValue.length())) {
                        // The height uses the same retriever fallback as code 21 before it is
                        // parsed.
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(videoPath);
                            modelValue = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        } catch (IllegalArgumentException iae) {
                            AppUtils.logException("handleMessage : 22 , mmr IllegalArgumentException", iae, TAG);
                        } finally {
                            FileUtils.releaseRetriever(mmr, null);
                        }
                    }

                    try {
                        videoHeight = Integer.parseInt(modelValue);
                        CalviTec.height = videoHeight;
                    } catch (NumberFormatException nfe) {
                        AppUtils.logException("handleMessage : 22 , parseInt NumberFormatException", nfe, TAG);
                    }

                    // Example: width "1920" and height "1080" give CalviTec.sourcePath "1920x1080".
                    // This label appears in the original-size row of the resolution popup. It is
                    // left unchanged when the height is empty.
                    if ((null != modelValue) && (modelValue.length() > 0)) {
                        CalviTec.sourcePath = videoWidthStr + "x" + modelValue;
                    }
                    break;
                case 33:
                    if ((null != modelValue) && (modelValue.length() > 0)) {
                        CalviTec.locale = modelValue;
                    }
                    break;
                case 30:
                    if ((null != modelValue) && (modelValue.length() > 0)) {
                        CalviTec.cachePath = modelValue;
                    }
                    break;
                // Code 14 carries a number that is stored in CalviTec.lastCheckTime. Formatted as a
                // file size after the size label, it is then hashed with CRC32 into
                // CalviTec.appLabel. buildOutputPath puts part of that label into the file name, so
                // the output path is rebuilt right after the label changes.
                case 14:
                    if ((null != modelValue) && (modelValue.length() > 0)) {
                        // The value is parsed as a long and written to CalviTec.lastCheckTime,
                        // then formatted as a size after the size label to give the CRC32 input.
                        long whenId = Long.parseLong(modelValue);
                        CalviTec.lastCheckTime = whenId;
                        String labelFileSize = getString(R.string.main_activity_filesize_text);
                        labelFileSize += FileUtils.formatFileSize(whenId);
                        CRC32 crc = new CRC32();
                        crc.update(labelFileSize.getBytes());
                        CalviTec.appLabel = String.valueOf(crc.getValue());
                        // The output path has to be rebuilt after appLabel changes, because
                        // buildOutputPath appends text taken from that label to the file name.
                        mOutputFilePath = buildOutputPath(mInputFilePath);
                        // 减去相对内部存储路径
                        String externalPath = Environment.getExternalStorageDirectory().toString();
                        String outPublicPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                        String outShortPath = mOutputFilePath;
                        // The app's movies directory is tried first and the storage root only when
                        // that prefix is absent, so the edit box shows a path relative to
                        // whichever root matched.
                        if (outShortPath.contains(outPublicPath)) {
                            outShortPath = mOutputFilePath.replace(outPublicPath, "");
                        } else if (mOutputFilePath.contains(externalPath)) {
                            outShortPath = mOutputFilePath.replace(externalPath, "");
                        }
                        outFilePathEdit.setText(outShortPath);

                        // The ready-to-transcode hint is shown only after the output path is
                        // known.
                        if (null != statusText) {
                            statusText.setText(getString(R.string.rotate_activity_do_transcode_note_text));
                        }
                    }
                    break;
                case 11:
                    // Code 11 ignores its value and stores the type of the file at videoPath; a
                    // null or empty type keeps the previous CalviTec.appChannel.
                    String typeName = FileUtils.getFileType(videoPath);
                    if ((null != typeName) && (typeName.length() > 0)) {
                        CalviTec.appChannel = typeName;
                    }
                    break;
                case 12:
                    // Stores the probe's result code; checkTranscodeReady later requires it to be
                    // above 0.
                    parseResult = Integer.parseInt(modelValue);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Commands and progress share one what code: -200 marks failure, -100 fills the info dialog,
     * and any other value is a progress percentage, where 100 or more means done.
     */
    public Handler mediaInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 转码失败
                case -200:
                    // Failure marks the run finished with state 102 so the buttons unlock, then
                    // passes the output path to FileUtils.notifyTranscodeFailure.
                    statusText.setText(R.string.rotate_activity_transcode_failure_text);
                    state = 102;

                    FileUtils.notifyTranscodeFailure(RotateActivity.this, RotateActivity.this.mOutputFilePath);
                    break;
                // 显示输出视频信息
                case -100:
                    // The info dialog's views were assigned by videoInfoBtn just before posting
                    // this message, so they point at the dialog now showing.
                    String nameInfo = FileUtils.getFileName(mOutputFilePath);
                    String nameText = getString(R.string.video_info_popup_file_name_text);
                    fileNameText.setText(nameText + nameInfo);

                    File mediaFile = new File(mOutputFilePath);
                    // Size and modification date are filled only when the output file exists;
                    // otherwise those rows keep their layout text.
                    if (mediaFile.exists()) {
                        String lenText = FileUtils.formatFileSize(mediaFile.length());
                        String sizeText = getString(R.string.main_activity_filesize_text);
                        fileSizeText.setText(sizeText + lenText);

                        long lastTime = mediaFile.lastModified();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateInfo = sdf.format(new Date(lastTime));
                        fileDateText.setText(getString(R.string.video_info_popup_file_date_text) + dateInfo);
                    }

                    String pathText = getString(R.string.video_info_popup_file_path_text);
                    filePathText.setText(pathText + mOutputFilePath);

                    // Reads duration, resolution and bitrate of the output into fields before they
                    // are formatted below.
                    getVidInfoDuration();
                    String durationInfo;

                    if ((null != duration) && (duration.length() > 0)) {
                        // Milliseconds are cut to whole seconds and split into hours, minutes and
                        // seconds, each zero-padded to two digits. Example: "3725000" becomes 3725
                        // s, then 1 h, 2 min and 5 s, giving "01:02:05".
                        int second = Integer.parseInt(duration) / 1000;
                        int days = second / (24 * 60 * 60);
                        long hours = (second % (24 * 60 * 60)) / (60 * 60);
                        long minutes = ((second % (24 * 60 * 60)) % (60 * 60)) / 60;
                        int seconds = ((second % (24 * 60 * 60)) % (60 * 60)) % 60;

                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format("%02d", hours)).append(":");
                        sb.append(String.format("%02d", minutes)).append(":");
                        sb.append(String.format("%02d", seconds));
                        durationInfo = sb.toString();
                    } else {
                        durationInfo = "00:00:00";
                    }
                    String txtDuration = getString(R.string.video_info_popup_duration_text);
                    // The duration field is overwritten with its labelled form, so it no longer
                    // holds milliseconds after this message.
                    duration = txtDuration + durationInfo;

                    StringBuilder srcBuilder = AppUtils.labelBuilder(durationText, duration);
                    // The resolution row takes displayWidth and displayHeight from
                    // getVidInfoDuration, which may be the requested size rather than the measured
                    // one.
                    srcBuilder.append(getString(R.string.video_info_popup_resolution_text))
                            .append(displayWidth)
                            .append("x")
                            .append(displayHeight);
                    resolutionText.setText(srcBuilder.toString());

                    // The bitrate is printed with grouping separators from the default locale, so
                    // "1234567" shows as 1,234,567 in an English locale.
                    String txtBitrate = (null != bitrate) ? String.format("%,d", Integer.parseInt(bitrate)) : "0";

                    String bitrateText = getString(R.string.video_info_popup_bps_text);
                    bpsText.setText(bitrateText + txtBitrate + " bit/s");
                    break;
                default:
                    String tempStr = String.valueOf(msg.what);
                    // Any code not matched above is passed straight to the progress bar as a
                    // percentage.
                    progressBar.setProgress(msg.what);
                    // Reaching 100 ends the run: the bar is set to exactly 100, the state becomes
                    // 102 and the finish text is shown.
                    if (msg.what >= 100) {
                        cancelled = false;
                        progressBar.setProgress(100);
                        state = 102;
                        statusText.setText(R.string.rotate_activity_done_transcoding_text);

                        // 非分区存储模式下把输出文件扫描到媒体库
                        String exportOutFilePath = mOutputFilePath;
                        if ((Build.VERSION.SDK_INT <= 29) || !isScopedStorageMode) {
                            File transcodedFile = new File(exportOutFilePath);
                            if (transcodedFile.exists()) {
                                MediaScanHelper helper = new MediaScanHelper(RotateActivity.this);
                                helper.target = transcodedFile;
                                helper.mimeType = "video/*";
                                helper.scanner.connect();
                            }
                        }

                        // Both preferences default to true: the phone vibrates for one second, and
                        // only an explicit false clears the keep-screen-on flag that onCreate set.
                        SharedPreferences mPreferences = getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE);
                        boolean isVibrator = mPreferences.getBoolean("isVibrator", true);
                        boolean isKeepScreenOn = mPreferences.getBoolean("isKeepScreenOn", true);
                        if (isVibrator) {
                            Vibrator vibrator = (Vibrator) RotateActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(1000L);
                        }
                        if (!isKeepScreenOn) {
                            RotateActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * 选择要旋转的视频
     */
    public void chooseVidBtnonClick(View view) {
        // Shared by the preview image's click handler; it runs the same checks as chooseVidBtn's
        // listener.
        Log.v(TAG, "chooseVidBtnonClick onClick");

        // While permissionsHangs is false only a toast is shown and no picker opens.
        if (!permissionsHangs){
            Toast.makeText(getApplicationContext(),
                    getString(R.string.main_activity_permission_deny_toast),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // During a transcode the interrupt dialog replaces the picker, so a new video cannot be
        // loaded while ffmpeg still uses the old one.
        if (state == 101) {
            showInterruptDialog();
        } else {
            // 调出系统相册
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            startActivityForResult(intent, ACTIVITY_IMAGE_SELECTOR_CODE);
        }
    }

    @Override
    public void onIndex(int value) {
        // The progress value becomes the message's what code, which is how mediaInfoHandler tells
        // progress apart from its negative command codes.
        Log.v(TAG, "onListener progress is " + value);
        mediaInfoHandler.sendEmptyMessage(value);
    }

    @Override
    public void onNameResult(int what, String value) {
        // Each probe field arrives as a code plus a string; the string travels in the Bundle under
        // "value", the key transcodeHandler reads.
        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        message.setData(bundle);
        transcodeHandler.sendMessage(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode is " + requestCode + ",resultCode is " + resultCode);
        // Only non-null data with the picker's request code loads a video; resultCode is logged
        // but not checked.
        if ((ACTIVITY_IMAGE_SELECTOR_CODE == requestCode) &&
                (data != null)) {
            Uri sourceUri = data.getData();
            loadVideoFromUri(sourceUri);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");
        // The system back key follows the same rule as the back arrow.
        if (state == 101) {
            showInterruptDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalviTec.backgroundTimestamp = 0L;
        // Registered before anything else so another screen can close this one through the finish
        // action.
        registerReceiver(finishBroadcastReceiver,
                new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));

        // BIND_AUTO_CREATE starts the Transcode service if needed. The binder arrives later in
        // onServiceConnected, so probes or transcodes requested before then are skipped.
        transcodeServiceConn = new TranscodeServiceConnection();
        Intent transcodeService = new Intent(this, Transcode.class);
        bindService(transcodeService, transcodeServiceConn, BIND_AUTO_CREATE);

        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_rotate);
        // The custom title layout is set only after the content view exists.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.rotate_activity_title_bar);

        // The screen stays on from creation onward; a finished run clears the flag only when the
        // keep-screen-on preference is false.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences mPreferences = getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE);
        // Scoped storage mode applies only when this preference is true and the SDK is above 29;
        // the output directory, media scan and probe input all branch on that pair.
        isScopedStorageMode = mPreferences.getBoolean("isSupportAndroidR", false);

        calviTec = CalviTec.instance;
        // Clears the shared input path for this screen; loadVideoFromUri writes the new path back
        // into CalviTec.deviceModel.
        CalviTec.deviceModel = null;
        outFilePathEdit = findViewById(R.id.rotate_activity_outfile_path_edit_text_id);

        // A null shared path marks the screen as having no video, so edit and transcode buttons
        // only show a toast until one is picked.
        mInputFilePath = CalviTec.deviceModel;
        if (null == mInputFilePath) {
            mIsNoVidPath = true;
        } else {
            mIsNoVidPath = false;
            mOutputFilePath = buildOutputPath(mInputFilePath);
            // 减去相对内部存储路径
            String externalPath = Environment.getExternalStorageDirectory().toString();
            String outPublicPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
            String outShortPath = mOutputFilePath;
            if (outShortPath.contains(outPublicPath)) {
                outShortPath = mOutputFilePath.replace(outPublicPath, "");
            } else if (mOutputFilePath.contains(externalPath)) {
                outShortPath = mOutputFilePath.replace(externalPath, "");
            }
            outFilePathEdit.setText(outShortPath);
        }

        videoImageView = findViewById(R.id.rotate_activity_video_image_view_id);
        // 使图片等比例
        ViewGroup.LayoutParams params = videoImageView.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels;
        params.height = params.width * 9 / 16;
        videoImageView.setLayoutParams(params);

        videoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mMoreImageView onClick");
                // The picker opens only while the placeholder drawable is shown, detected by
                // comparing constant states; once a frame is loaded, clicking the preview does
                // nothing.
                Drawable defaultDrawable = getResources().getDrawable(R.drawable.shipin);
                if (videoImageView.getDrawable().getConstantState().equals(defaultDrawable.getConstantState())) {
                    chooseVidBtnonClick(view);
                }
            }
        });
        leftRotateImageView = findViewById(R.id.rotate_activity_left_rotate_image_view_id);
        rightRotateImageView = findViewById(R.id.rotate_activity_right_rotate_image_view_id);
        hflipImageView = findViewById(R.id.rotate_activity_hflip_image_view_id);
        vflipImageView = findViewById(R.id.rotate_activity_vflip_image_view_id);
        resetImageView = findViewById(R.id.rotate_activity_reset_image_view_id);

        statusText = findViewById(R.id.rotate_activity_transcoding_text_view_id);
        progressBar = findViewById(R.id.rotate_activity_progressbar);
        progressBar.setProgress(0);

        backImageView = findViewById(R.id.rotate_activity_back_image_view);
        moreImageView = findViewById(R.id.rotate_activity_more_image_view);
        chooseVidBtn = findViewById(R.id.rotate_activity_prev_btn_id);
        testTranscodeBtn = findViewById(R.id.rotate_activity_test_btn_id);
        ImageView mBlankImageView10 = findViewById(R.id.main_activity_blank_image_view10_id);
        doTranscodeBtn = findViewById(R.id.rotate_activity_do_transcode_btn_id);
        playVideoBtn = findViewById(R.id.rotate_activity_result_play_video_btn_id);
        videoInfoBtn = findViewById(R.id.rotate_activity_result_video_info_btn_id);
        shareBtn = findViewById(R.id.rotate_activity_result_share_btn_id);
        manageVoutBtn = findViewById(R.id.rotate_activity_manage_vout_btn_id);

        leftRotateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mLeftRotateImageView onClick");
                // Each edit button first calls checkTranscodeReady, so it does nothing during a
                // run, before a video is loaded, or while the probe result is not positive.
                if (!checkTranscodeReady()) {
                    return;
                }
                if ((null != tempBitmap) && (null != videoImageView)) {
                    // Only tempBitmap is turned, a quarter turn counterclockwise; originalBitmap
                    // stays as decoded so runFFmpegTranscode can compare the two.
                    tempBitmap = FileUtils.rotateBitmap(tempBitmap, -90f);
                    videoImageView.setImageBitmap(tempBitmap);
                }
            }
        });

        rightRotateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mRightRotateImageView onClick");
                if (!checkTranscodeReady()) {
                    return;
                }
                if ((null != tempBitmap) && (null != videoImageView)) {
                    // A quarter turn clockwise; four presses bring the preview back to its first
                    // orientation.
                    tempBitmap = FileUtils.rotateBitmap(tempBitmap, 90f);
                    videoImageView.setImageBitmap(tempBitmap);
                }
            }
        });

        hflipImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mHflipImageView onClick");
                if (!checkTranscodeReady()) {
                    return;
                }
                if ((null != tempBitmap) && (null != videoImageView)) {
                    // 水平翻转
                    int width = tempBitmap.getWidth();
                    int height = tempBitmap.getHeight();
                    Matrix matrix = new Matrix();
                    // Scaling x by -1 mirrors left to right. createBitmap can return the same
                    // instance, so the old bitmap is recycled only when a new one came back, which
                    // keeps the bitmap in use from being recycled.
                    matrix.postScale(-1.0F, 1.0F);
                    Bitmap flipped = Bitmap.createBitmap(tempBitmap, 0, 0, width, height, matrix, false);
                    if (!flipped.equals(tempBitmap)) {
                        tempBitmap.recycle();
                    }
                    tempBitmap = flipped;
                    videoImageView.setImageBitmap(tempBitmap);
                }
            }
        });

        vflipImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mVflipImageView onClick");
                if (!checkTranscodeReady()) {
                    return;
                }
                if ((null != tempBitmap) && (null != videoImageView)) {
                    // 垂直翻转
                    int width = tempBitmap.getWidth();
                    int height = tempBitmap.getHeight();
                    Matrix matrix = new Matrix();
                    // Scaling y by -1 mirrors top to bottom, with the same check that keeps a
                    // returned source instance from being recycled.
                    matrix.postScale(1.0F, -1.0F);
                    Bitmap flipped = Bitmap.createBitmap(tempBitmap, 0, 0, width, height, matrix, false);
                    if (!flipped.equals(tempBitmap)) {
                        tempBitmap.recycle();
                    }
                    tempBitmap = flipped;
                    videoImageView.setImageBitmap(tempBitmap);
                }
            }
        });

        resetImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mResetImageView onClick");
                if (!checkTranscodeReady()) {
                    return;
                }
                if ((null != originalBitmap) && (null != videoImageView)) {
                    // A fresh mutable copy of the original undoes every turn and flip, leaving
                    // originalBitmap untouched for later edits.
                    tempBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    videoImageView.setImageBitmap(tempBitmap);
                }
            }
        });

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mBackImageView onClick");
                if (state == 101) {
                    showInterruptDialog();
                } else {
                    finish();
                }
            }
        });

        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mMoreImageView onClick");
                // Opens the overflow menu anchored to the more icon.
                RightPopupMenu popupMenu = new RightPopupMenu(RotateActivity.this, moreImageView);
                popupMenu.showPopup();
            }
        });

        chooseVidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mChooseVidBtn onClick");
                // Same permission and transcode checks as chooseVidBtnonClick before the picker
                // opens.
                if (!permissionsHangs){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.main_activity_permission_deny_toast),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (state == 101) {
                    showInterruptDialog();
                } else {
                    // 调出系统相册 选择视频
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    startActivityForResult(intent, ACTIVITY_IMAGE_SELECTOR_CODE);
                }
            }
        });

        testTranscodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mTestTranscodeBtn onClick");
                if (!permissionsHangs){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.main_activity_permission_deny_toast),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // testMode is set before the popup; the run started from it then encodes only the
                // first 5 seconds and clears the flag.
                testMode = true;
                showResolutionPopup(RotateActivity.this);
            }
        });

        doTranscodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mDoTranscodeBtn onClick");

                if (!permissionsHangs){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.main_activity_permission_deny_toast),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // A full run clears any testMode left from a test popup that was dismissed without
                // starting.
                testMode = false;
                showResolutionPopup(RotateActivity.this);
            }
        });

        playVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mResultPlayVideoBtn onClick");
                // Checks run in order: a running transcode, then no output path, then no output
                // file; only after all three is the player started.
                if (state == 101) {
                    Toast.makeText(getApplicationContext(), R.string.rotate_activity_doing_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (mOutputFilePath == null) {
                    Toast.makeText(getApplicationContext(),
                            R.string.transcode_activity_infile_null_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (!FileUtils.fileExists(mOutputFilePath)) {
                    Toast.makeText(getApplicationContext(), R.string.rotate_activity_rotate_first_toast_text,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String target = "file://" + mOutputFilePath;
                    intent.setDataAndType(Uri.parse(target), "video/*");

                    if (getPackageManager().resolveActivity(intent,
                            PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.rotate_activity_not_found_player_toast_text,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        videoInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mResultVideoInfoBtn onClick");

                if (state == 101) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (mOutputFilePath == null) {
                    Toast.makeText(getApplicationContext(),
                            R.string.transcode_activity_infile_null_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (!FileUtils.fileExists(mOutputFilePath)) {
                    Toast.makeText(getApplicationContext(), R.string.rotate_activity_rotate_first_toast_text,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The dialog is shown before its views are looked up so its window holds the
                    // inflated layout. The found views are stored in the activity fields the -100
                    // message fills 100 ms later.
                    AlertDialog alert = new AlertDialog.Builder(RotateActivity.this, R.style.MyAlertDialog).show();
                    int infoLayout = R.layout.transcode_activity_video_info;
                    fileNameText = (TextView) AppUtils.findInflatedView(alert, infoLayout,
                            true, R.id.video_info_popup_file_name_text_view_id);
                    fileSizeText = alert.getWindow().findViewById(R.id.video_info_popup_file_size_text_view_id);
                    int anchorId = R.id.video_info_popup_reduce_rate_text_view_id;
                    TextView infoAnchor = (TextView) alert.getWindow().findViewById(anchorId);
                    int targetId = R.id.video_info_popup_resolution_text_view_id;
                    resolutionText = (TextView) AppUtils.findRelatedView(infoAnchor, View.GONE, alert, targetId);
                    int secondDurationView = R.id.video_info_popup_framerate_text_view_id;
                    TextView secondDuration = (TextView) alert.getWindow().findViewById(secondDurationView);
                    durationText = (TextView) AppUtils.findRelatedView(secondDuration, View.GONE, alert,
                            R.id.video_info_popup_duration_text_view_id);
                    bpsText = alert.getWindow().findViewById(R.id.video_info_popup_bps_text_view_id);
                    fileDateText = alert.getWindow().findViewById(R.id.video_info_popup_file_date_text_view_id);
                    filePathText = alert.getWindow().findViewById(R.id.video_info_popup_file_path_text_view_id);

                    mediaInfoHandler.sendEmptyMessageDelayed(-100, 100L);
                }
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mResultShareVideoBtn onClick");
                if (state == 101) {
                    Toast.makeText(getApplicationContext(), R.string.rotate_activity_doing_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (mOutputFilePath == null) {
                    Toast.makeText(getApplicationContext(),
                            R.string.transcode_activity_infile_null_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else if (!FileUtils.fileExists(mOutputFilePath)) {
                    Toast.makeText(getApplicationContext(), R.string.rotate_activity_rotate_first_toast_text,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The output goes out as an EXTRA_STREAM file URI through a chooser, with the
                    // same three checks as the play button.
                    Intent intent = AppUtils.createIntent(Intent.ACTION_SEND);
                    File outFile = new File(mOutputFilePath);
                    Uri uri = Uri.fromFile(outFile);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("video/*");
                    intent = Intent.createChooser(intent, getResources().getText(R.string.transcode_activity_result_share_btn_text));
                    startActivity(intent);
                }
            }
        });

        manageVoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mResultManageVoutBtn onClick");
                // Output management opens only when no transcode is running, and tells the next
                // screen it came from RotateActivity.
                if (state == 101) {
                    Toast.makeText(getApplicationContext(), R.string.rotate_activity_doing_toast_text,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(RotateActivity.this, ManageVoutActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.putExtra("from", "RotateActivity");
                    RotateActivity.this.startActivity(intent);
                }
            }
        });

        // Idle state is set last, after every listener is in place.
        state = 100;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the service binding and receiver registration made in onCreate; each is skipped
        // when its field is null.
        if (null != transcodeServiceConn) {
            unbindService(transcodeServiceConn);
        }

        if (null != finishBroadcastReceiver) {
            unregisterReceiver(finishBroadcastReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While a transcode runs, leaving the screen asks the service to go foreground with this
        // activity's class, so encoding can continue in the background.
        MobclickAgent.onPause( this );
        if ((state == 101) && (null != transcodeBinder)) {
            transcodeBinder.startServiceForeground(RotateActivity.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume( this );

        // Returning to the screen takes the service out of the foreground; this is called whether
        // or not a transcode is running.
        if (null != transcodeBinder) {
            transcodeBinder.stopServiceForeground();
        }
    }

    /**
     * Resolves the picked URI to a path, takes a preview frame and starts ffprobe. The probe
     * results arrive later through onNameResult. A null or empty path only shows a toast.
     */
    public final void loadVideoFromUri(Uri dataUri) {
        // The URI is resolved to a file path; a null or empty result only shows the open-failure
        // toast in the final else.
        videoPath = FileUtils.getPath( RotateActivity.this, dataUri );
        Log.d(TAG, "getDataString is " + dataUri.getPath().toString());
        AppUtils.appendAndLog(new StringBuilder().append("videoUrlPath is "), videoPath, TAG);
        if ((null != videoPath) && !videoPath.isEmpty()
                && (0 != videoPath.length())) {
            if ((null != videoPath) && !videoPath.isEmpty() && (videoPath.length() > 0)) {
                // Clears the field that probe code 33 fills, so a value from the previous video
                // does not remain.
                CalviTec.locale = "";
                mInputFilePath = videoPath;
                // The input path is also stored in CalviTec.deviceModel, the value onCreate reads.
                CalviTec.deviceModel = mInputFilePath;

                mIsNoVidPath = false;
                // 基于输入视频帧取搜索时长滤除黑屏
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                FileInputStream fis = null;
                try {
                    File mediaFile = new File(videoPath);
                    String canonicalPath = mediaFile.getCanonicalPath();
                    fis = new FileInputStream(canonicalPath);
                    // The retriever reads from the opened file descriptor, and falls back to the
                    // plain path only when no descriptor comes back.
                    if (null != fis.getFD()) {
                        retriever.setDataSource(fis.getFD());
                    } else {
                        retriever.setDataSource(videoPath);
                    }

                    Bitmap xBitmap = null;
                    int searchTimestampSec = 0;
                    int searchLimit = 30;
                    while (searchLimit > 0) {
                        // getFrameAtTime takes microseconds, so each whole second is multiplied by
                        // 1,000,000.
                        xBitmap = retriever.getFrameAtTime(searchTimestampSec * 1000 * 1000);
                        if ((null != xBitmap) && (!FileUtils.isBlankFrame(xBitmap))) {
                            break;
                        }
                        searchTimestampSec++;
                        searchLimit--;
                    }
                    if (null != xBitmap) {
                        Log.v(TAG, "searchTimestampSec is " + searchTimestampSec);
                        // 长边超过 720 时缩小预览图
                        int tempWidth = xBitmap.getWidth();
                        int tempHeight = xBitmap.getHeight();
                        // The longer edge is capped at 720 px. For a 1920x1080 frame the scale is
                        // 720 / 1920 = 0.375, which gives about 720x405.
                        int tempMax = (tempWidth < tempHeight) ? tempHeight : tempWidth;
                        int maxEdge = 720;
                        if (tempMax > maxEdge) {
                            float tempScale = maxEdge / (float) tempMax;
                            originalBitmap = FileUtils.scaleBitmap(xBitmap, tempScale);
                        } else {
                            // 复制bitmap为自定义格式
                            originalBitmap = xBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            xBitmap.recycle();
                        }
                        // tempBitmap is a separate mutable copy, so edits never change
                        // originalBitmap, the reference used in runFFmpegTranscode.
                        tempBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        videoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        videoImageView.setImageBitmap(tempBitmap);
                    } else {
                        Toast.makeText(this, R.string.main_activity_parse_failure_toast,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (IllegalArgumentException | IOException iae) {
                    iae.printStackTrace();
                    // An unreadable file marks the screen as having no video; the retriever and
                    // stream are released in finally either way.
                    mIsNoVidPath = true;
                    Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text,
                            Toast.LENGTH_LONG).show();
                } finally {
                    FileUtils.releaseRetriever(retriever, fis);
                }
                // In scoped storage mode ffprobe gets the content URI's descriptor rather than a
                // path. detachFd hands the raw int to this code, so the ParcelFileDescriptor
                // object will not close it.
                if ((Build.VERSION.SDK_INT > 29) && isScopedStorageMode) {
                    // 分区存储模式下通过文件描述符交给 ffprobe 读取
                    int headerVidFd = 0;
                    try {
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(dataUri, "r");
                        if (pfd != null) {
                            headerVidFd = pfd.detachFd();
                        }
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // 查询一次视频
                    ffmpegArgCount = 0;
                    ffmpegArgs[ffmpegArgCount++] = "ffprobe";
                    ffmpegArgs[ffmpegArgCount++] = "-threads";
                    ffmpegArgs[ffmpegArgCount++] = String.valueOf(threadCount);
                    ffmpegArgs[ffmpegArgCount++] = "-show_format";
                    ffmpegArgs[ffmpegArgCount++] = "-show_streams";
                    ffmpegArgs[ffmpegArgCount++] = "-i";

                    StringBuilder inBuilder = new StringBuilder();
                    ffmpegArgs[ffmpegArgCount++] = AppUtils.fdPath(headerVidFd,
                            inBuilder.append("file://").append("parcelFd").append(":"));
                    if (null != transcodeBinder) {
                        transcodeBinder.setMediaInfoCallback(this);
                        transcodeBinder.doFFmpegProbe(ffmpegArgs, ffmpegArgCount);
                    }
                } else {
                    // Outside scoped mode the resolved file path goes to ffprobe directly.
                    String path = videoPath;
                    // 调用 ffprobe 读取视频信息
                    ffmpegArgCount = 0;
                    ffmpegArgs[ffmpegArgCount++] = "ffprobe";
                    ffmpegArgs[ffmpegArgCount++] = "-threads";
                    ffmpegArgs[ffmpegArgCount++] = String.valueOf(threadCount);
                    ffmpegArgs[ffmpegArgCount++] = "-show_format";
                    ffmpegArgs[ffmpegArgCount++] = "-show_streams";
                    ffmpegArgs[ffmpegArgCount++] = "-i";
                    ffmpegArgs[ffmpegArgCount++] = path;
                    if (null != transcodeBinder) {
                        transcodeBinder.setMediaInfoCallback(this);
                        transcodeBinder.doFFmpegProbe(ffmpegArgs, ffmpegArgCount);
                    }
                }
            }
        } else {
            Toast.makeText( this, R.string.main_activity_open_video_failure_toast_text,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both buttons close the dialog; confirm also asks the service to stop ffmpeg and sets
     * cancelled, but only when the binder is connected.
     */
    public final void showInterruptDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.show();
        TextView titleText = dialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView messageText = dialog.findViewById(R.id.custom_dialog_message_text_view_id);
        Button buttonCancel = dialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button buttonConfirm = dialog.findViewById(R.id.custom_dialog_confirm_button_id);
        titleText.setText(getString(R.string.activity_dialog_alert_title));
        messageText.setText(getString(R.string.rotate_activity_dialog_interrupt_transcode));
        buttonCancel.setText(getString(R.string.activity_dialog_cancel));
        buttonConfirm.setText(getString(R.string.activity_dialog_confirm));

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mDialogButtonCancel onClick");
                dialog.dismiss();
            }
        });

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "mDialogButtonConfirm onClick");
                if (transcodeBinder != null) {
                    transcodeBinder.exitFFmpegTranscode();
                    cancelled = true;
                }
                dialog.dismiss();
            }
        });
    }

    public static void showResolutionPopup(final RotateActivity activity) {
        // The popup opens only when checkTranscodeReady passes and the preview differs from the
        // original; an unchanged preview only shows the no-rotation toast.
        if (activity.checkTranscodeReady()) {
            if (FileUtils.isSameBitmap(activity.tempBitmap, activity.originalBitmap)) {
                Toast.makeText(activity.getApplicationContext(), R.string.rotate_activity_no_rotate_toast_text,
                        Toast.LENGTH_LONG).show();
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                View view = layoutInflater.inflate(R.layout.resolution_popup_window_layout, null);
                final PopupWindow popupWindow = new PopupWindow(view,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setContentView(view);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // Each preset row is made visible only when it is strictly smaller than the
                // source's short side. A 1920x1080 source shows 240 through 960, and 1080 stays
                // hidden because 1080 is not above 1080.
                int originalSide = (CalviTec.width > CalviTec.height) ?
                        CalviTec.height : CalviTec.width;

                TextView text240 = view.findViewById(R.id.resolution_popup_window_240p_text_view_id);
                ImageView imageBlank240 = view.findViewById(R.id.resolution_popup_window_blank_image240_view_id);
                if (originalSide > 240) {
                    text240.setVisibility(View.VISIBLE);
                    imageBlank240.setVisibility(View.VISIBLE);
                }
                TextView text360 = view.findViewById(R.id.resolution_popup_window_360p_text_view_id);
                ImageView imageBlank360 = view.findViewById(R.id.resolution_popup_window_blank_image360_view_id);
                if (originalSide > 360) {
                    text360.setVisibility(View.VISIBLE);
                    imageBlank360.setVisibility(View.VISIBLE);
                }
                TextView text480 = view.findViewById(R.id.resolution_popup_window_480p_text_view_id);
                ImageView imageBlank480 = view.findViewById(R.id.resolution_popup_window_blank_image480_view_id);
                if (originalSide > 480) {
                    text480.setVisibility(View.VISIBLE);
                    imageBlank480.setVisibility(View.VISIBLE);
                }
                TextView text576 = view.findViewById(R.id.resolution_popup_576p_text_view_id);
                ImageView imageBlank576 = view.findViewById(R.id.resolution_popup_window_blank_image576_view_id);
                if (originalSide > 576) {
                    text576.setVisibility(View.VISIBLE);
                    imageBlank576.setVisibility(View.VISIBLE);
                }
                TextView text720 = view.findViewById(R.id.resolution_popup_window_720p_text_view_id);
                ImageView imageBlank720 = view.findViewById(R.id.resolution_popup_window_blank_image720_view_id);
                if (originalSide > 720) {
                    text720.setVisibility(View.VISIBLE);
                    imageBlank720.setVisibility(View.VISIBLE);
                }
                TextView text960 = view.findViewById(R.id.resolution_popup_window_960p_text_view_id);
                ImageView imageBlank960 = view.findViewById(R.id.resolution_popup_window_blank_image960_view_id);
                if (originalSide > 960) {
                    text960.setVisibility(View.VISIBLE);
                    imageBlank960.setVisibility(View.VISIBLE);
                }
                TextView text1080 = view.findViewById(R.id.resolution_popup_window_1080p_text_view_id);
                ImageView imageBlank1080 = view.findViewById(R.id.resolution_popup_window_blank_image1080_view_id);
                if (originalSide > 1080) {
                    text1080.setVisibility(View.VISIBLE);
                    imageBlank1080.setVisibility(View.VISIBLE);
                }

                // The original-size row always shows, labelled with the WxH text that probe code
                // 22 stored.
                TextView textOriginal = view.findViewById(R.id.resolution_popup_window_original_text_view_id);
                textOriginal.setText(activity.getString(R.string.rotate_activity_original_res_text) +
                        "(" + CalviTec.sourcePath + ")");

                // Each row gets a listener holding the activity and popup; the preset rows differ
                // only in the listener class they use.
                text240.setOnClickListener(new RotatePreset240Listener(activity, popupWindow));
                text360.setOnClickListener(new RotatePreset360Listener(activity, popupWindow));
                text480.setOnClickListener(new RotateTo480ClickListener(activity, popupWindow));
                text576.setOnClickListener(new RotateTo576ClickListener(activity, popupWindow));
                text720.setOnClickListener(new RotateTo720ClickListener(activity, popupWindow));
                text960.setOnClickListener(new RotateSize960ClickListener(activity, popupWindow));
                text1080.setOnClickListener(new RotateSize1080ClickListener(activity, popupWindow));
                textOriginal.setOnClickListener(new RotatePopupConfirmListener(activity, popupWindow));

                // Anchored to the transcode button's window at the bottom right, 2 px in from the
                // edge and 55 dp up converted to pixels.
                popupWindow.showAtLocation(
                        activity.doTranscodeBtn,
                        Gravity.BOTTOM | Gravity.RIGHT, 2, FileUtils.dpToPx(55.0F));
            }
        }
    }

    private void getVidInfoDuration() {
        // Without an output path, duration, bitrate and the display size keep their earlier
        // values.
        if (null == mOutputFilePath) {
            Log.v(TAG, "getVidInfoDuration : mOutfilePath is null");
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream fis = null;
        try {
            File mediaFile = new File(mOutputFilePath);
            String canonicalPath = mediaFile.getCanonicalPath();
            fis = new FileInputStream(canonicalPath);
            if (null != fis.getFD()) {
                retriever.setDataSource(fis.getFD());
            } else {
                retriever.setDataSource(mOutputFilePath);
            }
        } catch (IOException fnfe) {
            duration = "";
            displayWidth = CalviTec.timeoutSeconds;
            displayHeight = CalviTec.retryLimit;
            FileUtils.releaseRetriever(retriever, fis);
            return;
        }
        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        FileUtils.releaseRetriever(retriever, fis);

        AppUtils.appendAndLogValue(AppUtils.concatBuilder("getVidInfoDuration 1 :", width, ",", height, ", bps "),
                bitrate, TAG);
        // The measured size is used only when both width and height are present; otherwise the
        // requested size is shown.
        if ((null != width) && (null != height)) {
            displayWidth = Integer.parseInt(width);
            displayHeight = Integer.parseInt(height);
        } else {
            displayWidth = CalviTec.timeoutSeconds;
            displayHeight = CalviTec.retryLimit;
        }
    }

    /**
     * Builds <root>/cn.calvitec/rotatevout/<base name>. If CalviTec.appLabel exists, "_" and text
     * from it taken by AppUtils.appendSubstring with 0 and 6 follow; otherwise "_MIO" does. The
     * extension for CalviTec.viewCount comes last. mOutputFileName is left without an extension, and
     * mOutputFileType holds the input's type.
     */
    public final String buildOutputPath(String inVidPath) {
        String outBuilderPath;

        File outPathDir;
        // 分区存储模式下输出到应用专属目录
        if ((Build.VERSION.SDK_INT > 29) && isScopedStorageMode) {
            outPathDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        } else {
            outPathDir = Environment.getExternalStorageDirectory();
        }

        // The rotatevout directory is created on first use, so the returned path always points
        // into an existing or just-created folder.
        File vRotateOutPathDir = new File(outPathDir, "cn.calvitec/rotatevout/");
        if (!vRotateOutPathDir.exists()) {
            vRotateOutPathDir.mkdirs();
        }
        outBuilderPath = vRotateOutPathDir.toString() + '/';
        String vidFileName = FileUtils.getFileBaseName(inVidPath);

        outBuilderPath += vidFileName;
        // A non-empty appLabel, set by probe code 14, adds a suffix derived from the file size;
        // without it "_MIO" is used, so two videos with the same base name can share an output
        // name.
        if ((null != CalviTec.appLabel) && (CalviTec.appLabel.length() > 0)) {
            StringBuilder builder = AppUtils.newBuilder(outBuilderPath, "_");
            outBuilderPath = AppUtils.appendSubstring(CalviTec.appLabel, 0, 6, builder);
        } else {
            // 为空追加默认的MIO
            outBuilderPath = AppUtils.addSuffix(outBuilderPath, "_MIO");
        }

        final String inType = FileUtils.getFileType(inVidPath);
        AppUtils.appendAndLogNumber(AppUtils.concatBuilder("type is ", inType, ",outfileName is ",
                outBuilderPath, ",selectedOutFormat is "), CalviTec.viewCount, TAG);
        // mOutputFileName is saved before the extension is added.
        mOutputFileName = outBuilderPath;
        mOutputFileType = inType;
        return addFormatExtension(outBuilderPath);
    }

    public final String addFormatExtension(String outFilePath) {
        String outPath;
        // CalviTec.viewCount picks the container extension: 102 flv, 103 ts, 104 3gp, 105 mkv, 107
        // webm, and 101 or any other value mp4.
        switch (CalviTec.viewCount) {
            case 102:
                outPath = AppUtils.addSuffix(outFilePath, ".flv");
                break;
            case 105:
                outPath = AppUtils.addSuffix(outFilePath, ".mkv");
                break;
            case 103:
                outPath = AppUtils.addSuffix(outFilePath, ".ts");
                break;
            case 104:
                outPath = AppUtils.addSuffix(outFilePath, ".3gp");
                break;
            case 107:
                outPath = AppUtils.addSuffix(outFilePath, ".webm");
                break;
            case 101:
            default:
                outPath = AppUtils.addSuffix(outFilePath, ".mp4");
                break;
        }
        return outPath;
    }

    public final boolean checkTranscodeReady() {
        // The order of checks decides the toast: a running transcode first, then no input, then a
        // probe result that is not positive.
        if (state == 101) {
            Toast.makeText(getApplicationContext(), R.string.rotate_activity_doing_toast_text,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (mIsNoVidPath) {
            Toast.makeText(getApplicationContext(),
                    R.string.transcode_activity_infile_null_toast_text,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (parseResult <= 0) {
            Toast.makeText(getApplicationContext(), R.string.main_activity_parse_failure_toast,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    public class TranscodeServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The IBinder from the Transcode service is cast to the interface every service call
            // goes through.
            transcodeBinder = (TranscodeBinderInterface) binder;
            Log.v(TAG, "onServiceConnected , mTranscodeBinder is " + transcodeBinder);
            // A URI left in externalVideoUri is loaded once the binder exists, so its probe can
            // run, and then cleared so it loads only once.
            if (null != externalVideoUri) {
                // 服务连接后处理挂起的视频
                loadVideoFromUri(externalVideoUri);
                externalVideoUri = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
        }
    }

    /**
     * Builds and starts the ffmpeg command for the current preview state. Progress comes back
     * through onIndex.
     */
    public final void runFFmpegTranscode(String fileIn, String fileOut) {
        AppUtils.logConcat("fileIn is ", fileIn, ", fileOut is ", fileOut, TAG);
        // 滤镜字符串是否已有内容
        boolean VERTICAL_VIDEO = false;
        /**
         * 程序化调用ffmpeg旋转视频 ffmpeg -i input.mp4 -vf "transpose=1" -c:v libx264 -crf 23 -c:a aac
         * output.mp4
         */
        String transposeFilters = "";
        // Fixed head of the command: ffmpeg -y (overwrite output without asking) -threads N -i
        // input.
        ffmpegArgCount = 0;
        ffmpegArgs[ffmpegArgCount++] = "ffmpeg";
        ffmpegArgs[ffmpegArgCount++] = "-y";
        ffmpegArgs[ffmpegArgCount++] = "-threads";
        ffmpegArgs[ffmpegArgCount++] = String.valueOf(threadCount);
        ffmpegArgs[ffmpegArgCount++] = "-i";
        ffmpegArgs[ffmpegArgCount++] = fileIn;
        // 测试模式只转码前 5 秒
        if (testMode) {
            ffmpegArgs[ffmpegArgCount++] = "-t";
            // 测试 5 秒
            String t = "5";
            ffmpegArgs[ffmpegArgCount++] = t;
            testMode = false;
            Toast.makeText(this, R.string.rotate_activity_test_transcode_toast_text,
                    Toast.LENGTH_LONG).show();
        }
        // Raises the muxer's packet queue to 1024.
        ffmpegArgs[ffmpegArgCount++] = "-max_muxing_queue_size";
        ffmpegArgs[ffmpegArgCount++] = "1024";
        // 比较预览图与原图，推算旋转与翻转滤镜
        if ((originalBitmap != null) && (tempBitmap != null)) {
            Bitmap baseBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (null == baseBitmap) {
                Log.v(TAG, "originalBitmap is null");
            } else {
                if ((tempBitmap.getWidth() == baseBitmap.getHeight()) &&
                        ((tempBitmap.getHeight() == baseBitmap.getWidth()))) {
                    baseBitmap = FileUtils.rotateBitmap(baseBitmap, 90f);
                    VERTICAL_VIDEO = true;
                    transposeFilters = "transpose=1";
                }
                if (!FileUtils.isSameBitmap(tempBitmap, baseBitmap)) {
                    Matrix hMatrix = new Matrix();
                    hMatrix.postScale(-1.0F, 1.0F);
                    Bitmap hBitmap = Bitmap.createBitmap(baseBitmap, 0, 0,
                            baseBitmap.getWidth(), baseBitmap.getHeight(), hMatrix, false);
                    if (FileUtils.isSameBitmap(tempBitmap, hBitmap)) {
                        transposeFilters += (VERTICAL_VIDEO) ? ",hflip" : "hflip";
                        VERTICAL_VIDEO = true;
                    } else {
                        Matrix vMatrix = new Matrix();
                        vMatrix.postScale(1.0F, -1.0F);
                        Bitmap vBitmap = Bitmap.createBitmap(baseBitmap, 0, 0,
                                baseBitmap.getWidth(), baseBitmap.getHeight(), vMatrix, false);
                        if (FileUtils.isSameBitmap(tempBitmap, vBitmap)) {
                            transposeFilters += (VERTICAL_VIDEO) ? ",vflip" : "vflip";
                        } else {
                            transposeFilters += (VERTICAL_VIDEO) ? ",hflip,vflip" : "hflip,vflip";
                        }
                        vBitmap.recycle();
                        VERTICAL_VIDEO = true;
                    }
                    hBitmap.recycle();
                }
                // Only the working copy is recycled; originalBitmap and tempBitmap stay as they
                // are.
                baseBitmap.recycle();
                // 非原始分辨率,增加ffmpeg缩放参数
                if (!scaleEnabled) {
                    // scaleEnabled true keeps the source size. Otherwise the scale filter takes
                    // CalviTec.timeoutSeconds as width and CalviTec.retryLimit as height, both set
                    // by updateOutVidSize. For example, a 1920x1080 source turned upright at 720
                    // gives scale=720:1280. The comma is needed only when a rotate or flip filter
                    // already precedes it.
                    if (VERTICAL_VIDEO) {
                        transposeFilters += ",scale=" + CalviTec.timeoutSeconds + ":" + CalviTec.retryLimit;
                    } else {
                        transposeFilters += "scale=" + CalviTec.timeoutSeconds + ":" + CalviTec.retryLimit;
                    }
                }
                // -vf is added only when both bitmaps exist; with either one null the video is
                // re-encoded without any filter.
                ffmpegArgs[ffmpegArgCount++] = "-vf";
                ffmpegArgs[ffmpegArgCount++] = transposeFilters;
            }
        } else {
            Log.v(TAG, "mBackupBitmap or mTempBitmap is null");
        }
        // 视频与音频编码参数
        ffmpegArgs[ffmpegArgCount++] = "-c:v";
        ffmpegArgs[ffmpegArgCount++] = "libx264";
        ffmpegArgs[ffmpegArgCount++] = "-preset";
        ffmpegArgs[ffmpegArgCount++] = "medium";
        ffmpegArgs[ffmpegArgCount++] = "-crf";
        ffmpegArgs[ffmpegArgCount++] = "23";
        ffmpegArgs[ffmpegArgCount++] = "-c:a";
        ffmpegArgs[ffmpegArgCount++] = "aac";
        // 输出文件
        ffmpegArgs[ffmpegArgCount++] = fileOut;
        // Logs the whole 256-slot buffer, so slots past ffmpegArgCount appear as null or as
        // leftovers from an earlier command.
        AppUtils.appendAndLog(AppUtils.builderOf("doTranscode : command line : "), Arrays.toString(ffmpegArgs), TAG);
        if (null != transcodeBinder) {
            // The progress callback is registered before the run starts so every percentage
            // reaches onIndex; without a binder nothing is started.
            transcodeBinder.setProgressCallback(this);
            transcodeBinder.doFFmpegTranscode(ffmpegArgs, ffmpegArgCount);
        }
    }
}
