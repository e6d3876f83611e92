/*
 * Lets the user pick a video, probe it with ffprobe through a bound transcoding service, set the
 * output resolution and bitrate as percentages of the source, and run an ffmpeg libx264/aac
 * transcode of the whole file or of only its first 5 seconds. Probe results arrive through
 * onNameResult as numbered messages, and serviceMessageHandler turns them into the source width,
 * height, bitrate, duration, size and the output path. Progress arrives through onIndex, and
 * popupHandler uses it to drive the progress bar, the finish and failure states and the result
 * info popup. Every command is built in the shared commandArgs array with argCount as its fill
 * level, so each builder resets argCount before appending. transcodeState (100, 101, 102) gates
 * the buttons, many values are shared through static fields of CalviTec, and the service is moved
 * to the foreground while a run continues with the activity paused.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.CustomDialog;
import app.dialogs.MediaScanHelper;
import app.ui.callback.IndexCallback;
import app.ui.callback.NameResultCallback;
import app.ui.listener.AnySizeCancelClickListener;
import app.ui.listener.AnySizeConfirmClickListener;
import app.ui.listener.AnySizeCancelListener;
import app.ui.listener.AnySizeRateConfirmListener;
import app.ui.listener.RightPopupMenu;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

import com.umeng.analytics.MobclickAgent;

import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * Both callback interfaces only wrap their arguments into messages for the two handlers below.
 * Those handlers are created in field initializers on the thread that builds the activity, so
 * every view update runs on the main looper whatever thread the service calls back on.
 */
public class AnySizeRateActivity extends Activity implements IndexCallback, NameResultCallback {
    public String videoPath = null;
    public TextView transcodingStatusView;
    public EditText outFilePathEdit;
    public TextView fileFormatView;
    public TextView fileSizeView;
    public TextView durationView;
    public TextView fileBitrateView;
    public TextView resolutionView;
    public TextView bitrateView;
    public TextView outFileSizeView;
    public ProgressBar progressBar;
    public ImageView backImage;
    public ImageView moreImage;
    public Button chooseVideoButton;
    public Button transcodeButton;
    public Button testButton;
    public TextView progressText;

    public TextView resolutionSeekBarText;
    public SeekBar resolutionSeekBar;
    public TextView bitrateSeekBarText;
    public SeekBar bitrateSeekBar;

    public Button playButton;
    public Button videoInfoButton;
    public Button shareButton;
    public Button manageVoutButton;


    /**
     * Passed as the -threads value to both ffprobe and ffmpeg. Math.max keeps it at 1 or more even
     * if the runtime reports no processors.
     */
    public static final int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**
     * Shared argument buffer for every probe and transcode command. Only the first argCount
     * entries are handed to the binder. The longest command built here, the 5-second run with -b:v
     * and -ab, fills 25 of the 256 slots.
     */
    public String[] commandArgs = new String[256];
    /**
     * Fill level of commandArgs. Each builder resets it to 0 and post-increments it per argument,
     * so it is also the count passed to the binder.
     */
    public int argCount;

    /**
     * Source as a file path. It is used for runs unless the release is above Q and
     * androidRSupported is set, in which case the content URI in CalviTec.shareUri is opened
     * instead.
     */
    public String inFilePath;
    /**
     * Full output path, built by message 14 from the storage root, the input name, a CRC suffix
     * and the extension chosen by withFormatExtension. Every start and result button depends on
     * it.
     */
    public String outFilePath;
    /**
     * Set in message 14 to the output path before the extension is added, and outFormatName to the
     * source's format as FileUtils reports it.
     */
    public String outFileName;
    public String outFormatName;

    /**
     * Width kept as text so that message 22 can show "WxH" using exactly what the probe reported.
     */
    public String sourceWidthText;
    public int sourceWidth;
    public int sourceHeight;
    /**
     * Target size. It starts at the source size (messages 21 and 22) and follows the resolution
     * seek bar, always rounded down to an even number.
     */
    public int outWidth;
    public int outHeight;
    /**
     * Source rate in bps from message 16. outBitrate starts equal to it and follows the bitrate
     * seek bar as a percentage of it.
     */
    public long sourceBitrate;
    public long outBitrate;

    /**
     * Reused by the info popup: first the raw milliseconds from the retriever, then the "HH:MM:SS"
     * text, then the full labelled line.
     */
    public String durationText;
    public String probedBitrateText;
    /**
     * Duration from message 12. Starting requires it to be above 0, and the size estimate
     * multiplies the bitrate by it as if it were in seconds.
     */
    public int probedDuration;

    /**
     * Output dimensions read back from the finished file for the info popup. When the retriever
     * gives nothing, they fall back to outWidth/outHeight.
     */
    public int videoWidth;
    public int videoHeight;

    /**
     * Null until onServiceConnected runs, so every call through it is guarded by a null check.
     */
    public TranscodeBinderInterface transcodeBinder;
    public TranscodeServiceConnection serviceConnection;
    /**
     * Set when no input path is known and cleared once a video is picked. Both start buttons
     * refuse to run while it is set.
     */
    public boolean inFileMissing = false;
    /**
     * Read from the "CalviTecPreference" store, defaulting to false. Together with SDK above Q it
     * selects URI-descriptor input, the app-specific Movies folder for output, and no media scan
     * on completion.
     */
    public boolean androidRSupported = false;
    public CalviTec calviTec;

    //转码状态: 100初始状态，101转码中，102完成转码
    public int transcodeState;

    /**
     * Looked up again each time the info dialog opens. They are filled only by popupHandler's -100
     * branch.
     */
    public TextView infoFileNameView;
    public TextView infoFileSizeView;
    public TextView infoReduceRateView;
    public TextView infoResolutionView;
    public TextView infoFrameRateView;
    public TextView infoDurationView;
    public TextView infoBpsView;
    public TextView infoDateView;
    public TextView infoPathView;

