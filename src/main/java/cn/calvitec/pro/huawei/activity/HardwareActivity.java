/*
 * Runs one video conversion screen. The user picks a video, the bound Transcode service probes it,
 * and the results fill the labels and preselect an output resolution and bitrate. Probe results
 * come in through onNameResult and are posted to commandHandler. Progress and failure codes come
 * in through onIndex and are posted to progressHandler, so every view update runs on the thread
 * that built the activity. When the input audio is not AAC, startTranscode first runs an ffmpeg
 * pass that writes an AAC file, and progressHandler starts startGpuTranscode once that pass
 * reports 100. Many values go through static CalviTec fields, so the probe must finish before the
 * output size, path and transcode read them.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.callback.IndexCallback;
import app.ui.callback.NameResultCallback;
import app.dialogs.CustomDialog;
import app.dialogs.MediaScanHelper;
import app.transcode.TranscodeListener;
import app.transcode.TranscodeTask;
import app.transcode.Transcoder;
import app.ui.listener.HardwareCancelListener;
import app.ui.listener.HardwareConfirmListener;
import app.ui.listener.RightPopupMenu;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

import com.umeng.analytics.MobclickAgent;

import app.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * Both callback interfaces end up on the two handlers: onNameResult feeds commandHandler with
 * probe values and onIndex feeds progressHandler with percentages and status codes.
 */