    /**
     * 关闭程序的广播
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("AnySizeRateActivity", "onReceive: " + intent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalviTec.backgroundTimestamp = 0L;

        //注册广播，收到后关闭本activity
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.calvitec.pro.huawei.finish.activity");
        registerReceiver(finishReceiver, intentFilter);

        // Binding is asynchronous. Until onServiceConnected fires, transcodeBinder is null, and
        // any probe or transcode requested in that window is not sent.
        serviceConnection = new TranscodeServiceConnection();
        Intent bindServiceIntent = new Intent(this, Transcode.class);
        bindService(bindServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // requestWindowFeature has to be called before setContentView, and setFeatureInt after it,
        // for the custom title layout to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_anysizerate);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.anysizerate_activity_title_bar);
        // Keeps the screen on during work. popupHandler clears this flag on completion when the
        // "isKeepScreenOn" preference is false.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        calviTec = CalviTec.instance;
        // The input path starts from CalviTec.deviceModel, which onActivityResult also sets to the
        // chosen file. A null there marks the input as missing until a video is picked.
        inFilePath = CalviTec.deviceModel;
        if (inFilePath == null) {
            inFileMissing = true;
        }
        androidRSupported = getSharedPreferences("CalviTecPreference", MODE_PRIVATE).getBoolean("isSupportAndroidR", false);
        transcodingStatusView = findViewById(R.id.anysizerate_activity_transcoding_text_view_id);

        outFilePathEdit = findViewById(R.id.anysizerate_activity_outfile_path_edit_text_id);
        fileFormatView = findViewById(R.id.anysizerate_activity_fileformat_text_view_id);
        fileSizeView = findViewById(R.id.anysizerate_activity_filesize_text_view_id);
        durationView = findViewById(R.id.anysizerate_activity_duration_text_view_id);
        fileBitrateView = findViewById(R.id.anysizerate_activity_file_bitrate_text_view_id);
        resolutionView = findViewById(R.id.anysizerate_activity_resolution_text_view_id);
        bitrateView = findViewById(R.id.anysizerate_activity_bitrate_text_view_id);
        outFileSizeView = findViewById(R.id.anysizerate_activity_outfilesize_text_view_id);
        progressBar = findViewById(R.id.anysizerate_activity_progressbar);
        progressBar.setProgress(0);

        backImage = findViewById(R.id.anysizerate_activity_back_image_view);
        moreImage = findViewById(R.id.anysizerate_activity_more_image_view);
        chooseVideoButton = findViewById(R.id.anysizerate_activity_prev_btn_id);
        transcodeButton = findViewById(R.id.anysizerate_activity_do_transcode_btn_id);
        testButton = findViewById(R.id.anysizerate_activity_test_btn_id);
        progressText = findViewById(R.id.anysizerate_activity_progress_text_view_id);

        playButton = findViewById(R.id.anysizerate_activity_result_play_video_btn_id);
        videoInfoButton = findViewById(R.id.anysizerate_activity_result_video_info_btn_id);
        shareButton = findViewById(R.id.anysizerate_activity_result_share_btn_id);
        manageVoutButton = findViewById(R.id.anysizerate_activity_manage_vout_btn_id);

        resolutionSeekBarText = findViewById(R.id.anysizerate_activity_resolution_seekbar_text_id);
        resolutionSeekBar = findViewById(R.id.anysizerate_activity_resolution_seekbar_id);
        // The resolution percentage scales both sides of the source size stored in
        // CalviTec.width/height by messages 21 and 22.
        resolutionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("AnySizeRateActivity", "mResolutionSeekBar onProgressChanged : " + progress + ",fromUser " + fromUser);
                // Only user drags recompute the size. The setProgress(100) in message 22 arrives
                // with fromUser false, so the source size set there is left untouched.
                if (fromUser) {
                    resolutionSeekBarText.setText(progress + "%");
                    // Integer math truncates, and "/ 2 * 2" drops to the next even number. At 33%
                    // of 1920x1080: 1920*33/100 = 633, giving 632, and 1080*33/100 = 356, which
                    // stays 356.
                    outWidth = (CalviTec.width * progress / 100) / 2 * 2;
                    outHeight = (CalviTec.height * progress / 100) / 2 * 2;
                    if (resolutionView != null && outHeight >= 0 && outWidth >= 0) {
                        String strResolution = getString(R.string.anysizerate_activity_resolution_text_view)
                                + outWidth + "x" + outHeight;
                        resolutionView.setText(strResolution);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        bitrateSeekBarText = findViewById(R.id.anysizerate_activity_bitrate_seekbar_text_id);
        bitrateSeekBar = findViewById(R.id.anysizerate_activity_bitrate_seekbar_id);
        // The bitrate percentage scales sourceBitrate, and the estimated output size is shown
        // beside it.
        bitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("AnySizeRateActivity", "mBitrateSeekBar onProgressChanged : " + progress + ",fromUser " + fromUser);
                if (fromUser) {
                    bitrateSeekBarText.setText(progress + "%");
                    // For example, a source of 2,000,000 bps at 40% gives 800,000 bps. A source
                    // rate of 0 (nothing probed) keeps outBitrate at 0, which the start buttons
                    // refuse.
                    outBitrate = sourceBitrate * progress / 100;
                    if (bitrateView != null && outBitrate >= 0) {
                        String strBitrate = String.format("%,d", outBitrate);
                        String strBps = getString(R.string.anysizerate_activity_bitrate_text_view)
                                + strBitrate + " bps";
                        bitrateView.setText(strBps);
                        Log.v("AnySizeRateActivity", "mOutFileBps is " + outBitrate + ",mFFduration is " + probedDuration);
                        // Bits per second times duration, divided by 8, gives bytes. For example,
                        // 800,000 * 60 / 8 = 6,000,000 bytes for a 60-second clip.
                        String strSize = getString(R.string.anysizerate_activity_bitrate_outfilesize_text)
                                + FileUtils.formatFileSize(outBitrate * probedDuration / 8);
                        outFileSizeView.setText(strSize);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mBackImageView onClick");
                // During a run (state 101) leaving is routed through the interrupt dialog instead
                // of closing the screen.
                if (transcodeState == 101) {
                    showInterruptDialog();
                } else {
                    finish();
                }
            }
        });
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mMoreImageView onClick");
                new RightPopupMenu(AnySizeRateActivity.this, moreImage).showPopup();
            }
        });
        chooseVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mChooseVidBtn onClick");
                if (transcodeState == 101) {
                    showInterruptDialog();
                } else {
                    // Request code 31415 is the one onActivityResult matches. The picker is
                    // limited to video MIME types.
                    Intent showContentIntent = new Intent("android.intent.action.GET_CONTENT");
                    showContentIntent.setType("video/*");
                    startActivityForResult(showContentIntent, 31415);
                }
            }
        });

        transcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mDoTranscodeBtn onClick");
                // Checks run in this order, and the first failing one shows its toast and stops: a
                // run is already active, no input, no positive duration, a side below 50 px, or a
                // bitrate out of range.
                if (transcodeState == 101) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (inFileMissing) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                // probedDuration is only set by message 12, so this also refuses a start before
                // the probe has reported.
                if (probedDuration <= 0) {
                    Toast.makeText(getApplicationContext(), R.string.main_activity_parse_failure_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The same 50 px floor as appendScaleArgs, so a run never starts without its -vf
                // scale argument.
                if (outWidth < 50 || outHeight < 50) {
                    Toast.makeText(getApplicationContext(), getString(R.string.anysizerate_activity_error_size_toast), Toast.LENGTH_LONG).show();
                    return;
                }
                // A rate lowered below the source's must leave appendVideoCodecArgs 131072 bps
                // after the audio reserve for the short side, else the run would ignore it (no
                // -b:v). For example, 150,000 bps at a 480 px short side leaves 84,464 and is
                // refused here. The source's own rate still runs without -b:v.
                if (outBitrate < 64 * 1024 || outBitrate < sourceBitrate && outBitrate - audioReserve() < 131072L) {
                    Toast.makeText(getApplicationContext(), getString(R.string.anysizerate_activity_error_rate_toast), Toast.LENGTH_LONG).show();
                    return;
                }
                // An existing output opens an overwrite dialog and returns without starting. What
                // each button then does is decided by AnySizeCancelClickListener and
                // AnySizeConfirmClickListener, which receive this activity and the dialog.
                File fileTest = new File(outFilePath);

                if (fileTest.exists()) {
                    CustomDialog customDialog = new CustomDialog(AnySizeRateActivity.this);
                    customDialog.show();
                    TextView title = customDialog.findViewById(R.id.custom_dialog_title_text_view_id);
                    TextView message = customDialog.findViewById(R.id.custom_dialog_message_text_view_id);

                    Button cancel = customDialog.findViewById(R.id.custom_dialog_cancel_button_id);
                    Button confirm = customDialog.findViewById(R.id.custom_dialog_confirm_button_id);

                    title.setText(getString(R.string.activity_dialog_alert_title));
                    message.setText(getString(R.string.transcode_activity_dialog_file_exist));

                    cancel.setText(getString(R.string.transcode_activity_dialog_cancel));
                    confirm.setText(getString(R.string.transcode_activity_dialog_confirm));
                    cancel.setOnClickListener(new AnySizeCancelClickListener(AnySizeRateActivity.this, customDialog));
                    confirm.setOnClickListener(new AnySizeConfirmClickListener(AnySizeRateActivity.this, customDialog));
                    return;
                }

                // State moves to 101 before the command is built, so every other button refuses
                // while the run is active. The URI starters set 102 themselves if the content
                // cannot be opened.
                transcodingStatusView.setText(R.string.transcode_activity_transcoding_text);
                transcodeState = 101;
                progressText.setText("0%");
                // Above Q with androidRSupported, the input is read through the content URI's
                // descriptor. Otherwise the plain path is passed to ffmpeg.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && androidRSupported) {
                    startTranscodeFromUri(AnySizeRateActivity.this, CalviTec.shareUri, outFilePath);
                } else {
                    startTranscodeFromPath(AnySizeRateActivity.this, inFilePath, outFilePath);
                }
            }
        });
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trial-run button applies the same checks in the same order as the full run,
                // but starts the 5-second commands.
                Log.v("AnySizeRateActivity", "mTestTranscodeBtn onClick");
                if (transcodeState == 101) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (inFileMissing) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (probedDuration <= 0) {
                    Toast.makeText(getApplicationContext(), R.string.main_activity_parse_failure_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (outWidth < 50 || outHeight < 50) {
                    Toast.makeText(getApplicationContext(), getString(R.string.anysizerate_activity_error_size_toast), Toast.LENGTH_LONG).show();
                    return;
                }
                // The same bitrate floor as the full run. A rate at or above the source's only
                // needs 65536 bps; a lowered rate must also leave 131072 bps after audioReserve.
                if (outBitrate < 64 * 1024 || outBitrate < sourceBitrate && outBitrate - audioReserve() < 131072L) {
                    Toast.makeText(getApplicationContext(), getString(R.string.anysizerate_activity_error_rate_toast), Toast.LENGTH_LONG).show();
                    return;
                }
                File fileTest = new File(outFilePath);

                if (fileTest.exists()) {
                    CustomDialog customDialog = new CustomDialog(AnySizeRateActivity.this);
                    customDialog.show();
                    TextView title = customDialog.findViewById(R.id.custom_dialog_title_text_view_id);
                    TextView message = customDialog.findViewById(R.id.custom_dialog_message_text_view_id);

                    Button cancel = customDialog.findViewById(R.id.custom_dialog_cancel_button_id);
                    Button confirm = customDialog.findViewById(R.id.custom_dialog_confirm_button_id);

                    title.setText(getString(R.string.activity_dialog_alert_title));
                    message.setText(getString(R.string.transcode_activity_dialog_file_exist));

                    cancel.setText(getString(R.string.transcode_activity_dialog_cancel));
                    confirm.setText(getString(R.string.transcode_activity_dialog_confirm));
                    // The overwrite dialog for the trial run is wired to its own pair of
                    // listeners, AnySizeCancelListener and AnySizeRateConfirmListener, instead of
                    // the full-run ones.
                    cancel.setOnClickListener(new AnySizeCancelListener(AnySizeRateActivity.this, customDialog));
                    confirm.setOnClickListener(new AnySizeRateConfirmListener(AnySizeRateActivity.this, customDialog));
                    return;
                }

                transcodingStatusView.setText(R.string.transcode_activity_transcoding_text);
                transcodeState = 101;
                progressText.setText("0%");
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && androidRSupported) {
                    startTimedTranscodeFromUri(AnySizeRateActivity.this, CalviTec.shareUri, outFilePath);
                } else {
                    startTimedTranscodeFromPath(AnySizeRateActivity.this, inFilePath, outFilePath);
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mResultPlayVideoBtn onClick");
                // The result buttons all refuse during a run, so they never act on a half-written
                // output.
                if (transcodeState == 101) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (outFilePath == null) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse("file://" + outFilePath), "video/*");
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT).show();
                }
            }
        });

        videoInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mResultVideoInfoBtn onClick");
                if (transcodeState == 101) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (outFilePath == null) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                File file = new File(outFilePath);
                if (!file.exists()) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is shown before its window gets the custom layout, so the views below
                // exist only after show().
                AlertDialog dialog = new AlertDialog.Builder(AnySizeRateActivity.this, R.style.MyAlertDialog).show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.transcode_activity_video_info);
                dialog.setCanceledOnTouchOutside(true);
                infoFileNameView = window.findViewById(R.id.video_info_popup_file_name_text_view_id);
                infoFileSizeView = dialog.getWindow().findViewById(R.id.video_info_popup_file_size_text_view_id);
                infoReduceRateView = dialog.getWindow().findViewById(R.id.video_info_popup_reduce_rate_text_view_id);
                infoResolutionView = dialog.getWindow().findViewById(R.id.video_info_popup_resolution_text_view_id);
                infoFrameRateView = dialog.getWindow().findViewById(R.id.video_info_popup_framerate_text_view_id);
                infoDurationView = dialog.getWindow().findViewById(R.id.video_info_popup_duration_text_view_id);
                infoBpsView = dialog.getWindow().findViewById(R.id.video_info_popup_bps_text_view_id);
                infoDateView = dialog.getWindow().findViewById(R.id.video_info_popup_file_date_text_view_id);
                infoPathView = dialog.getWindow().findViewById(R.id.video_info_popup_file_path_text_view_id);
                // The views are filled by popupHandler's -100 branch, posted 100 ms later, which
                // reads the output file's size, date and metadata.
                popupHandler.sendEmptyMessageDelayed(-100, 100L);

            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mResultShareVideoBtn onClick");
                if (transcodeState == 101) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With a path but no file on disk, nothing happens and no toast is shown. The
                // share chooser only opens for an existing output.
                if (outFilePath == null) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                } else {
                    File file = new File(outFilePath);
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
        manageVoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mResultManageVoutBtn onClick");
                if (transcodeState == 101) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(AnySizeRateActivity.this, ManageVoutActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
            }
        });

        // Set only after all listeners are attached. Before this line transcodeState holds Java's
        // default 0, which is not 101, so nothing is gated.
        transcodeState = 100;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AnySizeRateActivity", "requestCode is " + requestCode + ",resultCode is " + resultCode);
        // Only the picker's request code with non-null data is handled. super.onActivityResult
        // runs exactly once on every path: either in the open-failure branch before its return, or
        // at the end.
        if (requestCode == 31415 && data != null) {
            Uri dataFile = data.getData();
            // FileUtils resolves the content URI to a filesystem path. A null or empty result is
            // treated as a failed open and leaves the previous input in place.
            videoPath = FileUtils.getPathFromUri(this, dataFile);
            Log.d("AnySizeRateActivity", "getDataString is " + dataFile.getPath().toString());
            Log.v("AnySizeRateActivity", "videoUrlPath is " + videoPath);
            if (videoPath == null || videoPath.isEmpty() || videoPath.length() == 0) {
                Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_SHORT).show();
            }
            else if(videoPath != null && !videoPath.isEmpty() && videoPath.length() > 0) {
                // The chosen video is published through CalviTec's static fields, so that a later
                // onCreate, reading CalviTec.deviceModel, and the URI-based starters, reading
                // CalviTec.shareUri, find it.
                CalviTec.locale = "";
                CalviTec.deviceModel = videoPath;
                CalviTec.shareUri = dataFile;
                inFilePath = videoPath;
                inFileMissing = false;

                // Stays 0 if the resolver returns no descriptor, and 0 is then passed on as the
                // descriptor number.
                int fileFD = 0;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && androidRSupported) {
                    try {
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(dataFile, "r");
                        if (parcelFileDescriptor != null) {
                            // detachFd hands the raw descriptor out of the ParcelFileDescriptor,
                            // so that object no longer closes it. The number travels to the native
                            // side inside the input argument string.
                            fileFD = parcelFileDescriptor.detachFd();
                        }
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_LONG).show();
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    }
                    // A 7-argument ffprobe command asking for format and stream details. The
                    // results come back one field at a time through onNameResult as messages 11 to
                    // 33.
                    argCount = 0;
                    commandArgs[argCount++] = "ffprobe";
                    commandArgs[argCount++] = "-threads";
                    commandArgs[argCount++] = String.valueOf(threadCount);
                    commandArgs[argCount++] = "-show_format";
                    commandArgs[argCount++] = "-show_streams";
                    commandArgs[argCount++] = "-i";
                    commandArgs[argCount++] = "file://parcelFd:" + fileFD;
                    // The callback is registered just before the probe so that its results reach
                    // this activity. With no bound service, no probe runs and the previous file's
                    // values stay in place.
                    if (transcodeBinder != null) {
                        transcodeBinder.setMediaInfoCallback(this);
                        transcodeBinder.doFFmpegProbe(commandArgs, argCount);
                    }
                } else {
                    String fileIn = videoPath;
                    argCount = 0;
                    commandArgs[argCount++] = "ffprobe";
                    commandArgs[argCount++] = "-threads";
                    commandArgs[argCount++] = String.valueOf(threadCount);
                    commandArgs[argCount++] = "-show_format";
                    commandArgs[argCount++] = "-show_streams";
                    commandArgs[argCount++] = "-i";
                    commandArgs[argCount++] = fileIn;
                    if (transcodeBinder != null) {
                        transcodeBinder.setMediaInfoCallback(this);
                        transcodeBinder.doFFmpegProbe(commandArgs, argCount);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Log.v("AnySizeRateActivity", "onBackPressed");
        // Same rule as the back image: during a run, leaving goes through the interrupt dialog.
        if (transcodeState == 101) {
            showInterruptDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Confirming only asks the service to stop ffmpeg and closes the dialog. transcodeState stays
     * 101 here; only popupHandler's failure (-200) and completion (100 or more) branches set it to
     * 102.
     */
    public final void showInterruptDialog() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.show();
        TextView title = customDialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView message = customDialog.findViewById(R.id.custom_dialog_message_text_view_id);