public class HardwareActivity
        extends
            Activity
        implements
            IndexCallback,
            NameResultCallback
{
    public Button mChooseVidBtn,   mDoTranscodeBtn;
    public Button mResultPlayVideoBtn,   mResultVideoInfoBtn, mResultShareVideoBtn;
    public Button mResultManageVoutBtn;

    public RadioGroup    mRadioGroup;
    /**
     * The six buttons map, in onCheckedChanged, to target short sides of 360, 480, 576, 720, 960
     * and 1080. Only the first four are ever preselected by probe code 22.
     */
    public RadioButton   mRadioButton360P, mRadioButton480P, mRadioButton576P;
    public RadioButton   mRadioButton720P, mRadioButton960P, mRadioButton1080P;

    /**
     * The slider is a percentage of sourceBitrate. Probe code 15 resets it to 100, and user moves
     * rescale outputBitrate.
     */
    public SeekBar       mBitrateSeekBar;
    public TextView      mBitrateSeekBarText;

    public TextView      mUserNoteText;

    public TextView      infoFileNameView;
    public TextView      infoFileSizeView,                   infoReduceRateView;
    public TextView      infoResolutionView,                 infoFrameRateView;
    public TextView      infoDurationView,                   infoBpsView;
    public TextView      infoDateView,                       infoPathView;

    /**
     * Set from the "isSupportAndroidR" preference in onCreate. Only when it is true and the SDK is
     * above 29 does the code use app-specific movie storage and hand ffprobe a parcel file
     * descriptor instead of a path.
     */
    public boolean       supportAndroidR = false;
    /**
     * Clamped to at least 1 so the "-threads" argument of the probe and the audio pass always gets
     * a positive count.
     */
    public static  final int     CPU_COUNT = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**
     * Created and bound in onCreate and unbound in onDestroy. transcodeBinder stays null until
     * onServiceConnected runs, and each use of it checks for null, so a probe or audio pass asked
     * for before binding does not start.
     */
    public TranscodeConnection connection;
    public Closeable pendingResource;
    public TranscodeBinderInterface transcodeBinder;

    public static class TranscodeCallback implements TranscodeListener
    {
        public HardwareActivity activity;

        public TranscodeCallback(HardwareActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Binding is asynchronous, so the binder only becomes usable once this callback has run after
     * bindService in onCreate.
     */
    public class TranscodeConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast throws ClassCastException if the service hands back a binder of another
            // type.
            transcodeBinder = (TranscodeBinderInterface) service;
            Log.v("HardwareActivity","onServiceConnected , mTranscodeBinder is "+transcodeBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    }

    /**
     * videoPath is the path resolved from the picker result. inputPath is what the transcode
     * reads; onCreate also loads it from CalviTec.deviceModel.
     */
    public String    videoPath = null,   inputPath;
    public EditText  mOutputPathEdit;
    public String    outputName,         outputFormat;
    public String    outputPath;
    public String    widthString, bitrateString, durationString;
    /**
     * width and height describe the source and come from probe codes 21 and 22. videoWidth and
     * videoHeight describe the output file and are filled by getVidInfoDuration. ffDuration comes
     * from code 12 and must be positive before a transcode starts.
     */
    public int width, height, videoWidth, videoHeight, ffDuration;
    /**
     * The probe and the audio pass both reuse this 256-slot array. commandCount, passed with it,
     * says how many leading entries make up the current command, and slots beyond it may still
     * hold arguments from an earlier command.
     */
    public String[]  commandArgs = new String[256];
    public int   commandCount;
    /**
     * sourceBitrate comes from probe code 16 and baseBitrate from code 36. outputBitrate starts
     * equal to sourceBitrate and follows the slider; startGpuTranscode subtracts baseBitrate from
     * it.
     */
    public long  sourceBitrate,  baseBitrate = 0,    outputBitrate;

    /**
     * Registered in onCreate for the finish action and unregistered in onDestroy. Any matching
     * broadcast closes the screen whatever the transcode state.
     */
    public BroadcastReceiver finishRec = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("HardwareActivity", "onReceive: " + intent);
            finish();
        }
    };

    /**
     * True when onCreate finds no stored input path and cleared once a file is picked. The
     * transcode button refuses to start while it is true.
     */
    public boolean   noInputFile = false;

    /**
     * aacPath is the stage-one AAC output, deleted after the final pass succeeds or any failure.
     * transcodeStage is 0 for a single pass, 1 during the audio pass and 2 during the video pass
     * after it; the interrupt dialog sets it to 100.
     */
    public String    aacPath;
    public boolean   needsAacStep;
    public int       transcodeStage;

    public TextView progressTextView, mFormatTextView, mFileSizeTextView, mDurationTextView;
    public TextView mFileBitrateTextView, mResolutionTextView, mBitrateTextView, mOutFileSizeTextView;

    public ProgressBar mProgressBar;

    // 100 idle, 101 transcoding, 102 finished
    public int   transcodeState;

    public CalviTec calviTec;

    public TextView mStatusTextView;
    public ImageView mBackImageView, mMoreImageView;

    // -100 fills the info dialog, -200 reports a failure, other values are progress percentages
    public Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == -100) {
                // Every label is read from the info* fields that showInfoDialog assigned just
                // before posting -100, so this branch only works after that dialog is shown.
                String fileName = getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(outputPath);
                infoFileNameView.setText(fileName);

                // Size, ratio and date are written only when the output file exists; otherwise
                // those labels keep their layout text.
                File outFile = new File(outputPath);
                if (outFile.exists()) {
                    String size = FileUtils.formatSize(outFile.length());
                    String fileSize = getString(R.string.main_activity_filesize_text) + size;
                    infoFileSizeView.setText(fileSize);

                    // CalviTec.lastCheckTime holds the input size stored by probe code 14, so this
                    // is input bytes over output bytes. For example, 100 MB in and 25 MB out
                    // prints 4.00.
                    double rate = (double) CalviTec.lastCheckTime / outFile.length();
                    String reduceRate = getString(R.string.video_info_popup_reduce_rate_text) + String.format("%.2f", rate);
                    infoReduceRateView.setText(reduceRate);

                    long time = outFile.lastModified();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String d = formatter.format(new Date(time));
                    String modifyDate = getString(R.string.video_info_popup_file_date_text) + d;
                    infoDateView.setText(modifyDate);
                }
                String path = getString(R.string.video_info_popup_file_path_text) + outputPath;
                infoPathView.setText(path);

                // Must run before the lines below, because it refreshes durationString,
                // videoWidth, videoHeight and bitrateString from the output file.
                getVidInfoDuration(outputPath);

                String durationText;
                if (durationString != null && durationString.length() > 0) {
                    // The retriever reports milliseconds. For example, "3725000" gives 3725
                    // seconds, then 1 hour, 2 minutes and 5 seconds, printed as 01:02:05.
                    int totalSeconds = Integer.parseInt(durationString) / 1000;
                    int days = totalSeconds / 86400;
                    int rest = totalSeconds % 86400;
                    long hours = rest / 3600;
                    rest = rest % 3600;
                    long minutes = rest / 60;
                    int seconds = rest % 60;
                    durationText = String.format("%02d", hours) + ":"
                            + String.format("%02d", minutes) + ":"
                            + String.format("%02d", seconds);
                } else {
                    durationText = "00:00:00";
                }
                // durationString is overwritten with the label text, which is harmless because
                // getVidInfoDuration sets it again before the next parse.
                durationString = getString(R.string.video_info_popup_duration_text) + durationText;
                infoDurationView.setText(durationString);

                String info = new StringBuilder()
                        .append(getString(R.string.video_info_popup_resolution_text))
                        .append(videoWidth).append("x")
                        .append(videoHeight)
                        .toString();
                infoResolutionView.setText(info);
                // The frame rate comes from CalviTec.targetPath, stored by probe code 24 for the
                // input, not read from the output file.
                info = getString(R.string.video_info_popup_framerate_text) + CalviTec.targetPath;

                infoFrameRateView.setText(info);
                // "%,d" groups digits in the default locale. For example, 1500000 prints as
                // 1,500,000 where the separator is a comma.
                String bpsInfo = bitrateString != null ? String.format("%,d", Integer.parseInt(bitrateString)) : "";
                info = getString(R.string.video_info_popup_bps_text) + bpsInfo + " bps";
                infoBpsView.setText(info);
                return false;
            } else if (msg.what == -200) {
                // Marking the state 102 lets the buttons that refuse during a transcode work
                // again. The partial output and any stage-one AAC file are then removed.
                mStatusTextView.setText(R.string.transcode_activity_transcode_failure_text);
                transcodeState = 102;

                FileUtils.cleanupOutput(HardwareActivity.this, outputPath);

                if (needsAacStep)
                {
                    FileUtils.deleteFile(aacPath);
                    needsAacStep = false;
                }
            } else {
                // The text shows the raw percentage of the current pass, while the bar below shows
                // the combined progress of both passes.
                String strTemp = String.valueOf(msg.what)+"%";
                progressTextView.setText(strTemp);

                if (msg.what < 100)
                {
                    // with a separate audio step, audio takes the first 10% and video the remaining 90%
                    if (needsAacStep && (transcodeStage == 1))
                    {
                        // The audio pass maps 0-99 onto 0-9 of the bar. For example, 50 gives 5.
                        strTemp = String.valueOf(msg.what * 10 / 100);
                        if ((Integer.parseInt(strTemp))<100) {
                            mProgressBar.setProgress(Integer.parseInt(strTemp));
                        }else{
                            mProgressBar.setProgress(100);
                        }
                    }
                    else if (needsAacStep && (transcodeStage == 2))
                    {
                        // The video pass maps onto 10-99. For example, 50 gives 45 + 10 = 55, and
                        // 99 gives 89 + 10 = 99.
                        strTemp = String.valueOf(msg.what * 90 / 100 + 10);
                        if ((Integer.parseInt(strTemp))<100) {
                            mProgressBar.setProgress(Integer.parseInt(strTemp));
                        }else{
                            mProgressBar.setProgress(100);
                        }
                    }
                    else
                    {
                        mProgressBar.setProgress(msg.what);
                    }
                }
                else if (msg.what >= 100)
                {
                    // When the audio pass reports 100, the video pass starts with the same input
                    // and output paths. Leaving stage 1 here keeps a second 100 from starting it
                    // again.
                    if (needsAacStep && (transcodeStage == 1))
                    {
                        mProgressBar.setProgress(10);
                        transcodeStage = 2;
                        startGpuTranscode(inputPath,  outputPath);
                    }
                    else
                    {
                        // The final 100 of a single pass or of stage 2 ends up here, and so does
                        // any 100 that arrives while transcodeStage is 100 after an interrupt.
                        if (needsAacStep)
                        {
                            FileUtils.deleteFile(aacPath);
                            needsAacStep= false;
                        }
                        mProgressBar.setProgress(100);
                        transcodeState = 102;
                        mStatusTextView.setText(R.string.transcode_activity_done_transcoding_text);

                        // This uses the same condition that chose external storage over the app's
                        // movie directory in probe code 14, so only files written to the legacy
                        // location are scanned.
                        if (Build.VERSION.SDK_INT <= 29 || !supportAndroidR)
                        {
                            File scanFile = new File(outputPath);
                            if (scanFile.exists())
                            {
                                MediaScanHelper scanHelper = new MediaScanHelper(HardwareActivity.this);
                                scanHelper.target = scanFile;
                                scanHelper.mimeType = "video/*";
                                scanHelper.scanner.connect();
                            }
                        }

                        // Both preferences default to true. Clearing the keep-screen-on flag
                        // undoes the flag that onCreate added.
                        SharedPreferences  mIOPreference =  getSharedPreferences("CalviTecPreference", MODE_PRIVATE);
                        boolean isVibrator  = mIOPreference.getBoolean("isVibrator", true);
                        boolean isKeepOn    = mIOPreference.getBoolean("isKeepScreenOn", true);
                        if (isVibrator)
                        {
                            ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000L);
                        }
                        if (!isKeepOn)
                        {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
            }

            return false;
        }
    });

    // results of the media probe, keyed by message code
    public Handler commandHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            String msgValueString;

            // onNameResult always puts the string under "value", but the string itself may be null
            // or empty, so each case checks it before use.
            msgValueString = msg.getData().getString("value");

            switch (msg.what)
            {
                case 0:
                {
                    // Clearing the audio codec from an earlier input means startTranscode plans no
                    // AAC pass unless code 30 later stores a new codec.
                    CalviTec.cachePath = null;
                }
                break;

                // container format of the input
                case 11:
                {
                    // The format is worked out from videoPath by FileUtils, not from the message
                    // value, which this case ignores.
                    String format = FileUtils.getFormat(videoPath);
                    if (mFormatTextView != null && format != null && format.length() > 0) {
                        String formatLabel = getString(R.string.main_activity_fileformat_text) + format;
                        mFormatTextView.setText(formatLabel);
                        CalviTec.appChannel = format;
                    }
                }
                break;

                case 12:
                {
                    // The value must be numeric text. Null or anything else throws
                    // NumberFormatException out of the handler.
                    ffDuration = Integer.parseInt(msgValueString);
                }
                break;

                case 13:
                {
                    if (null != mDurationTextView && null != msgValueString && msgValueString.length() > 0)
                    {
                        msgValueString = getString(R.string.main_activity_duration_text)+msgValueString;
                        mDurationTextView.setText(msgValueString);
                    }
                }
                break;

                // input file size; also derives the output file name
                case 14:
                {
                    // Everything in this case, including outputPath, depends on the size label
                    // existing and the value being non-empty. Otherwise outputPath keeps its
                    // earlier value, or null before the first probe.
                    long sizeLong = 0;
                    if (null != mFileSizeTextView && null != msgValueString && msgValueString.length() > 0)
                    {
                        sizeLong = Long.parseLong(msgValueString);
                        CalviTec.lastCheckTime = sizeLong;

                        String fileNameLabel = getString(R.string.main_activity_filesize_text)+FileUtils.formatSize(sizeLong);
                        mFileSizeTextView.setText(fileNameLabel);

                        msgValueString = getString(R.string.hardware_activity_bitrate_outfilesize_text)+FileUtils.formatSize(sizeLong);
                        mOutFileSizeTextView.setText(msgValueString);

                        // The checksum covers the localized label text, not the file. At most its
                        // first six decimal digits become the name suffix. For example, base name
                        // "clip" and a checksum of 3632233996 give "clip_363223".
                        CRC32 crc32 = new CRC32();
                        crc32.update(fileNameLabel.getBytes());
                        CalviTec.appLabel = String.valueOf(crc32.getValue());

                        String fileIn = inputPath;
                        File eDir;
                        // The storage root is used on SDK 29 and below or without the preference;
                        // otherwise app-specific movie storage is used. The vout folder is created
                        // when missing.
                        if(Build.VERSION.SDK_INT<=29 || !supportAndroidR)
                        {
                            eDir = Environment.getExternalStorageDirectory();
                        }
                        else
                        eDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);

                        File voutseDir = new File(eDir,"cn.calvitec/vout/");
                        if(!voutseDir.exists())
                            voutseDir.mkdirs();
                        String  fileIn_r= FileUtils.getBaseName(fileIn);
                        String outfileName  = voutseDir.getAbsolutePath()+"/"+fileIn_r;
                        if(CalviTec.appLabel != null && CalviTec.appLabel.length() > 0){
                            outfileName+="_"+CalviTec.appLabel.substring(0, Math.min(6, CalviTec.appLabel.length()));
                        }else outfileName+="_MIO";
                        String  type    = FileUtils.getFormat(fileIn);

                        Log.d("HardwareActivity", "type is "+type+",outfileName is "+outfileName+",selectedOutFormat is "+ CalviTec.viewCount);

                        outputName       = outfileName;
                        outputFormat     = type;
                        // The extension comes from CalviTec.viewCount, not from the input type
                        // stored in outputFormat.
                        outputPath       = buildOutputPath(outputName);

                        // Only the display strips the directory prefix; outputPath keeps the full
                        // path. The app directory is tested first so that, when it lies under the
                        // storage root, the longer prefix is the one removed.
                        String appSDPath = Environment.getExternalStorageDirectory().toString();
                        String appExtDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                        String showedOut = outputPath;
                        if (outputPath.contains(appExtDir)){
                            showedOut  = outputPath.replace(appExtDir,"");
                        }else if(outputPath.contains(appSDPath)){
                            showedOut  = outputPath.replace(appSDPath,"");
                        }
                        mOutputPathEdit.setText(showedOut);

                        if(mStatusTextView != null)
                            mStatusTextView.setText(getString(R.string.hardware_activity_set_sizerate_note_text));
                    }
                }
                break;

                case 15:
                {
                    if (null != mFileBitrateTextView && null != msgValueString && msgValueString.length() > 0)
                    {
                        // Resetting the slider to 100% matches outputBitrate, which equals
                        // sourceBitrate once code 16 has run.
                        String fileBitrate = getString(R.string.main_activity_file_bitrate_text)+msgValueString+" bps";
                        mFileBitrateTextView.setText(fileBitrate);

                        String text = getString(R.string.hardware_activity_bitrate_text_view)+msgValueString+" bps";
                        mBitrateTextView.setText(text);
                        mBitrateSeekBar.setProgress(100);
                        mBitrateSeekBarText.setText("100%");
                    }
                }
                break;

                // bitrate of the input, falls back to the metadata retriever
                case 16:
                {
                    // When the probe sends no bitrate, the metadata retriever is tried. If that
                    // also yields nothing, sourceBitrate stays 0, outputBitrate is 0 and the
                    // transcode button refuses it as below 65536.
                    if (msgValueString != null && msgValueString.length() > 0) {
                        sourceBitrate = Long.valueOf(msgValueString);
                    } else {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(videoPath);
                        } catch (IllegalArgumentException e) {
                            Log.d("HardwareActivity", "handleMessage : 16 , mmr IllegalArgumentException" + e);
                        }
                        String bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                        FileUtils.releaseRetriever(mmr, null);
                        sourceBitrate = bitrate != null ? Long.valueOf(bitrate) : 0;
                    }
                    outputBitrate = sourceBitrate;
                }
                break;

                case 20:
                {
                    if(null != msgValueString && msgValueString.length() > 0) {
                        CalviTec.outputDirectory = msgValueString;
                    }
                }
                break;

                // video width
                case 21:
                {
                    if(msgValueString == null || msgValueString.length() == 0) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(videoPath);
                        } catch (IllegalArgumentException e) {
                            Log.d("HardwareActivity", "handleMessage : 21 , mmr IllegalArgumentException" + e);
                        }
                        msgValueString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        FileUtils.releaseRetriever(mmr, null);
                    }
                    // widthString is kept even when parsing fails. width and CalviTec.width then
                    // keep their earlier values.
                    widthString    = msgValueString;
                    try {
                        width = Integer.parseInt(msgValueString);
                        CalviTec.width = width;
                    }
                    catch (NumberFormatException e) {
                        Log.d("HardwareActivity", "handleMessage : 21 , parseInt NumberFormatException" + e);
                    }
                }
                break;

                // video height; also preselects the nearest output resolution
                case 22:
                {
                    if(msgValueString == null || msgValueString.length() == 0) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try
                        {
                            mmr.setDataSource(videoPath);
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.d("HardwareActivity", "handleMessage : 22 , mmr IllegalArgumentException" + e);
                        }
                        msgValueString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        FileUtils.releaseRetriever(mmr, null);
                    }
                    try
                    {
                        height = Integer.parseInt(msgValueString);
                        CalviTec.height = height;
                    }
                    catch (NumberFormatException e)
                    {
                        Log.d("HardwareActivity", "handleMessage : 22 , parseInt NumberFormatException" + e);
                    }

                    // Relies on code 21 having arrived first, since the label and
                    // CalviTec.sourcePath use widthString.
                    if (null != mResolutionTextView && null != msgValueString && msgValueString.length() > 0)
                    {
                        String wString= getString(R.string.hardware_activity_resolution_text_view)+widthString+"x"+msgValueString;
                        mResolutionTextView.setText(wString);

                        CalviTec.sourcePath  = widthString+"x"+msgValueString;

                        // The shorter side picks the nearest of 360, 480, 576 and 720, and a tie
                        // goes to the larger. For example, 540 is 60 from 480 and 36 from 576, so
                        // 576 is picked; 420 ties at 60 and picks 480. Anything above 720 picks
                        // 720.
                        int Dimension = (width > height?height:width);
                        if (Dimension <= 360) {
                            selectResolution(mRadioButton360P, 360);
                        }
                        else if (Dimension > 360 && Dimension <= 480) {
                            if (Math.abs(Dimension - 360) < Math.abs(Dimension - 480)) {
                                selectResolution(mRadioButton360P, 360);
                            } else {
                                selectResolution(mRadioButton480P, 480);
                            }
                        }
                        else if (Dimension > 480 && Dimension <= 576) {
                            if (Math.abs(Dimension - 480) < Math.abs(Dimension - 576)) {
                                selectResolution(mRadioButton480P, 480);
                            } else {
                                selectResolution(mRadioButton576P, 576);
                            }
                        }
                        else if (Dimension > 576 && Dimension <= 720) {
                            if (Math.abs(Dimension - 576) < Math.abs(Dimension - 720)) {
                                selectResolution(mRadioButton576P, 576);
                            } else {
                                selectResolution(mRadioButton720P, 720);
                            }
                        }
                        else {
                            selectResolution(mRadioButton720P, 720);
                        }
                    }
                }
                break;

                // frame rate
                case 24:
                {
                    if(null != msgValueString && msgValueString.length() > 0) {
                        // The value is kept only when non-empty; the info dialog later shows it as
                        // the frame rate.
                        CalviTec.targetPath  = msgValueString;
                    }
                }
                break;

                // audio codec of the input
                case 30:
                {
                    if(null != msgValueString && msgValueString.length() > 0) {
                        CalviTec.cachePath   = msgValueString;
                    }
                }
                break;

                // rotation of the input
                case 33:
                {
                    if (null != msgValueString && msgValueString.length() > 0)
                    {
                        // updateOutputSize checks this value for "90" to decide the orientation of
                        // the output.
                        CalviTec.locale = msgValueString;
                    }
                }
                break;

                case 36:
                {
                    if (null != msgValueString && msgValueString.length() > 0)
                    {
                        // Long.valueOf throws NumberFormatException on non-numeric text. An empty
                        // value keeps the earlier baseBitrate.
                        baseBitrate = Long.valueOf(msgValueString);
                    }
                }
                break;

                case 100:
                {
                    if (mProgressBar != null)
                    {
                        // Code 100 only resets the bar. The transcode state and labels are left
                        // alone.
                        mProgressBar.setProgress(0);
                    }
                }
                break;

                default:break;
            }

            return false;
        }
    });

    /**
     * mRadioGroup.check fires onCheckedChanged only when the checked button changes, and that
     * listener sets CalviTec.rowHeight. The direct updateOutputSize call recomputes the size even
     * when the button was already checked.
     */
    private void selectResolution(RadioButton radioButton, int row) {
        mRadioGroup.check(radioButton.getId());
        updateOutputSize(row);
    }

    /**
     * Reads the output file through a file descriptor. When the file cannot be opened, or width or
     * height is missing, the size falls back to CalviTec.timeoutSeconds and CalviTec.retryLimit,
     * the values that updateOutputSize last requested.
     */
    private void getVidInfoDuration(String videoPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(videoPath).getAbsolutePath());
            mmr.setDataSource(fis.getFD());
        } catch (IOException e) {
            // An empty durationString makes the -100 branch print 00:00:00 instead of parsing.
            durationString = "";
            videoWidth = CalviTec.timeoutSeconds;
            videoHeight = CalviTec.retryLimit;
            FileUtils.releaseRetriever(mmr, fis);
            return;
        }

        durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String vidwStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String vidhStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        bitrateString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The retriever and stream are released here and on the failure path above, so neither
        // path leaves them open.
        FileUtils.releaseRetriever(mmr, fis);

        Log.d("HardwareActivity", "getVidInfoDuration 1 :"+vidwStr+","+vidhStr+", bps "+bitrateString);
        if (vidwStr != null && vidhStr != null)
        {
            videoWidth  = Integer.parseInt(vidwStr);
            videoHeight = Integer.parseInt(vidhStr);
        }
        else
        {
            videoWidth = CalviTec.timeoutSeconds;
            videoHeight = CalviTec.retryLimit;
        }
    }

    /**
     * Maps CalviTec.viewCount codes to extensions. Any code not listed here, including 106, falls
     * back to ".mp4".
     */
    public final String buildOutputPath(String filePath) {
        String result;
        // outputPath is built once, in probe code 14, so its extension reflects CalviTec.viewCount
        // at that moment.
        switch (CalviTec.viewCount)
        {
            case 101:
                result = filePath + ".mp4";
                break;
            case 102:
                result = filePath + ".flv";
                break;
            case 103:
                result = filePath + ".ts";
                break;
            case 104:
                result = filePath + ".3gp";
                break;
            case 105:
                result = filePath + ".mkv";
                break;
            case 107:
                result = filePath + ".webm";
                break;

            default:
                result = filePath + ".mp4";
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed()
    {
        Log.v("HardwareActivity","onBackPressed");
        // While a transcode runs, Back asks for confirmation instead of leaving, the same as the
        // back image in the title bar.
        if (transcodeState == 101)
        {
            showInterruptDialog();
        }
        else
        {
            super.onBackPressed();
        }

    }

    /**
     * row is the target short side. The long side is scaled in proportion and rounded down to an
     * even number. For example, 1920x1080 with row 720 gives 1920*720/1080 = 1280, and 1280x720
     * with row 480 gives 853, rounded to 852.
     */
    public final void updateOutputSize(int row) {
        // A zero source dimension would divide by zero below, so the method shows a toast and
        // keeps the earlier output size.
        if(CalviTec.width == 0 || CalviTec.height == 0 || row == 0){
            Toast.makeText(getApplicationContext(), getString(R.string.transcode_activity_infile_null_toast_text), Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("HardwareActivity", "updateOutVidSize , w "+CalviTec.width+", h "+CalviTec.height);
        int wNew;
        int mn = (CalviTec.width > CalviTec.height)?CalviTec.height:CalviTec.width;
        int mx = (CalviTec.width >= CalviTec.height)?CalviTec.width:CalviTec.height;
        wNew = ((mx*row/mn)/2)*2;

        // When the rotation contains "90", the long side is always written as the width. Without
        // it the source orientation decides, so a 1080x1920 portrait source at row 720 gives 720
        // by 1280.
        if (null != CalviTec.locale && CalviTec.locale.length() != 0 && CalviTec.locale.contains("90")) {
            CalviTec.timeoutSeconds = wNew;
            CalviTec.retryLimit = row;
        } else if (CalviTec.width > CalviTec.height)
        {
            CalviTec.timeoutSeconds = wNew;
            CalviTec.retryLimit = row;
        }
        else
        {
            CalviTec.timeoutSeconds = row;
            CalviTec.retryLimit = wNew;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("HardwareActivity","requestCode is "+requestCode+",resultCode is "+resultCode);

        // 31415 is the request code that the choose button uses for the picker. A cancelled pick
        // with no data falls through to super.
        if (requestCode == 31415 && data != null)
        {
            Uri dataUri = data.getData();

            videoPath = FileUtils.getPathFromUri(HardwareActivity.this, dataUri);

            Log.d("HardwareActivity","getDataString is "+dataUri.getPath().toString());
            Log.d("HardwareActivity","videoUrlPath is "+videoPath);
            if (videoPath == null || videoPath.isEmpty() || videoPath.length() == 0) {
                Toast.makeText(HardwareActivity.this, R.string.main_activity_open_video_failure_toast_text,
                        Toast.LENGTH_SHORT).show();
            } else if(videoPath != null && !videoPath.isEmpty() && videoPath.length() > 0)
            {
                // Clearing the rotation keeps the previous file's value from swapping this file's
                // size before probe code 33 arrives.
                CalviTec.locale = "";
                // Storing the path in CalviTec.deviceModel lets a later onCreate pick up this file
                // as inputPath.
                CalviTec.deviceModel = videoPath;
                CalviTec.shareUri    = dataUri;

                inputPath       = videoPath;
                noInputFile     = false;

                // On the scoped-storage path the descriptor is detached, so the raw fd stays open
                // after pfd is dropped and closing it falls to whatever consumes the probe
                // command.
                int pfdFd = 0;
                if(Build.VERSION.SDK_INT> 29 && supportAndroidR) {
                    ContentResolver resolver = getContentResolver();
                    ParcelFileDescriptor pfd = null;
                    try {
                        pfd = resolver.openFileDescriptor(dataUri, "r");

                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text,
                                Toast.LENGTH_LONG).show();
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    }

                    if (pfd != null) {
                        pfdFd = pfd.detachFd();
                    }
                }

                // The count is reset so the probe overwrites the array from slot 0. Here it gets
                // seven arguments.
                commandCount = 0;

                commandArgs[ commandCount++]= "ffprobe";
                commandArgs[ commandCount++]= "-threads";
                commandArgs[ commandCount++]= String.valueOf(CPU_COUNT);
                commandArgs[ commandCount++]= "-show_format";
                commandArgs[ commandCount++]= "-show_streams";
                commandArgs[ commandCount++]= "-i";

                if(Build.VERSION.SDK_INT> 29 && supportAndroidR) {
                    commandArgs[ commandCount++]= "file://parcelFd:" + pfdFd;
                } else {
                    commandArgs[ commandCount++]= videoPath;
                }

                // Without a bound binder nothing is probed, so the labels, ffDuration and
                // outputPath stay as they were.
                if (null!=transcodeBinder) {
                    transcodeBinder.setMediaInfoCallback(this);
                    transcodeBinder.doFFmpegProbe(commandArgs,commandCount);
                }
            }
        }

        // super runs on every path that does not return early, including a failed pick.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Resets the timestamp that onResume's CalviTec.checkBackgroundTimeout reads.
        CalviTec.backgroundTimestamp = 0L;
        registerReceiver(finishRec, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
        connection  = new TranscodeConnection();
        Intent intent = new Intent(this, Transcode.class);
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives later through
        // TranscodeConnection.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // The Android window feature has to be requested before setContentView, and the custom
        // title is only set after the content exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_hardware);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.hardware_activity_title_bar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        calviTec = CalviTec.instance;

        // No probe runs here, so ffDuration stays 0 and the transcode button refuses to start
        // until a file is picked and probed in this activity.
        if ((inputPath = CalviTec.deviceModel) == null)
        {
            noInputFile = true;
        }

        SharedPreferences  mIOPreference =  getSharedPreferences("CalviTecPreference", MODE_PRIVATE);
        boolean isSupportAR = mIOPreference.getBoolean("isSupportAndroidR", false);
        supportAndroidR = isSupportAR;
        mStatusTextView = (TextView) findViewById(R.id.hardware_activity_transcoding_text_view_id);

        mOutputPathEdit = (EditText) findViewById(R.id.hardware_activity_outfile_path_edit_text_id);
        mFormatTextView = (TextView) findViewById(R.id.hardware_activity_fileformat_text_view_id);

        mFileSizeTextView = (TextView) findViewById(R.id.hardware_activity_filesize_text_view_id);
        mDurationTextView = (TextView) findViewById(R.id.hardware_activity_duration_text_view_id);
        mFileBitrateTextView = (TextView) findViewById(R.id.hardware_activity_file_bitrate_text_view_id);

        mResolutionTextView = (TextView) findViewById(R.id.hardware_activity_resolution_text_view_id);
        mBitrateTextView = (TextView) findViewById(R.id.hardware_activity_bitrate_text_view_id);
        mOutFileSizeTextView = (TextView) findViewById(R.id.hardware_activity_outfilesize_text_view_id);

        mRadioGroup = (RadioGroup)findViewById(R.id.hardware_activity_radiogroup_id);
        mRadioButton360P = (RadioButton)findViewById(R.id.hardware_activity_360p_radiobutton_id);
        mRadioButton480P = (RadioButton)findViewById(R.id.hardware_activity_480p_radiobutton_id);

        mRadioButton576P = (RadioButton)findViewById(R.id.hardware_activity_576p_radiobutton_id);
        mRadioButton720P = (RadioButton)findViewById(R.id.hardware_activity_720p_radiobutton_id);
        mRadioButton960P = (RadioButton)findViewById(R.id.hardware_activity_960p_radiobutton_id);
        mRadioButton1080P = (RadioButton)findViewById(R.id.hardware_activity_1080p_radiobutton_id);
        mProgressBar = (ProgressBar)findViewById(R.id.hardware_activity_progressbar);
        mProgressBar.setProgress(0);

        mBackImageView = (ImageView) findViewById(R.id.hardware_activity_back_image_view);
        mMoreImageView = (ImageView) findViewById(R.id.hardware_activity_more_image_view);

        mChooseVidBtn = (Button)findViewById(R.id.hardware_activity_prev_btn_id);
        mDoTranscodeBtn = (Button)findViewById(R.id.hardware_activity_do_transcode_btn_id);
        Button testBtn = (Button)findViewById(R.id.hardware_activity_test_btn_id);

        progressTextView = (TextView)findViewById(R.id.hardware_activity_progress_text_view_id);

        mResultPlayVideoBtn = (Button)findViewById(R.id.hardware_activity_result_play_video_btn_id);
        mResultVideoInfoBtn = (Button)findViewById(R.id.hardware_activity_result_video_info_btn_id);
        mResultShareVideoBtn = (Button)findViewById(R.id.hardware_activity_result_share_btn_id);

        mResultManageVoutBtn = (Button) findViewById(R.id.hardware_activity_manage_vout_btn_id);

        mUserNoteText = (TextView) findViewById(R.id.hardware_activity_user_manual_text_view_id);
        mUserNoteText.setMovementMethod(ScrollingMovementMethod.getInstance());
        boolean isHideFTNote = mIOPreference.getBoolean("isHideNoteInfo", false);
        if(isHideFTNote) mUserNoteText.setVisibility(View.GONE);


        mBitrateSeekBarText = (TextView)findViewById(R.id.hardware_activity_bitrate_seekbar_text_id);
        mBitrateSeekBar = (SeekBar)findViewById(R.id.hardware_activity_bitrate_seekbar_id);
        mBitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser)
            {
                Log.v("HardwareActivity","mBitrateSeekBar onProgressChanged : "+progress+",fromUser "+fromUser);
                if (fromUser) {
                    String strTemp = String.valueOf(progress)+"%";
                    mBitrateSeekBarText.setText(strTemp);

                    // For example, a source of 4,000,000 bps at 50% gives 2,000,000. With
                    // ffDuration 60 the estimate passed to FileUtils.formatSize is 2,000,000*60/8
                    // = 15,000,000.
                    outputBitrate = sourceBitrate*progress/100;
                    if(outputBitrate < 0) {
                        return;
                    }
                    if(null != mBitrateTextView) {
                        strTemp = String.format("%,d", outputBitrate);
                        strTemp = getString(R.string.hardware_activity_bitrate_text_view)+strTemp+" bps";
                        mBitrateTextView.setText(strTemp);
                        Log.v("HardwareActivity","mOutFileBps is "+outputBitrate+",mFFduration is "+ffDuration);
                        strTemp = getString(R.string.hardware_activity_bitrate_outfilesize_text)+FileUtils.formatSize(outputBitrate*ffDuration/8);
                        mOutFileSizeTextView.setText(strTemp);
                    }
                }
            }
        });

        mBackImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("HardwareActivity","mBackImageView onClick");

                if(transcodeState == 101) {
                    showInterruptDialog();
                }else
                    finish();
            }
        });

        mMoreImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("HardwareActivity","mMoreImageView onClick");
                RightPopupMenu moreMenu = new RightPopupMenu(HardwareActivity.this,mMoreImageView);
                moreMenu.showPopup();
            }
        });

        mChooseVidBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("HardwareActivity","mChooseVidBtn onClick");
                if(transcodeState == 101) {
                    showInterruptDialog();
                    return;
                }
                Intent  intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, 31415);
            }
        });

        mDoTranscodeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("HardwareActivity","mDoTranscodeBtn onClick");

                // The checks run in order: a transcode in progress, no input, no parsed duration,
                // a bitrate below 65536, then an existing output. The last one hands the decision
                // to the overwrite dialog's listeners.
                if(transcodeState == 101) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                }else{
                    if (noInputFile) {
                        Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(ffDuration <= 0) {
                        Toast.makeText(getApplicationContext(), R.string.main_activity_parse_failure_toast, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (outputBitrate < 65536)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.hardware_activity_error_rate_toast), Toast.LENGTH_LONG).show();
                        return;
                    }

                    File outfile = new File(outputPath);
                    if (outfile.exists())
                    {
                        showOverwriteDialog();

                        return;
                    }

                    mStatusTextView.setText(R.string.transcode_activity_transcoding_text);
                    // The state goes to 101 before the passes start, so the other buttons and Back
                    // refuse until progressHandler reports 100 or -200.
                    transcodeState  = 101;
                    progressTextView.setText("0%");

                    startTranscode(HardwareActivity.this,inputPath, outputPath);
                }
            }
        });

        mResultPlayVideoBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("HardwareActivity","mResultPlayVideoBtn onClick");

                if(transcodeState == 101)
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                else if(outputPath == null)
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                else{
                    Intent playIntent = new Intent(Intent.ACTION_VIEW);
                    playIntent.setDataAndType(Uri.parse("file://" + outputPath), "video/*");
                    if (getPackageManager().resolveActivity(playIntent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                        startActivity(playIntent);
                    else
                        Toast.makeText(getApplicationContext(), R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mResultVideoInfoBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("HardwareActivity","mResultVideoInfoBtn onClick");

                if(transcodeState == 101)
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                else if(outputPath == null)
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                else if(!new File(outputPath).exists())
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
                else{
                    showInfoDialog();
                }
            }
        });

        mResultShareVideoBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("HardwareActivity","mResultShareVideoBtn onClick");

                if(transcodeState == 101)
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                else
                {
                    String filePath = outputPath;

                    if (filePath == null) {
                        Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text,
                                Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        File file = new File(filePath);
                        // When the output file does not exist, nothing is shared and no message is
                        // shown.
                        if (file.exists())
                        {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            intent.setType("video/*");
                            startActivity(Intent.createChooser(intent,
                                    getResources().getText(R.string.transcode_activity_result_share_btn_text)));
                        }
                    }
                }
            }
        });

        mResultManageVoutBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("HardwareActivity","mResultManageVoutBtn onClick");

                if(transcodeState == 101)
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                else
                {
                    Intent intent = new Intent(HardwareActivity.this, ManageVoutActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    HardwareActivity.this.startActivity(intent);
                }
            }
        });

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each button stores a code in CalviTec.rowHeight and its short side. An unknown
                // id falls back to the 720 pair.
                if (checkedId == mRadioButton360P.getId()){
                    CalviTec.rowHeight = 201;
                    updateOutputSize(360);
                }
                else if (checkedId == mRadioButton480P.getId()) {
                    CalviTec.rowHeight = 202;
                    updateOutputSize(480);
                }
                else if (checkedId == mRadioButton576P.getId()) {
                    CalviTec.rowHeight = 203;
                    updateOutputSize(576);
                }
                else if (checkedId == mRadioButton720P.getId()) {
                    CalviTec.rowHeight = 204;
                    updateOutputSize(720);
                }
                else if (checkedId == mRadioButton960P.getId()) {
                    CalviTec.rowHeight = 214;
                    updateOutputSize(960);
                }
                else if (checkedId == mRadioButton1080P.getId()) {
                    CalviTec.rowHeight = 205;
                    updateOutputSize(1080);
                }
                else {
                    CalviTec.rowHeight = 204;
                    updateOutputSize(720);
                }

            }
        });

        // The state starts as idle only after all views and listeners are set up.
        transcodeState = 100;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unbinding and unregistering here balance the bindService and registerReceiver calls made
        // in onCreate.
        if(connection != null)
            unbindService(connection);
        if(finishRec != null)
            unregisterReceiver(finishRec);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        // Only while a transcode runs is the service asked to go to the foreground. onResume
        // always asks it to stop, whether or not it started.
        if(transcodeState == 101){
            if (null != transcodeBinder)
            {
                transcodeBinder.startServiceForeground(HardwareActivity.class);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Uses the backgroundTimestamp that onCreate resets to 0.
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);

        if(null != transcodeBinder)
        {
            transcodeBinder.stopServiceForeground();
        }
    }

    /**
     * The state is not changed here; it stays 101 until progressHandler receives -200 or a final
     * 100 after the passes stop.
     */
    public final void showInterruptDialog() {
        final CustomDialog mCustomDialog = new CustomDialog(this);
        mCustomDialog.show();
        TextView mDialogTitleTextView = (TextView)mCustomDialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView mDialogMessageTextView = (TextView)mCustomDialog.findViewById(R.id.custom_dialog_message_text_view_id);
        Button mDialogButtonCancel = (Button)mCustomDialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button mDialogButtonConfirm = (Button)mCustomDialog.findViewById(R.id.custom_dialog_confirm_button_id);
        mDialogTitleTextView.setText(getString(R.string.activity_dialog_alert_title));
        mDialogMessageTextView.setText(getString(R.string.transcode_activity_dialog_interrupt_transcode));
        mDialogButtonCancel.setText(getString(R.string.activity_dialog_cancel));
        mDialogButtonConfirm.setText(getString(R.string.activity_dialog_confirm));

        mDialogButtonCancel.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View arg0) {
                                Log.v("HardwareActivity", "mDialogButtonCancel onClick");
                                mCustomDialog.dismiss();
                            }
                        });
        mDialogButtonConfirm.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                Log.v("HardwareActivity","mDialogButtonConfirm onClick");

                // Setting the stage to 100 stops a late 100 from the audio pass from starting the
                // video pass. The binder call stops the ffmpeg pass and the stopRequested flag
                // stops the TranscodeTask.
                transcodeStage = 100;
                if (null!=transcodeBinder) {
                    transcodeBinder.exitFFmpegTranscode();
                }
                Transcoder.getInstance().stopRequested = true;
                mCustomDialog.dismiss();
            }
        });
    }
    private void showOverwriteDialog() {
        final CustomDialog mCustomDialog = new CustomDialog(this);
        mCustomDialog.show();
        TextView mDialogTitleTextView = (TextView)mCustomDialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView mDialogMessageTextView = (TextView)mCustomDialog.findViewById(R.id.custom_dialog_message_text_view_id);
        Button mDialogButtonCancel = (Button)mCustomDialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button mDialogButtonConfirm = (Button)mCustomDialog.findViewById(R.id.custom_dialog_confirm_button_id);
        mDialogTitleTextView.setText(getString(R.string.activity_dialog_alert_title));
        mDialogMessageTextView.setText(getString(R.string.transcode_activity_dialog_file_exist));
        mDialogButtonCancel.setText(getString(R.string.transcode_activity_dialog_cancel));
        mDialogButtonConfirm.setText(getString(R.string.transcode_activity_dialog_confirm));

        // Both listeners get the activity and the dialog, so the overwrite outcome is decided
        // outside this class.
        mDialogButtonCancel.setOnClickListener(new HardwareCancelListener(HardwareActivity.this,mCustomDialog));
        mDialogButtonConfirm.setOnClickListener(new HardwareConfirmListener(HardwareActivity.this,mCustomDialog));
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,  R.style.MyAlertDialog);
        AlertDialog alert=builder.show();

        // The content is set on the dialog's window after show, so the info views are looked up
        // there. Each call points the info* fields at the newest dialog.
        Window window = alert.getWindow();
        window.setContentView(R.layout.transcode_activity_video_info);
        alert.setCanceledOnTouchOutside(true);

        infoFileNameView = (TextView) window.findViewById(R.id.video_info_popup_file_name_text_view_id);
        infoFileSizeView = (TextView) window.findViewById(R.id.video_info_popup_file_size_text_view_id);
        infoReduceRateView = (TextView) window.findViewById(R.id.video_info_popup_reduce_rate_text_view_id);
        infoResolutionView = (TextView) window.findViewById(R.id.video_info_popup_resolution_text_view_id);
        infoFrameRateView = (TextView) window.findViewById(R.id.video_info_popup_framerate_text_view_id);
        infoDurationView = (TextView) window.findViewById(R.id.video_info_popup_duration_text_view_id);
        infoBpsView = (TextView) window.findViewById(R.id.video_info_popup_bps_text_view_id);
        infoDateView = (TextView) window.findViewById(R.id.video_info_popup_file_date_text_view_id);
        infoPathView = (TextView) window.findViewById(R.id.video_info_popup_file_path_text_view_id);

        // The 100 ms delay posts the fill step after this method returns, when every info* field
        // has been assigned.
        progressHandler.sendEmptyMessageDelayed(-100, 100L);
    }

    /**
     * Decides between one pass and two from CalviTec.cachePath, the audio codec stored by probe
     * code 30. For example, "mp3" plans an AAC pass first, while "AAC", in any case, or no codec
     * goes straight to the video pass.
     */
    public static void startTranscode(HardwareActivity activity, String fileIn, String fileOut) {
        Log.d("HardwareActivity", "fileIn is " + fileIn + ", fileOut is " + fileOut);
        activity.transcodeStage = 0;

        // audio that is not AAC is converted first in a separate ffmpeg pass
        if (null != CalviTec.cachePath && CalviTec.cachePath.length() != 0) {
            if("aac".equalsIgnoreCase(CalviTec.cachePath)) {
                activity.needsAacStep = false;
            } else {
                activity.needsAacStep = true;
            }
        } else {
            activity.needsAacStep = false;
        }

        activity.aacPath    = null;
        if (activity.needsAacStep) {
            activity.transcodeStage = 1;

            StringBuilder builder = new StringBuilder();
            File eDir;
            if (Build.VERSION.SDK_INT <= 29 || !activity.supportAndroidR)
                eDir = Environment.getExternalStorageDirectory();
            else
                eDir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            File cacheseDir = new File(eDir,"cn.calvitec/cache/");
            if(!cacheseDir.exists())
                cacheseDir.mkdirs();
            // The AAC file always has the same name in the cache folder, so each run overwrites
            // the last one; "-y" lets ffmpeg replace it.
            String aacStorePath = builder.append(cacheseDir.getAbsolutePath()).append("/hardware.aac").toString();
            activity.aacPath    = aacStorePath;

            // The audio pass reads activity.inputPath. From the transcode button this is the same
            // value as fileIn.
            String fileInConvert = activity.inputPath;
            Log.d("HardwareActivity","fileIn is "+fileInConvert);

            activity.commandCount = 0;
            activity.commandArgs[activity.commandCount++] = "ffmpeg";
            activity.commandArgs[activity.commandCount++] = "-y";
            activity.commandArgs[activity.commandCount++] = "-threads";
            activity.commandArgs[activity.commandCount++] = String.valueOf(CPU_COUNT);
            activity.commandArgs[activity.commandCount++] = "-i";
            activity.commandArgs[activity.commandCount++] = fileInConvert;

            // Converts the audio to two-channel AAC and drops the video with "-vn", giving an
            // audio-only file for the video pass.
            activity.commandArgs[activity.commandCount++]   = "-c:a";
            activity.commandArgs[activity.commandCount++]   = "aac";
            activity.commandArgs[activity.commandCount++]   = "-ac";
            activity.commandArgs[activity.commandCount++]   = "2";

            activity.commandArgs[activity.commandCount++]   = "-vn";

            activity.commandArgs[activity.commandCount++] = aacStorePath;
            Log.d("HardwareActivity", "doTranscode : command line : " + Arrays.toString(activity.commandArgs));

            if (null!=activity.transcodeBinder) {
                // Registering the activity for progress makes this pass report through onIndex,
                // where 100 moves progressHandler on to stage 2. Without a binder the audio pass
                // never starts and the state stays 101.
                activity.transcodeBinder.setProgressCallback(activity);
                activity.transcodeBinder.doFFmpegTranscode(activity.commandArgs,activity.commandCount);
            }
        }
        else
        {
            activity.startGpuTranscode(fileIn, fileOut);
        }
    }

    public final void startGpuTranscode(String fileIn, String fileOut)
    {
        int     rate;
        // The requested rate is 90% of what remains after baseBitrate. For example, 2,000,000
        // minus 128,000 gives 1,872,000, times 90/100 gives 1,684,800.
        long    bitrate = outputBitrate - baseBitrate;

        rate = (int) (bitrate * 90 / 100);

        Log.d("HardwareActivity", "GpuTranscode, fileIn "+fileIn+",fileOut "+fileOut+",aacFilePath "+aacPath);

        String pathAAC = aacPath;

        // The output width and height go in as CalviTec.timeoutSeconds and CalviTec.retryLimit, the
        // values last written by updateOutputSize. The AAC file from stage 1, or null, is handed
        // over along with them.
        new TranscodeTask(pathAAC,
                new TranscodeCallback(this),
                CalviTec.timeoutSeconds,
                CalviTec.retryLimit, rate)
                .execute(fileIn, fileOut);
    }

    @Override
    public void onNameResult(int value, String str) {
        // Wrapping the value in a message moves the probe result onto commandHandler's thread
        // before any view is touched.
        Message msg = new Message();
        msg.what = value;
        Bundle bd = new Bundle();
        bd.putString("value", str);
        msg.setData(bd);
        commandHandler.sendMessage(msg);
    }

    /**
     * Progress percentages and the -200 failure code go to progressHandler for the same reason.
     */
    @Override
    public void onIndex(int index) {
        // The index becomes the message code as it is, so -100 from here would also fill the info
        // dialog.
        progressHandler.sendEmptyMessage(index);
    }
}