        Button cancel = customDialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button confirm = customDialog.findViewById(R.id.custom_dialog_confirm_button_id);

        title.setText(getString(R.string.activity_dialog_alert_title));
        message.setText(getString(R.string.transcode_activity_dialog_interrupt_transcode));

        cancel.setText(getString(R.string.activity_dialog_cancel));
        confirm.setText(getString(R.string.activity_dialog_confirm));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mDialogButtonCancel onClick");
                customDialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("AnySizeRateActivity", "mDialogButtonConfirm onClick");
                if (transcodeBinder != null) {
                    transcodeBinder.exitFFmpegTranscode();
                }
                customDialog.dismiss();
            }
        });
    }

    public final String withFormatExtension(String fileName) {
        // CalviTec.viewCount selects the container. Values 101 to 105 and 107 map to their
        // extensions, and any other value, 106 included, falls back to ".mp4".
        switch (CalviTec.viewCount) {
            case 101:
                fileName += ".mp4";
                break;
            case 102:
                fileName += ".flv";
                break;
            case 103:
                fileName += ".ts";
                break;
            case 104:
                fileName += ".3gp";
                break;
            case 105:
                fileName += ".mkv";
                break;
            case 107:
                fileName += ".webm";
                break;
            default:
                fileName += ".mp4";
                break;
        }
        return fileName;
    }

    public final void appendScaleArgs() {
        // With either side below 50 px, no -vf is added and ffmpeg would keep the source size. The
        // start buttons refuse such sizes before any builder runs.
        if (outWidth >= 50 && outHeight >= 50) {
            commandArgs[argCount++] = "-vf";
            commandArgs[argCount++] = "scale=" + outWidth + ":" + outHeight;
            return;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.anysizerate_activity_error_size_toast), Toast.LENGTH_LONG).show();
    }

    /** The audio reserve that the video bitrate leaves out of outBitrate, by the short side. */
    public final long audioReserve() {
        // For example, a short side of 200 px reserves 32768 bps, 480 px reserves 65536, and 720
        // px or more reserves 131072.
        int minSide = Math.min(outWidth, outHeight);
        return minSide < 240 ? 32768L : minSide >= 720 ? 131072L : 65536L;
    }

    public final void appendVideoCodecArgs() {
        // libx264 with the medium preset. The rate options that follow are appended only when
        // enough of outBitrate is left for video.
        commandArgs[argCount++] = "-c:v";
        commandArgs[argCount++] = "libx264";
        commandArgs[argCount++] = "-preset";
        commandArgs[argCount++] = "medium";
        // 按较短边预留音频码率
        long videoBitrate = outBitrate - audioReserve();
        // Below 131072 bps no -b:v or -bufsize is added and only a toast is shown; the start
        // buttons refuse such a rate unless it is the source's own. Example:
        // outBitrate 1,000,000 with a 480 px short side leaves 934,464, giving "-b:v 912k
        // -bufsize 1824k".
        if (videoBitrate >= 131072L) {
            // Integer division rounds down to whole kbps. The buffer size is set to twice that
            // rate.
            long kbps = videoBitrate / 1024L;
            commandArgs[argCount++] = "-b:v";
            commandArgs[argCount++] = kbps + "k";
            commandArgs[argCount++] = "-bufsize";
            commandArgs[argCount++] = (kbps * 2L) + "k";
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.anysizerate_activity_error_rate_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * AAC audio, with its rate chosen by the same short-side bands as audioReserve.
     */
    public final void appendAudioCodecArgs() {
        commandArgs[argCount++] = "-c:a";
        commandArgs[argCount++] = "aac";
        int minSide = outWidth;
        // For example, 854x480 has a short side of 480 and gets "-ab 64000", 320x180 gets "-ab
        // 32000", and 1280x720 adds no -ab, leaving aac at its default rate.
        if (minSide > outHeight) {
            minSide = outHeight;
        }
        if (minSide < 240) {
            commandArgs[argCount++] = "-ab";
            commandArgs[argCount++] = "32000";
        } else if (minSide < 720) {
            commandArgs[argCount++] = "-ab";
            commandArgs[argCount++] = "64000";
        }
    }

    /**
     * Argument order follows ffmpeg's rules: -y lets an existing output be overwritten, global
     * options and -i come first, the per-output options follow, and the output path is last.
     */
    public static void startTranscodeFromPath(AnySizeRateActivity activity, String fileIn, String fileOut) {
        Log.d("AnySizeRateActivity", "fileIn is " + fileIn + ", fileOut is " + fileOut);
        activity.argCount = 0;
        activity.commandArgs[activity.argCount++] = "ffmpeg";
        activity.commandArgs[activity.argCount++] = "-y";
        activity.commandArgs[activity.argCount++] = "-threads";
        activity.commandArgs[activity.argCount++] = String.valueOf(threadCount);
        activity.commandArgs[activity.argCount++] = "-i";
        activity.commandArgs[activity.argCount++] = fileIn;
        // Raises the number of packets ffmpeg may buffer while waiting for every stream to start
        // muxing.
        activity.commandArgs[activity.argCount++] = "-max_muxing_queue_size";
        activity.commandArgs[activity.argCount++] = "1024";
        activity.appendScaleArgs();
        activity.appendVideoCodecArgs();
        activity.appendAudioCodecArgs();
        activity.commandArgs[activity.argCount++] = fileOut;
        // Arrays.toString prints all 256 slots, so entries past argCount may still hold arguments
        // from an earlier, longer command.
        Log.v("AnySizeRateActivity", "doTranscode : command line : " + Arrays.toString(activity.commandArgs));
        // The progress callback is set just before the run, so onIndex receives this run's
        // percentages and failure code.
        if (activity.transcodeBinder != null) {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.commandArgs, activity.argCount);
        }
    }

    /**
     * Same command as startTranscodeFromPath, but the input is a descriptor opened from the
     * content URI and detached so that it stays open for ffmpeg.
     */
    public static void startTranscodeFromUri(AnySizeRateActivity activity, Uri fileIn, String fileOut) {
        Log.d("AnySizeRateActivity", "fileIn is " + fileIn.getPath() + ", fileOut is " + fileOut);
        int fileFD;
        try {
            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(fileIn, "r");
            // A null descriptor yields 0, which is then passed as the input descriptor number.
            fileFD = parcelFileDescriptor != null ? parcelFileDescriptor.detachFd() : 0;
        } catch (FileNotFoundException e) {
            // If the URI cannot be opened, the run ends before any command is built: the failure
            // text is shown and state is set to 102 so that the buttons work again.
            Toast.makeText(activity, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_LONG).show();
            activity.transcodingStatusView.setText(R.string.transcode_activity_transcode_failure_text);
            activity.transcodeState = 102;
            return;
        }
        activity.argCount = 0;
        activity.commandArgs[activity.argCount++] = "ffmpeg";
        activity.commandArgs[activity.argCount++] = "-y";
        activity.commandArgs[activity.argCount++] = "-threads";
        activity.commandArgs[activity.argCount++] = String.valueOf(threadCount);
        activity.commandArgs[activity.argCount++] = "-i";
        activity.commandArgs[activity.argCount++] = "file://parcelFd:" + fileFD;
        activity.commandArgs[activity.argCount++] = "-max_muxing_queue_size";
        activity.commandArgs[activity.argCount++] = "1024";
        activity.appendScaleArgs();
        activity.appendVideoCodecArgs();
        activity.appendAudioCodecArgs();
        activity.commandArgs[activity.argCount++] = fileOut;
        Log.v("AnySizeRateActivity", "doTranscode : command line : " + Arrays.toString(activity.commandArgs));
        if (activity.transcodeBinder != null) {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.commandArgs, activity.argCount);
        }
    }

    // 试转码: 只转前5秒
    public static void startTimedTranscodeFromPath(AnySizeRateActivity activity, String fileIn, String fileOut) {
        Log.d("AnySizeRateActivity", "fileIn is " + fileIn + ", fileOut is " + fileOut);
        activity.argCount = 0;
        activity.commandArgs[activity.argCount++] = "ffmpeg";
        activity.commandArgs[activity.argCount++] = "-y";
        activity.commandArgs[activity.argCount++] = "-threads";
        activity.commandArgs[activity.argCount++] = String.valueOf(threadCount);
        activity.commandArgs[activity.argCount++] = "-i";
        activity.commandArgs[activity.argCount++] = fileIn;
        activity.commandArgs[activity.argCount++] = "-t";
        activity.commandArgs[activity.argCount++] = "5";
        activity.commandArgs[activity.argCount++] = "-max_muxing_queue_size";
        activity.commandArgs[activity.argCount++] = "1024";
        activity.appendScaleArgs();
        activity.appendVideoCodecArgs();
        activity.appendAudioCodecArgs();
        activity.commandArgs[activity.argCount++] = fileOut;
        Log.v("AnySizeRateActivity", "doTranscode : command line : " + Arrays.toString(activity.commandArgs));
        if (activity.transcodeBinder != null) {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.commandArgs, activity.argCount);
        }
        // The trial toast is shown even when no service is bound and nothing was started.
        Toast.makeText(activity.getApplicationContext(),
                activity.getString(R.string.anysizerate_activity_try_transcode_toast), Toast.LENGTH_LONG).show();
    }

    // 试转码: 只转前5秒
    public static void startTimedTranscodeFromUri(AnySizeRateActivity activity, Uri fileIn, String fileOut) {
        Log.d("AnySizeRateActivity", "fileIn is " + fileIn.getPath() + ", fileOut is " + fileOut);
        int fileFD;
        try {
            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(fileIn, "r");
            fileFD = parcelFileDescriptor != null ? parcelFileDescriptor.detachFd() : 0;
        } catch (FileNotFoundException e) {
            Toast.makeText(activity, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_LONG).show();
            activity.transcodingStatusView.setText(R.string.transcode_activity_transcode_failure_text);
            activity.transcodeState = 102;
            return;
        }
        activity.argCount = 0;
        activity.commandArgs[activity.argCount++] = "ffmpeg";
        activity.commandArgs[activity.argCount++] = "-y";
        activity.commandArgs[activity.argCount++] = "-threads";
        activity.commandArgs[activity.argCount++] = String.valueOf(threadCount);
        activity.commandArgs[activity.argCount++] = "-i";
        activity.commandArgs[activity.argCount++] = "file://parcelFd:" + fileFD;
        activity.commandArgs[activity.argCount++] = "-t";
        activity.commandArgs[activity.argCount++] = "5";
        activity.commandArgs[activity.argCount++] = "-max_muxing_queue_size";
        activity.commandArgs[activity.argCount++] = "1024";
        activity.appendScaleArgs();
        activity.appendVideoCodecArgs();
        activity.appendAudioCodecArgs();
        activity.commandArgs[activity.argCount++] = fileOut;
        Log.v("AnySizeRateActivity", "doTranscode : command line : " + Arrays.toString(activity.commandArgs));
        if (activity.transcodeBinder != null) {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.commandArgs, activity.argCount);
        }
        Toast.makeText(activity.getApplicationContext(),
                activity.getString(R.string.anysizerate_activity_try_transcode_toast), Toast.LENGTH_LONG).show();
    }

    /**
     * Receives the binding started in onCreate. The service's binder must implement
     * TranscodeBinderInterface, or the cast fails.
     */
    public class TranscodeServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            transcodeBinder = (TranscodeBinderInterface) iBinder;
            Log.v("AnySizeRateActivity", "onServiceConnected , mTranscodeBinder is " + transcodeBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate, the service binding and the finish receiver.
        super.onDestroy();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
    }

    @Override
    public void onPause() {
        // When the screen is left during a run, the service is asked to go to the foreground, with
        // this class passed along. onResume asks it to leave the foreground.
        super.onPause();
        MobclickAgent.onPause(this);
        if (transcodeState == 101) {
            if (transcodeBinder != null) {
                transcodeBinder.startServiceForeground(AnySizeRateActivity.class);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // CalviTec.checkBackgroundTimeout runs on each resume, before the analytics call.
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
        if (transcodeBinder != null) {
            // Called on every resume, whether or not the foreground was started in onPause.
            transcodeBinder.stopServiceForeground();
        }
    }

    @Override
    public void onIndex(int index) {
        Log.v("AnySizeRateActivity", "onListener progress is " + index);
        popupHandler.sendEmptyMessage(index);
    }

    /**
     * Handles three kinds of message: -100 fills the info dialog, -200 marks failure, and anything
     * else is progress. Returning false lets the Handler's own handleMessage run as well.
     */
    public Handler popupHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == -100) {
                // The popup reads only the output file and CalviTec fields, so it shows the last
                // run's result even after new seek-bar changes.
                String strTemp = getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(outFilePath);
                infoFileNameView.setText(strTemp);

                File file = new File(outFilePath);

                if (file.exists()) {
                    String strFileSize = FileUtils.formatFileSize(file.length());
                    strTemp = getString(R.string.main_activity_filesize_text) + strFileSize;
                    infoFileSizeView.setText(strTemp);

                    // Done in double arithmetic. For example, a 50,000,000-byte source and a
                    // 12,500,000-byte output give "4.00". A zero-length output gives Infinity, not
                    // an exception.
                    double sizeReduceRate = (double) CalviTec.lastCheckTime / file.length();
                    strTemp = getString(R.string.video_info_popup_reduce_rate_text) + String.format("%.2f", sizeReduceRate);
                    infoReduceRateView.setText(strTemp);

                    long date = file.lastModified();
                    // The modified time is formatted in the device's default time zone.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    strTemp = formatter.format(new Date(date));

                    strTemp = getString(R.string.video_info_popup_file_date_text) + strTemp;
                    infoDateView.setText(strTemp);
                }

                strTemp = getString(R.string.video_info_popup_file_path_text) + outFilePath;
                infoPathView.setText(strTemp);

                // 读取输出文件的时长、分辨率和码率
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                FileInputStream inputStream = null;
                try {
                    // The retriever reads through an open descriptor. FileUtils.releaseRetriever
                    // in the finally block gets both the retriever and the stream on every path.
                    inputStream = new FileInputStream(new File(outFilePath).getAbsolutePath());
                    mmr.setDataSource(inputStream.getFD());
                    durationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    probedBitrateText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    Log.d("AnySizeRateActivity", "getVidInfoDuration 1 :" + width + "," + height + ", bps " + probedBitrateText);
                    // Both width and height must be present to use the file's own size. Otherwise
                    // the requested size is shown instead.
                    if (width != null && height != null) {
                        videoWidth = Integer.parseInt(width);
                        videoHeight = Integer.parseInt(height);
                    } else {
                        videoWidth = outWidth;
                        videoHeight = outHeight;
                    }
                } catch (IOException e) {
                    durationText = "";
                    videoWidth = outWidth;
                    videoHeight = outHeight;
                } finally {
                    FileUtils.releaseRetriever(mmr, inputStream);
                }

                strTemp = durationText;
                if (strTemp != null && strTemp.length() > 0) {
                    // For example, 3,725,000 ms is 3725 s: hour 1, min (3725 % 3600) / 60 = 2,
                    // second 5, giving "01:02:05".
                    long durationMills = Integer.parseInt(durationText);
                    long duration = durationMills / 1000;
                    // 超过一天的部分不计入小时
                    long hour = (duration % 86400) / 3600;
                    long min = (duration % 3600) / 60;
                    long second = duration % 60;

                    StringBuilder sb = new StringBuilder();
                    String hourStr = String.format("%02d", hour);
                    sb.append(hourStr).append(":");
                    String minStr = String.format("%02d", min);
                    sb.append(minStr).append(":");
                    String secondStr = String.format("%02d", second);
                    sb.append(secondStr);
                    durationText = sb.toString();
                } else {
                    // A missing or empty duration shows "00:00:00".
                    durationText = "00:00:00";
                }

                strTemp = getString(R.string.video_info_popup_duration_text) + durationText;
                durationText = strTemp;
                infoDurationView.setText(durationText);

                strTemp = getString(R.string.video_info_popup_resolution_text) + videoWidth
                        + "x" + videoHeight;
                infoResolutionView.setText(strTemp);

                // The frame-rate row shows CalviTec.targetPath, the value stored by message 24.
                strTemp = getString(R.string.video_info_popup_framerate_text) + CalviTec.targetPath;
                infoFrameRateView.setText(strTemp);

                // A missing bitrate shows 0. The "%,d" format then groups the digits, such as
                // "1,234,567".
                int bitrate = probedBitrateText != null && probedBitrateText.length() > 0
                        ? Integer.parseInt(probedBitrateText) : 0;

                String strBps = String.format("%,d", bitrate);
                strTemp = getString(R.string.video_info_popup_bps_text) + strBps + " bit/s";
                infoBpsView.setText(strTemp);

            } else if (message.what == -200) {
                // Failure resets the state to 102 so the buttons work again, and deletes whatever
                // output exists at outFilePath.
                transcodingStatusView.setText(R.string.transcode_activity_transcode_failure_text);
                transcodeState = 102;
                FileUtils.deleteFile(AnySizeRateActivity.this, outFilePath);
            } else {
                // message.what is the percentage. It is shown as text and set on the progress bar
                // as is.
                String strTemp = String.valueOf(message.what) + "%";
                progressText.setText(strTemp);
                progressBar.setProgress(message.what);
                // Completion is any value of 100 or more. It sets state 102, scans the output, and
                // applies the vibrate and keep-screen preferences.
                if (message.what >= 100) {
                    transcodeState = 102;
                    transcodingStatusView.setText(R.string.transcode_activity_done_transcoding_text);
                    // The media scan runs only for outputs written under external storage, that is
                    // at or below Q or without androidRSupported, and only if the file exists.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !androidRSupported) {
                        File file = new File(outFilePath);
                        if (file.exists()) {
                            MediaScanHelper scanHelper = new MediaScanHelper(AnySizeRateActivity.this);
                            scanHelper.target = file;
                            scanHelper.mimeType = "video/*";
                            scanHelper.scanner.connect();
                        }
                    }
                    SharedPreferences sharedPreferences = getSharedPreferences("CalviTecPreference", MODE_PRIVATE);
                    // Both preferences default to true: vibrate for 1 second, and keep the
                    // screen-on flag.
                    boolean isVibrator = sharedPreferences.getBoolean("isVibrator", true);
                    boolean isKeepScreenOn = sharedPreferences.getBoolean("isKeepScreenOn", true);
                    if (isVibrator) {
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000L);
                    }
                    if (!isKeepScreenOn) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
            return false;
        }
    });

    /**
     * Every message carries the probe's text under "value", which may be null or empty. Each code
     * updates one source field, a CalviTec field or a view.
     */
    public Handler serviceMessageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int what = message.what;
            Bundle bundle = message.getData();
            String value = bundle.getString("value");

            switch (message.what) {
                // Codes 24, 30 and 33 each store a non-empty value into a CalviTec field and
                // ignore empty ones.
                case 24:
                    if (value != null && value.length() > 0) {
                        CalviTec.targetPath = value;
                    }
                    break;
                case 30:
                    if (value != null && value.length() > 0) {
                        CalviTec.cachePath = value;
                    }
                    break;
                case 33:
                    if (value != null && value.length() > 0) {
                        CalviTec.locale = value;
                    }
                    break;
                case 11: {
                    // The format label comes from videoPath through FileUtils, not from "value",
                    // and is also kept in CalviTec.appChannel.
                    String format = FileUtils.getFileFormat(videoPath);
                    if (fileFormatView != null && format != null && format.length() > 0) {
                        String strTemp = getString(R.string.main_activity_fileformat_text) + format;
                        fileFormatView.setText(strTemp);
                        CalviTec.appChannel = format;
                    }
                }
                    break;
                case 12:
                    // A value that is not numeric throws NumberFormatException here. A value of 0
                    // or less leaves both start buttons refusing to run.
                    probedDuration = Integer.parseInt(value);
                    break;
                case 13: {
                    if (durationView != null && value != null && value.length() > 0) {
                        String strTemp = getString(R.string.main_activity_duration_text) + value;
                        durationView.setText(strTemp);
                    }
                }
                break;
                // The size message also derives the output path, so the path and its CRC suffix
                // are only known once the size has been reported.
                case 14: {
                    if (fileSizeView != null && value != null && value.length() > 0) {
                        long size = Long.parseLong(value);
                        // The source size is kept in CalviTec.lastCheckTime. The info popup divides
                        // it by the output size to get the reduce ratio.
                        CalviTec.lastCheckTime = size;
                        String strTemp = getString(R.string.main_activity_filesize_text) + FileUtils.formatFileSize(size);
                        fileSizeView.setText(strTemp);
                        // Before any drag, the estimated output size is the source size, matching
                        // the bitrate bar's 100%.
                        String strOutSize = getString(R.string.anysizerate_activity_bitrate_outfilesize_text) + FileUtils.formatFileSize(size);
                        outFileSizeView.setText(strOutSize);

                        // The CRC is taken over the whole displayed label, so the suffix depends
                        // on both the size and the label's localized text.
                        CRC32 crc32 = new CRC32();
                        crc32.update(strTemp.getBytes());
                        String strCrc = String.valueOf(crc32.getValue());
                        CalviTec.appLabel = strCrc;

                        String input = inFilePath;
                        // Above Q with androidRSupported, outputs go under the app's own Movies
                        // folder; otherwise under the external storage root. mkdirs creates the
                        // vout folder if it is missing.
                        File output = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
                                && androidRSupported ? getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                                : Environment.getExternalStorageDirectory();

                        File outFilesPath = new File(output, "cn.calvitec/vout/");
                        if (!outFilesPath.exists()) {
                            outFilesPath.mkdirs();
                        }
                        String isName = FileUtils.getFileNameWithoutExtension(input);
                        // For example, input "clip.mov" becomes "<root>/cn.calvitec/vout/clip_"
                        // plus six CRC digits. withFormatExtension then appends the container
                        // extension, e.g. ".mp4" when viewCount is 101.
                        String outputFileName = outFilesPath + "/" + isName;
                        // The suffix is the first six characters of the CRC's decimal text, or
                        // fewer if it is shorter. "_MIO" is used only when the label is empty.
                        if (CalviTec.appLabel != null && CalviTec.appLabel.length() > 0) {
                            outputFileName += "_" + CalviTec.appLabel.substring(0, Math.min(6, CalviTec.appLabel.length()));
                        } else {
                            outputFileName += "_MIO";
                        }
                        String type = FileUtils.getFileFormat(input);
                        Log.d("AnySizeRateActivity", "type is " + type + ",outfileName is " + outputFileName + ",selectedOutFormat is " + CalviTec.viewCount);

                        outFileName = outputFileName;
                        outFormatName = type;
                        outputFileName = withFormatExtension(outputFileName);
                        outFilePath = outputFileName;

                        // The edit box shows the path without its storage root. For example,
                        // "<root>/cn.calvitec/vout/clip_123456.mp4" shows as
                        // "/cn.calvitec/vout/clip_123456.mp4". The app folder is checked first.
                        String externalRoot = Environment.getExternalStorageDirectory().toString();
                        String externalScoped = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                        String pathTemp = outFilePath;
                        if (pathTemp.contains(externalScoped)) {
                            pathTemp = outFilePath.replace(externalScoped, "");
                        } else if (outFilePath.contains(externalRoot)) {
                            pathTemp = outFilePath.replace(externalRoot, "");
                        }

                        outFilePathEdit.setText(pathTemp);
                        // Once the output path is known, the status line changes to the note
                        // prompting the user to set size and rate.
                        if (transcodingStatusView != null) {
                            transcodingStatusView.setText(getString(R.string.anysizerate_activity_set_sizerate_note_text));
                        }
                    }
                    break;
                }
                case 15: {
                    // Shows the probed rate on both the source line and the output line. It only
                    // resets the bar to 100%; outBitrate itself is set by message 16.
                    if (fileBitrateView != null && value != null && value.length() > 0) {
                        String strTemp = getString(R.string.main_activity_file_bitrate_text) + value + " bps";
                        fileBitrateView.setText(strTemp);

                        strTemp = getString(R.string.anysizerate_activity_bitrate_text_view) + value + " bps";
                        bitrateView.setText(strTemp);

                        bitrateSeekBar.setProgress(100);
                        bitrateSeekBarText.setText("100%");
                    }
                    break;
                }
                case 16: {
                    // Without a probed value, the rate is read by MediaMetadataRetriever from
                    // videoPath. If that also gives nothing, the rate becomes 0 and the start
                    // buttons refuse it.
                    if (value != null && value.length() > 0) {
                        sourceBitrate = Long.valueOf(value);
                    } else {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(videoPath);
                        } catch (IllegalArgumentException e) {
                            Log.e("AnySizeRateActivity", "handleMessage : 16 , mmr IllegalArgumentException", e);
                        }
                        String bps = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                        FileUtils.releaseRetriever(mmr, null);
                        sourceBitrate = bps != null && bps.length() > 0 ? Long.valueOf(bps) : 0L;
                    }
                    // The output rate restarts at the source rate, matching the 100% shown on the
                    // bitrate bar.
                    outBitrate = sourceBitrate;
                    break;
                }
                case 20:
                    if (value != null && value.length() > 0) {
                        CalviTec.outputDirectory = value;
                    }
                    break;
                case 21: {
                    // Without a probed width, the retriever reads it from videoPath. A null or
                    // non-numeric result is caught below.
                    if (value == null || value.length() == 0) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(videoPath);
                        } catch (IllegalArgumentException e) {
                            Log.e("AnySizeRateActivity", "handleMessage : 21 , mmr IllegalArgumentException", e);
                        }
                        value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        FileUtils.releaseRetriever(mmr, null);
                    }
                    sourceWidthText = value;
                    try {
                        // If parsing fails, sourceWidth, outWidth and CalviTec.width keep whatever
                        // values they had before.
                        sourceWidth = Integer.parseInt(value);
                        outWidth = sourceWidth;
                        CalviTec.width = sourceWidth;
                    } catch (NumberFormatException e) {
                        Log.e("AnySizeRateActivity", "handleMessage : 21 , parseInt NumberFormatException", e);
                    }
                    break;
                }
                case 22: {
                    // Height follows the same fallback as width. The resolution text is then built
                    // from sourceWidthText and this value, so it can show "nullx..." when the
                    // width message never arrived.
                    if (value == null || value.length() == 0) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(videoPath);
                        } catch (IllegalArgumentException e) {
                            Log.e("AnySizeRateActivity", "handleMessage : 22 , mmr IllegalArgumentException", e);
                        }
                        value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        FileUtils.releaseRetriever(mmr, null);
                    }
                    try {
                        sourceHeight = Integer.parseInt(value);
                        outHeight = sourceHeight;
                        CalviTec.height = sourceHeight;
                    } catch (NumberFormatException e) {
                        Log.e("AnySizeRateActivity", "handleMessage : 22 , parseInt NumberFormatException", e);
                    }
                    if (resolutionView != null && value != null && value.length() > 0) {
                        String strResolution = getString(R.string.anysizerate_activity_resolution_text_view)
                                + sourceWidthText + "x" + value;
                        resolutionView.setText(strResolution);
                        // Both the bar and its text are reset to 100% for the new file.
                        // setProgress reports fromUser false, so outWidth/outHeight keep the
                        // source size.
                        resolutionSeekBar.setProgress(100);
                        resolutionSeekBarText.setText("100%");
                        // The source size is also published as "WxH" in CalviTec.sourcePath.
                        CalviTec.sourcePath = sourceWidthText + "x" + value;
                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public void onNameResult(int what, String notify) {
        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putString("value", notify);
        message.setData(bundle);
        serviceMessageHandler.sendMessage(message);
    }
}
