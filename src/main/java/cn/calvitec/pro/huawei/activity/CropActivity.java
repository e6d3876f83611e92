/*
 * Lets the user pick a video, scrub through its frames, draw a crop rectangle with an optional
 * aspect ratio, and then crop the video into a new file, optionally rescaling it. The crop runs by
 * handing an ffmpeg argument list to a bound transcode service. A pick goes through
 * ACTION_GET_CONTENT and onActivityResult into loadVideo, which opens a MediaMetadataRetriever for
 * frame previews and sends an ffprobe argument list to the service. Probe values come back through
 * onNameResult into messageHandler, which stores source size, duration and related values (many in
 * static CalviTec fields) and rebuilds outPath. The transcode button turns the crop rectangle into
 * integer pixel fields and offers resolution presets; confirmOverwrite and startTranscode run the
 * crop, and percentages return through onIndex into progressHandler. Every binder call is skipped
 * until onServiceConnected stores transcodeBinder, because binding is asynchronous.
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
import android.graphics.RectF;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.callback.IndexCallback;
import app.ui.callback.NameResultCallback;
import app.ui.listener.CropConfirmListener;
import app.ui.listener.CropDialogListener;
import app.ui.listener.CropPreset360Listener;
import app.ui.listener.CropPreset480Listener;
import app.ui.listener.CropRenameClickListener;
import app.ui.listener.CropStartClickListener;
import app.ui.listener.CropTo1080ClickListener;
import app.ui.listener.CropTo576ClickListener;
import app.ui.listener.CropTo720ClickListener;
import app.ui.listener.CropTo960ClickListener;
import app.ui.listener.RightPopupMenu;
import app.dialogs.CustomDialog;
import app.dialogs.MediaScanHelper;

import app.util.FileUtils;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.crop.CropImageView;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

import com.umeng.analytics.MobclickAgent;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * Receives two kinds of callback from the transcode service: onIndex carries crop progress in
 * percent, and onNameResult carries probe values tagged with a message code. Both are re-posted to
 * handlers created with this activity, so every UI update happens on the main thread.
 */
public class CropActivity extends Activity implements IndexCallback, NameResultCallback {

    private final static String TAG = "CropActivity";
    /**
     * Processor count, at least 1. It is passed after "-threads" to both the ffprobe and the
     * ffmpeg command lines.
     */
    public final static int THREAD_COUNT
            = Math.max(1, Runtime.getRuntime().availableProcessors());

    // transcode states
    private final static int IDLE = 100;
    /**
     * Set by confirmOverwrite just before startTranscode. Every guard in this class compares only
     * against this value: while it holds, back and choose open the interrupt dialog, and the other
     * buttons show a toast and return.
     */
    private final static int TRANSCODING = 101;
    /**
     * Set by progressHandler on both completion and failure. Because guards test only for
     * TRANSCODING, this state behaves exactly like IDLE.
     */
    private final static int STOP_TRANSCODE = 102;

    // progress handler messages, other values are the progress in percent
    private final static int MSG_SET_VIDEO_INFO = -100;
    /**
     * Both codes are negative so that they cannot collide with the 0 to 100 progress values that
     * onIndex sends through the same progressHandler as plain message codes.
     */
    private final static int MSG_FAILURE_PROGRESS = -200;

    // media info handler messages
    private final static int MSG_INFILE_CHANNEL = 11;
    /**
     * The codes below arrive as the "what" value of onNameResult and are dispatched by
     * messageHandler. Any other code is ignored there.
     */
    private final static int MSG_PARSED_VALUE = 12;
    private final static int MSG_INFILE_SIZE = 14;
    private final static int MSG_DURATION_IN_MS = 17;
    private final static int MSG_HWDEVICE = 20;
    private final static int MSG_VIDEO_WIDTH = 21;
    private final static int MSG_VIDEO_HEIGHT = 22;
    private final static int MSG_MEDIACODEC = 30;
    private final static int MSG_LOCALE = 33;
    /**
     * Bundle key under which onNameResult stores a probe value and messageHandler reads it back.
     */
    private final static String MEDIA_INFO_KEY = "value";

    /**
     * Filesystem path resolved from the picked Uri. The width and height fallbacks in
     * messageHandler open their own retrievers on this path.
     */
    public String videoPath = null;
    /**
     * Input path used both for the ffmpeg "-i" argument and as the base of buildOutPath. loadVideo
     * copies it from videoPath.
     */
    public String inPath;
    /**
     * Output path before the extension, including the "_" tag suffix. buildOutPath passes it to
     * appendExtension.
     */
    public String outFileName;
    public String outFormat;
    public EditText outPathEdit;
    /**
     * Full output path. It stays null until a path has been built, and the play, info and share
     * buttons refuse to act while it is null or names no existing file.
     */
    public String outPath;
    /**
     * Count of valid leading entries in ffmpegArgs. The array is reused by every probe and
     * transcode, so entries beyond argCount can be left over from a longer earlier command; only
     * the first argCount entries are passed on.
     */
    public int argCount;
    public String bitrate;
    public String videoWidthText;
    public int videoWidth;
    public int videoHeight;
    /**
     * Shared argument buffer of 256 slots. Each command here fills at most 22 entries.
     */
    public String[] ffmpegArgs = new String[256];
    /**
     * Holds the output's duration in milliseconds as text after getVidInfo runs. progressHandler
     * then overwrites it with the formatted duration label, which is safe only because getVidInfo
     * reloads it before every parse.
     */
    public String durationMs;
    /**
     * One of IDLE, TRANSCODING or STOP_TRANSCODE. onCreate sets it to IDLE as its last step.
     */
    public int transcodeState;
    public ProgressBar transcodeProgress;
    public TextView transcodeStatusText;
    /**
     * Filled from MSG_PARSED_VALUE. The transcode button refuses to start while this is zero or
     * negative, so a probe must have reported a positive value first.
     */
    public int parsedValue;
    /**
     * True while no input has been chosen. loadVideo clears it once a path resolves.
     */
    public boolean noInputFile = false;
    public ImageView backImageView;
    public ImageView moreImageView;
    public Button prevButton;
    public Button doTranscodeButton;
    public Button playButton;
    public Button infoButton;
    public Button shareButton;
    public Button manageButton;

    // var for video info popup window
    public TextView fileNameText;
    public TextView fileSizeText;
    public TextView durationText;
    public TextView resolutionText;
    public TextView bpsText;
    public TextView fileDateText;
    public TextView filePathText;
    public CalviTec calviTec;
    /**
     * Null until onServiceConnected. Every call on it in this class checks for null first and is
     * skipped silently when the service is not yet bound.
     */
    public TranscodeBinderInterface transcodeBinder;
    public TranscodeConnection serviceConnection;
    /**
     * Set when the user confirms the interrupt dialog while bound, and cleared when progress
     * reaches 100.
     */
    public boolean transcodeCancelled;
    /**
     * When true on API levels above Q, the output goes to the app's Movies directory, the input is
     * probed through a content file descriptor, and the media scan after completion is skipped.
     */
    public boolean useAppStorage = false;
    /**
     * Checked by the choose and transcode buttons; while false they only show a denial toast.
     */
    public boolean permissionGranted = true;
    /**
     * When false, startTranscode appends a scale filter sized from CalviTec.timeoutSeconds and
     * CalviTec.retryLimit after the crop filter.
     */
    public boolean keepOriginalSize = true;
    /**
     * Source duration from the probe. The seek bar maps its 0 to 100 progress onto this range.
     */
    public int videoDurationMs = 0;
    /**
     * Created on the main thread by loadVideo. seekFrame does nothing while it is null, so no
     * frame can be requested before a video is loaded.
     */
    public Handler frameHandler;
    /**
     * Created once and reused. It reads frameTimeMs, keepCropRect and cropRect when it runs, so
     * each post shows the most recently requested time.
     */
    public Runnable seekFrameRunnable;
    /**
     * Retriever that supplies preview frames. It is replaced on each loadVideo and released in
     * onDestroy.
     */
    public MediaMetadataRetriever frameRetriever;
    public CropImageView cropImageView;
    public ImageView thumbnailView;
    public SeekBar timeSeekBar;
    public RadioGroup cropRatioGroup;
    public RadioButton ratio43Radio;
    public RadioButton ratio34Radio;
    public RadioButton ratio169Radio;
    public RadioButton ratio916Radio;
    public RadioButton ratio11Radio;
    public RadioButton ratioAnyRadio;
    /**
     * Crop rectangle captured by seekFrame before a new frame is shown, so the runnable can
     * restore it.
     */
    public RectF cropRect = null;
    public boolean keepCropRect;
    /**
     * Time in milliseconds of the frame that seekFrameRunnable should show next.
     */
    public long frameTimeMs;

    /**
     * Crop rectangle in source video pixels, computed from the crop view when the transcode button
     * is pressed. startTranscode builds the crop filter from these values and updateOutputSize
     * sizes presets from them.
     */
    public int cropLeft;
    public int cropTop;
    public int cropWidth;
    public int cropHeight;

    /**
     * Size of the output file shown in the info dialog. getVidInfo falls back to
     * CalviTec.timeoutSeconds and CalviTec.retryLimit when the size cannot be read.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Closes this activity when the matching broadcast arrives. onCreate registers it and
     * onDestroy unregisters it.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive: " + intent);
            CropActivity.this.finish();
        }
    };

    /**
     * Binds the transcode service, builds the layout, wires every control, and leaves the activity
     * in the IDLE state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalviTec.backgroundTimestamp = 0L;

        IntentFilter finishFilter =
                new IntentFilter("cn.calvitec.pro.huawei.finish.activity");
        registerReceiver(finishReceiver, finishFilter);

        serviceConnection = new TranscodeConnection();
        // Binding completes later through TranscodeConnection, so transcodeBinder is still null
        // for the rest of onCreate.
        bindService(new Intent(this, Transcode.class), serviceConnection, BIND_AUTO_CREATE);

        // A custom title must be requested before setContentView, and its layout can only be
        // applied after it, so these three calls have to stay in this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_crop);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.crop_activity_title_bar);
        // Keeps the screen on while this activity is visible. progressHandler clears the flag
        // after a finished crop when the isKeepScreenOn preference is false.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE);
        calviTec = CalviTec.instance;
        CalviTec.deviceModel = null;

        outPathEdit = findViewById(R.id.crop_activity_outfile_path_edit_text_id);
        inPath = CalviTec.deviceModel;
        if(inPath == null) {
            noInputFile = true;
        } else{
            noInputFile = false;
            outPath = buildOutPath(inPath);
            // The app Movies directory is tested first because it normally lies inside external
            // storage. Stripping the longer prefix first leaves the shortest display path, for
            // example "/cn.calvitec/cropvout/a_MIO.mp4".
            String externalDir = Environment.getExternalStorageDirectory().toString();
            String moviesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();

            String disPath = outPath;
            if (outPath.contains(moviesDir)) {
                disPath = outPath.replace(moviesDir, "");
            } else if (outPath.contains(externalDir)) {
                disPath = outPath.replace(externalDir, "");
            }
            outPathEdit.setText(disPath);

        }
        // The crop view is as wide as the screen and 12/16 of that in height. For example, a 1080
        // px wide display gives an 810 px high crop area.
        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setDebug(false);
        cropImageView.setGuideShowMode(CropImageView.GuideShowMode.SHOW_ON_TOUCH);
        ViewGroup.LayoutParams cropLayoutParams = cropImageView.getLayoutParams();
        cropLayoutParams.width = getResources().getDisplayMetrics().widthPixels;
        cropLayoutParams.height = cropLayoutParams.width * 12 / 16;
        cropImageView.setLayoutParams(cropLayoutParams);

        thumbnailView = findViewById(R.id.crop_activity_video_image_view_id);
        // The thumbnail gets the same LayoutParams object, so it covers exactly the area of the
        // crop view it stands in for.
        thumbnailView.setLayoutParams(cropLayoutParams);

        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mMoreImageView onClick");
                // A tap opens the picker only while the thumbnail still shows the placeholder
                // drawable R.drawable.shipin. Comparing constant states is how the current
                // drawable is matched against that resource.
                Drawable.ConstantState beforeState = thumbnailView.getDrawable().getConstantState();
                Drawable.ConstantState afterState =
                        getResources().getDrawable(R.drawable.shipin).getConstantState();

                if (beforeState.equals(afterState)) {
                    chooseVidBtnonClick(v);
                }
            }
        });

        timeSeekBar = findViewById(R.id.crop_activity_video_time_seekbar_id);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so the setProgress(0) call in loadVideo does not trigger
                // an extra frame load. For example, with a 60000 ms video, progress 25 requests
                // the frame at 15000 ms.
                if (fromUser) {
                    seekFrame(false, videoDurationMs * progress / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        cropRatioGroup = findViewById(R.id.crop_activity_radiogroup_id);
        ratio43Radio = findViewById(R.id.crop_activity_43_radiobutton_id);
        ratio34Radio = findViewById(R.id.crop_activity_34_radiobutton_id);
        ratio169Radio = findViewById(R.id.crop_activity_169_radiobutton_id);
        ratio916Radio = findViewById(R.id.crop_activity_916_radiobutton_id);
        ratio11Radio = findViewById(R.id.crop_activity_11_radiobutton_id);
        ratioAnyRadio = findViewById(R.id.crop_activity_any_radiobutton_id);


        cropRatioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to a crop mode. The "any" button and any unmatched id
                // both select FREE.
                if (ratio43Radio.getId() == cropRatioGroup.getCheckedRadioButtonId()) {
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_4_3);

                } else if (ratio34Radio.getId() == cropRatioGroup.getCheckedRadioButtonId()) {
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_4);

                } else if (ratio169Radio.getId() == cropRatioGroup.getCheckedRadioButtonId()) {
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);

                } else if (ratio916Radio.getId() == cropRatioGroup.getCheckedRadioButtonId()) {
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);

                } else if (ratio11Radio.getId() == cropRatioGroup.getCheckedRadioButtonId()) {
                    cropImageView.setCropMode(CropImageView.CropMode.SQUARE);

                } else {
                    cropImageView.setCropMode(CropImageView.CropMode.FREE);

                }
            }
        });
        transcodeStatusText = findViewById(R.id.crop_activity_transcoding_text_view_id);
        transcodeProgress = findViewById(R.id.crop_activity_progressbar);
        // The progress bar starts empty; progressHandler moves it as onIndex reports percentages.
        transcodeProgress.setProgress(0);

        backImageView = findViewById(R.id.crop_activity_back_image_view);
        moreImageView = findViewById(R.id.crop_activity_more_image_view);
        prevButton = findViewById(R.id.crop_activity_prev_btn_id);
        doTranscodeButton = findViewById(R.id.crop_activity_do_transcode_btn_id);
        playButton = findViewById(R.id.crop_activity_result_play_video_btn_id);
        infoButton = findViewById(R.id.crop_activity_result_video_info_btn_id);
        shareButton = findViewById(R.id.crop_activity_result_share_btn_id);
        manageButton = findViewById(R.id.crop_activity_manage_vout_btn_id);


        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mBackImageView onClick");
                // Leaving during a crop first asks whether to interrupt it; otherwise the activity
                // simply finishes.
                if (transcodeState == TRANSCODING) {
                    showInterruptDialog();
                } else {
                    finish();
                }
            }
        });
        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mMoreImageView onClick");
                RightPopupMenu popupMenu = new RightPopupMenu(
                        CropActivity.this, moreImageView);
                popupMenu.showPopup();
            }
        });

        //Choose video
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mChooseVidBtn onClick");
                if (!permissionGranted) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.main_activity_permission_deny_toast),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (transcodeState == TRANSCODING) {
                    showInterruptDialog();
                } else {

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                    intent.setType("video/*");
                    // onActivityResult only handles results that carry this request code.
                    startActivityForResult(intent, 31415);
                }
            }
        });

        //Do transcode
        doTranscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mDoTranscodeBtn onClick");
                if (!permissionGranted) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.main_activity_permission_deny_toast),
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // The checks run in this order, so a running crop wins over a missing input, and a
                // missing input wins over a failed probe. Only the first failing check shows its
                // toast.
                boolean canTranscode = true;
                if (transcodeState == TRANSCODING) {
                    Toast.makeText(CropActivity.this,
                            R.string.crop_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    canTranscode = false;
                } else if (noInputFile) {
                    Toast.makeText(CropActivity.this,
                            R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    canTranscode = false;
                } else if (parsedValue <= 0) {
                    Toast.makeText(CropActivity.this,
                            R.string.main_activity_parse_failure_toast, Toast.LENGTH_SHORT).show();
                    canTranscode = false;
                }
                if (canTranscode) {

                    // Integer crop values come from the crop view's rectangle in video pixels.
                    // Left and top are rounded up, width and height are rounded down. For example,
                    // left 10.3 and width 199.8 become 11 and 199.
                    RectF cropRectF = cropImageView.getActualCropRect();
                    cropLeft = (int) Math.ceil(cropRectF.left);
                    cropTop = (int) Math.ceil(cropRectF.top);
                    cropWidth = (int) Math.floor(cropRectF.right - cropRectF.left);
                    cropHeight = (int) Math.floor(cropRectF.bottom - cropRectF.top);
                    View popView = LayoutInflater.from(CropActivity.this)
                            .inflate(R.layout.resolution_popup_window_layout, null);
                    PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setContentView(popView);
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(true);
                    // A background drawable is set so that, together with setOutsideTouchable, a
                    // touch outside the popup can dismiss it on older platform versions.
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());

                    // A preset entry is made visible only when the crop's shorter side is strictly
                    // larger than that preset. For example, an 800x600 crop has minSide 600, which
                    // shows 240 through 576 and leaves 720 and above untouched.
                    int minSide = cropWidth > cropHeight ? cropHeight : cropWidth;
                    TextView crop240pTextView = popView.findViewById(R.id.resolution_popup_window_240p_text_view_id);
                    ImageView blankImage240 = popView.findViewById(R.id.resolution_popup_window_blank_image240_view_id);
                    if (minSide > 240) {
                        crop240pTextView.setVisibility(View.VISIBLE);
                        blankImage240.setVisibility(View.VISIBLE);
                    }

                    TextView crop360pTextView = popView.findViewById(R.id.resolution_popup_window_360p_text_view_id);
                    ImageView blankImage360 = popView.findViewById(R.id.resolution_popup_window_blank_image360_view_id);
                    if (minSide > 360) {
                        crop360pTextView.setVisibility(View.VISIBLE);
                        blankImage360.setVisibility(View.VISIBLE);
                    }
                    TextView crop480pTextView = popView.findViewById(R.id.resolution_popup_window_480p_text_view_id);
                    ImageView blankImage480 = popView.findViewById(R.id.resolution_popup_window_blank_image480_view_id);
                    if (minSide > 480) {
                        crop480pTextView.setVisibility(View.VISIBLE);
                        blankImage480.setVisibility(View.VISIBLE);
                    }

                    TextView crop576pTextView = popView.findViewById(R.id.resolution_popup_576p_text_view_id);
                    ImageView blankImage576 = popView.findViewById(R.id.resolution_popup_window_blank_image576_view_id);
                    if (minSide > 576) {
                        crop576pTextView.setVisibility(View.VISIBLE);
                        blankImage576.setVisibility(View.VISIBLE);
                    }
                    TextView crop720pTextView = popView.findViewById(R.id.resolution_popup_window_720p_text_view_id);
                    ImageView blankImage720 = popView.findViewById(R.id.resolution_popup_window_blank_image720_view_id);
                    if (minSide > 720) {
                        crop720pTextView.setVisibility(View.VISIBLE);
                        blankImage720.setVisibility(View.VISIBLE);
                    }

                    TextView crop960pTextView = popView.findViewById(R.id.resolution_popup_window_960p_text_view_id);
                    ImageView blankImage960 = popView.findViewById(R.id.resolution_popup_window_blank_image960_view_id);
                    if (minSide > 960) {
                        crop960pTextView.setVisibility(View.VISIBLE);
                        blankImage960.setVisibility(View.VISIBLE);
                    }

                    TextView crop1080pTextView = popView.findViewById(R.id.resolution_popup_window_1080p_text_view_id);
                    ImageView blankImage1080 = popView.findViewById(R.id.resolution_popup_window_blank_image1080_view_id);
                    if (minSide > 1080) {
                        crop1080pTextView.setVisibility(View.VISIBLE);
                        blankImage1080.setVisibility(View.VISIBLE);
                    }

                    // The original-resolution entry is not tested against minSide, so it is the
                    // one choice available for every crop size.
                    TextView originalResolutionTextView = popView.findViewById(R.id.resolution_popup_window_original_text_view_id);
                    originalResolutionTextView.setText(getString(R.string.crop_activity_original_res_text));

                    // Each entry gets its own listener object, which receives this activity and
                    // the popup window so it can act on the activity and close the popup.
                    crop240pTextView.setOnClickListener(new CropDialogListener(CropActivity.this, popupWindow));

                    crop360pTextView.setOnClickListener(new CropPreset360Listener(CropActivity.this, popupWindow));
                    crop480pTextView.setOnClickListener(new CropPreset480Listener(CropActivity.this, popupWindow));
                    crop576pTextView.setOnClickListener(new CropTo576ClickListener(CropActivity.this, popupWindow));
                    crop720pTextView.setOnClickListener(new CropTo720ClickListener(CropActivity.this, popupWindow));
                    crop960pTextView.setOnClickListener(new CropTo960ClickListener(CropActivity.this, popupWindow));
                    crop1080pTextView.setOnClickListener(new CropTo1080ClickListener(CropActivity.this, popupWindow));
                    originalResolutionTextView.setOnClickListener(new CropStartClickListener(CropActivity.this, popupWindow));

                    // The popup is anchored at the bottom right of the window, 2 px in from the
                    // edge and 55 dp up (converted to pixels), above the button row.
                    popupWindow.showAtLocation(doTranscodeButton, Gravity.BOTTOM | Gravity.RIGHT, 2, FileUtils.dip2px(55.0f));
                }
            }
        });


        // The play, info and share buttons all run the same three guards in the same order: a
        // running crop, no output path, and no output file on disk.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mResultPlayVideoBtn onClick");
                //Play video in output path
                if (transcodeState == TRANSCODING) {
                    Toast.makeText(CropActivity.this,
                            R.string.crop_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (outPath == null) {
                    Toast.makeText(CropActivity.this,
                            R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!FileUtils.isFileExist(outPath)) {
                    Toast.makeText(CropActivity.this,
                            R.string.crop_activity_crop_first_toast_text, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + outPath), "video/*");
                // The viewer is started only if some activity resolves the intent; otherwise a
                // toast replaces the ActivityNotFoundException that startActivity would throw.
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(CropActivity.this,
                            R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT).show();
                }
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mResultVideoInfoBtn onClick");
                //Show video information
                if (transcodeState == TRANSCODING) {
                    Toast.makeText(CropActivity.this,
                            R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (outPath == null) {
                    Toast.makeText(CropActivity.this,
                            R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!FileUtils.isFileExist(outPath)) {
                    Toast.makeText(CropActivity.this,
                            R.string.crop_activity_crop_first_toast_text, Toast.LENGTH_LONG).show();
                    return;
                }

                int layoutId = R.layout.transcode_activity_video_info;
                // The dialog is shown before its window's content is replaced, because the custom
                // layout is installed directly on the window of a dialog that is already showing.
                AlertDialog dialog = new AlertDialog.Builder(CropActivity.this, R.style.MyAlertDialog).show();
                Window window = dialog.getWindow();
                window.setContentView(layoutId);
                dialog.setCanceledOnTouchOutside(true);

                fileNameText = window.findViewById(R.id.video_info_popup_file_name_text_view_id);
                fileSizeText = window.findViewById(R.id.video_info_popup_file_size_text_view_id);
                TextView bitrateTextView = window.findViewById(R.id.video_info_popup_reduce_rate_text_view_id);
                // The size-reduction and frame-rate rows of the shared info layout do not apply to
                // a crop, so they are hidden.
                bitrateTextView.setVisibility(View.GONE);
                resolutionText = window.findViewById(R.id.video_info_popup_resolution_text_view_id);
                TextView framerateText = window.findViewById(R.id.video_info_popup_framerate_text_view_id);
                framerateText.setVisibility(View.GONE);
                durationText = window.findViewById(R.id.video_info_popup_duration_text_view_id);
                bpsText = window.findViewById(R.id.video_info_popup_bps_text_view_id);
                fileDateText = window.findViewById(R.id.video_info_popup_file_date_text_view_id);
                filePathText = window.findViewById(R.id.video_info_popup_file_path_text_view_id);
                // The TextView fields assigned above are filled by progressHandler when
                // MSG_SET_VIDEO_INFO arrives 100 ms later, so they must be assigned before this
                // message is sent.
                progressHandler.sendEmptyMessageDelayed(MSG_SET_VIDEO_INFO, 100L);
            }
        });


        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mResultShareVideoBtn onClick");
                if (transcodeState == TRANSCODING) {
                    Toast.makeText(CropActivity.this,
                            R.string.crop_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (outPath == null) {
                    Toast.makeText(CropActivity.this,
                            R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!FileUtils.isFileExist(outPath)) {
                    Toast.makeText(CropActivity.this,
                            R.string.crop_activity_crop_first_toast_text, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Uri uri = Uri.fromFile(new File(outPath));
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/*");

                startActivity(Intent.createChooser(shareIntent,
                        getResources().getText(R.string.transcode_activity_result_share_btn_text)));

            }
        });

        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mResultManageVoutBtn onClick");
                if (transcodeState == TRANSCODING) {
                    Toast.makeText(CropActivity.this,
                            R.string.crop_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Opens the output manager with the extra "from" set to this class's log tag.
                Intent intent = new Intent(CropActivity.this, ManageVoutActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("from", TAG);
                startActivity(intent);
            }
        });

        // The initial state is set last, after all listeners exist.
        transcodeState = IDLE;
    }

    /**
     * Undoes what onCreate and loadVideo set up: the service binding, the finish receiver, any
     * pending frame request, and the frame retriever.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        if (frameHandler != null) {
            // Drops a frame request that has not yet run, so it cannot touch frameRetriever after
            // the retriever is released below.
            frameHandler.removeCallbacks(seekFrameRunnable);
        }
        if (frameRetriever != null) {
            FileUtils.releaseRetriever(frameRetriever, null);
            frameRetriever = null;
        }
    }

    // Choose video file
    public void chooseVidBtnonClick(View view) {
        Log.v(TAG, "chooseVidBtnonClick onClick");
        if (!permissionGranted) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.main_activity_permission_deny_toast),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (transcodeState == TRANSCODING) {
            showInterruptDialog();
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.setType("video/*");
            startActivityForResult(intent, 31415);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode is " + requestCode + ",resultCode is " + resultCode);
        // Only the request code and the presence of data are tested, not resultCode. A cancelled
        // pick normally returns no data and is ignored.
        if (requestCode == 31415 && data != null) {
            Uri uri = data.getData();
            loadVideo(uri);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");
        if (transcodeState == TRANSCODING) {
            showInterruptDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * While a crop runs, the service is asked to go to the foreground with this class as its
     * target. onResume asks it to leave the foreground again.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (transcodeState == TRANSCODING && transcodeBinder != null) {
            transcodeBinder.startServiceForeground(CropActivity.class);
        }
    }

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
     * Maps CalviTec.viewCount codes 101 to 107 to a file extension. Code 106 and any
     * unknown code fall back to ".mp4".
     */
    public final String appendExtension(String out) {
        return switch (CalviTec.viewCount) {
            case 101 -> out + ".mp4";
            case 102 -> out + ".flv";
            case 103 -> out + ".ts";
            case 104 -> out + ".3gp";
            case 105 -> out + ".mkv";
            case 107 -> out + ".webm";
            default -> out + ".mp4";
        };
    }

    /**
     * Builds "<base>/cn.calvitec/cropvout/<name>_<tag>.<ext>". The base is the app's own Movies
     * directory on API levels above Q when useAppStorage is set, and the external storage root
     * otherwise. The directory is created when it is missing.
     */
    public final String buildOutPath(String videoPath) {
        File movieFile;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && useAppStorage) {
            movieFile = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        } else {
            movieFile = Environment.getExternalStorageDirectory();
        }

        File pixelvoutFile = new File(movieFile, "cn.calvitec/cropvout/");
        if (!pixelvoutFile.exists()) {
            pixelvoutFile.mkdirs();

        }
        String videoFileName = FileUtils.getFileNameAndSuffix(videoPath);
        String outPathUnName = pixelvoutFile.getPath() + "/" + videoFileName;
        // The tag is the first six characters of CalviTec.appLabel, with "_MIO" used while appLabel is
        // null or empty. For example, appLabel "3456789012" turns a.mp4 into a_345678.mp4.
        if (CalviTec.appLabel != null && CalviTec.appLabel.length() > 0) {
            outFileName = outPathUnName + "_" +
                    CalviTec.appLabel.substring(0, Math.min(6, CalviTec.appLabel.length()));

        } else {
            outFileName = outPathUnName + "_MIO";
        }
        String type = FileUtils.getSuffix(videoPath);
        Log.d(TAG, "type is " + type + ",outfileName is " + outFileName
                + ",selectedOutFormat is " + CalviTec.viewCount);
        // outFormat records the source suffix, while the extension actually written comes from
        // CalviTec.viewCount in appendExtension.
        outFormat = type;

        return appendExtension(outFileName);
    }

    /**
     * Runs on the thread that created the activity. It handles three kinds of message:
     * MSG_SET_VIDEO_INFO fills the info dialog, MSG_FAILURE_PROGRESS marks a failure, and any
     * other code is a progress percentage from onIndex.
     */
    public Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == MSG_SET_VIDEO_INFO) {
                String fileName = CropActivity.this.getString(R.string.video_info_popup_file_name_text) +
                        FileUtils.getFileNameWithSuffix(outPath);
                fileNameText.setText(fileName);
                File file = new File(outPath);

                // Size and date rows are filled only when the file exists; otherwise they keep
                // their layout text.
                if (file.exists()) {
                    String content = FileUtils.getFileSize(file.length());
                    String fileSize = CropActivity.this.getString(R.string.main_activity_filesize_text) + content;
                    fileSizeText.setText(fileSize);
                    long time = file.lastModified();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String strTime = dateFormat.format(new Date(time));
                    String fileDate = CropActivity.this.getString(R.string.video_info_popup_file_date_text) + strTime;
                    fileDateText.setText(fileDate);
                }
                String filePath = CropActivity.this.getString(R.string.video_info_popup_file_path_text) + outPath;
                filePathText.setText(filePath);
                // Reloads durationMs, frameWidth, frameHeight and bitrate from the output file
                // before they are formatted below.
                getVidInfo(outPath);

                String timeText;
                if (durationMs != null && durationMs.length() > 0) {
                    // Milliseconds become hh:mm:ss within one day. For example, "3723000" gives
                    // 3723 s, which is 1 h, 2 min and 3 s, shown as "01:02:03". Because of the %
                    // 86400 step, a 25-hour video wraps to "01:00:00".
                    int totalSeconds = Integer.parseInt(durationMs) / 1000;
                    int daySeconds = totalSeconds % 86400;
                    long hours = daySeconds / 3600;
                    int hourSeconds = daySeconds % 3600;
                    long minutes = hourSeconds / 60;
                    int seconds = hourSeconds % 60;
                    timeText = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":"
                            + String.format("%02d", seconds);
                } else {
                    timeText = "00:00:00";
                }
                // durationMs now holds display text rather than milliseconds, until the next
                // getVidInfo call reloads it.
                durationMs = CropActivity.this.getString(R.string.video_info_popup_duration_text) + timeText;
                durationText.setText(durationMs);
                String resolution = CropActivity.this.getString(R.string.video_info_popup_resolution_text) +
                        frameWidth + "x" + frameHeight;
                resolutionText.setText(resolution);

                // The bitrate is shown with grouping separators. For example, "1234567" becomes
                // "1,234,567" in a locale that groups with commas.
                String bps = (bitrate != null && bitrate.length() > 0)
                        ? String.format("%,d", Integer.parseInt(bitrate)) : "0";
                String bpsInfo = CropActivity.this.getString(R.string.video_info_popup_bps_text) +
                        bps + " " + "bit/s";
                bpsText.setText(bpsInfo);

            } else if (msg.what == MSG_FAILURE_PROGRESS) {
                transcodeStatusText.setText(R.string.crop_activity_transcode_failure_text);
                transcodeState = STOP_TRANSCODE;
                // The output path is scanned on failure as well, so whatever partial file the crop
                // left behind gets scanned too.
                FileUtils.scan(CropActivity.this, outPath);

            } else {
                transcodeProgress.setProgress(msg.what);
                // Any value of 100 or more counts as completion. The bar is pinned at 100 and the
                // state moves to STOP_TRANSCODE.
                if (msg.what >= 100) {
                    transcodeCancelled = false;
                    transcodeProgress.setProgress(100);
                    transcodeState = STOP_TRANSCODE;
                    transcodeStatusText.setText(R.string.crop_activity_done_transcoding_text);
                    String videoOutPath = outPath;

                    // The media scan runs only when the output sits in shared external storage,
                    // which is every case except useAppStorage on API levels above Q.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !useAppStorage) {
                        File videoOutFile = new File(videoOutPath);
                        if (videoOutFile.exists()) {
                            MediaScanHelper mScannerClient = new MediaScanHelper(CropActivity.this);
                            mScannerClient.target = videoOutFile;
                            mScannerClient.mimeType = "video/*";
                            mScannerClient.scanner.connect();
                        }
                    }
                    SharedPreferences sharedPref = getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE);
                    // Both preferences default to true when they have never been stored.
                    boolean isVibrator = sharedPref.getBoolean("isVibrator", true);
                    boolean isKeepScreenOn = sharedPref.getBoolean("isKeepScreenOn", true);

                    if (isVibrator) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 1000 ms as the completion signal.
                        vibrator.vibrate(1000L);
                    }
                    if (!isKeepScreenOn) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
            // Returning false lets Handler.handleMessage run after this callback; that default
            // does nothing.
            return false;
        }
    });

    /**
     * Stores probe values delivered by onNameResult. Each message carries its value as a string
     * under MEDIA_INFO_KEY, which may be null or empty when the probe found nothing.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // runs on UI thread

            int what = msg.what;
            Bundle data = msg.getData();
            String valueString = data.getString(MEDIA_INFO_KEY);
            switch (msg.what) {
                case MSG_VIDEO_WIDTH:
                    // When the probe gives no width, it is read again from the file with a
                    // separate retriever, which is released in every case.
                    if (valueString == null || valueString.length() == 0) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(videoPath);
                            valueString = mmr.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        } catch (IllegalArgumentException ex) {
                            Log.e(TAG, "handleMessage : 21 , mmr IllegalArgumentException", ex);
                        } finally {
                            FileUtils.releaseRetriever(mmr, null);
                        }
                    }
                    // The raw width text is kept so the height case can join the two. The width
                    // message therefore has to be handled before the height message, or
                    // CalviTec.sourcePath gets "null" as its width.
                    videoWidthText = valueString;
                    try {
                        // If the text is null or not a number, the exception is only logged, and
                        // videoWidth and CalviTec.width keep their previous values.
                        videoWidth = Integer.parseInt(valueString);
                        CalviTec.width = videoWidth;
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "handleMessage : 21 , parseInt NumberFormatException", ex);
                    }
                    break;
                case MSG_VIDEO_HEIGHT:
                    if (valueString == null || valueString.length() == 0) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(videoPath);
                            valueString = mmr.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        } catch (IllegalArgumentException ex) {
                            Log.e(TAG, "handleMessage : 22 , mmr IllegalArgumentException", ex);
                        } finally {
                            FileUtils.releaseRetriever(mmr, null);
                        }
                    }
                    // Same fallback and parse rules as the width case, applied to the height.
                    try {
                        videoHeight = Integer.parseInt(valueString);
                        CalviTec.height = videoHeight;
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "handleMessage : 22 , parseInt NumberFormatException", ex);
                    }
                    // For example, width "1920" and height "1080" give CalviTec.sourcePath
                    // "1920x1080".
                    if (valueString != null && valueString.length() > 0) {
                        CalviTec.sourcePath = videoWidthText + "x" + valueString;
                    }
                    break;
                case MSG_DURATION_IN_MS:
                    // An empty duration leaves videoDurationMs unchanged, so the seek bar keeps
                    // mapping to the previous video's length.
                    if (valueString != null && valueString.length() > 0) {
                        videoDurationMs = Integer.parseInt(valueString);
                        CalviTec.setLayoutMode(videoDurationMs);
                        Log.d(TAG, "mFFDurationInMs is " + videoDurationMs);

                    }
                    break;
                case MSG_INFILE_CHANNEL:
                    // This code carries no value of its own here; the suffix of the chosen path is
                    // stored in CalviTec.appChannel when it is non-empty.
                    String type = FileUtils.getSuffix(videoPath);
                    if(type != null && type.length() > 0){
                        CalviTec.appChannel = type;
                    }
                    break;
                // The byte size of the input arrives here. The CRC32 of its localized size label
                // becomes CalviTec.appLabel, and outPath is rebuilt so the file name carries that
                // tag. The same file therefore gets the same name under the same language and
                // string resources.
                case MSG_INFILE_SIZE:
                    if (valueString != null && valueString.length() > 0) {
                        long srcFileSize = Long.parseLong(valueString);
                        // The raw byte count is kept in CalviTec.lastCheckTime.
                        CalviTec.lastCheckTime = srcFileSize;
                        String fileSize = CropActivity.this.getString(R.string.main_activity_filesize_text) + FileUtils.getFileSize(srcFileSize);
                        // getValue is an unsigned 32-bit number, so appLabel has from 1 to 10
                        // digits, of which buildOutPath keeps the first six.
                        CRC32 crc32 = new CRC32();

                        crc32.update(fileSize.getBytes());
                        CalviTec.appLabel = String.valueOf(crc32.getValue());

                        // Rebuilt only after appLabel is set, because buildOutPath reads appLabel to
                        // form the name suffix.
                        outPath = buildOutPath(inPath);

                        String externalDir = Environment.getExternalStorageDirectory().toString();
                        String moviesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();

                        String disPath = outPath;
                        if (outPath.contains(moviesDir)) {
                            disPath = outPath.replace(moviesDir, "");
                        } else if (outPath.contains(externalDir)) {
                            disPath = outPath.replace(externalDir, "");
                        }
                        // The display text is shortened with the same prefix rules that onCreate
                        // applies.
                        outPathEdit.setText(disPath);
                        if (transcodeStatusText != null) {
                            transcodeStatusText.setText(CropActivity.this.getString(R.string.crop_activity_do_transcode_note_text));
                        }
                    }
                    break;
                case MSG_PARSED_VALUE:
                    // The value is parsed without a guard, so this message must carry numeric
                    // text.
                    parsedValue = Integer.parseInt(valueString);
                    break;
                case MSG_HWDEVICE:
                    if (valueString != null && valueString.length() > 0) {
                        // The next three codes copy a non-empty value into a static CalviTec field
                        // and ignore empty ones.
                        CalviTec.outputDirectory = valueString;
                    }
                    break;
                case MSG_MEDIACODEC:
                    if (valueString != null && valueString.length() > 0) {
                        CalviTec.cachePath = valueString;
                    }
                    break;
                case MSG_LOCALE:
                    if (valueString != null && valueString.length() > 0) {
                        CalviTec.locale = valueString;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * When set, onServiceConnected loads this Uri as soon as the binder arrives and then clears
     * it.
     */
    public Uri pendingUri;

    /**
     * The percentage becomes a message code for progressHandler, which applies it on the main
     * thread.
     */
    @Override
    public void onIndex(int progress) {
        Log.v(TAG, "onListener progress is " + progress);
        progressHandler.sendEmptyMessage(progress);
    }

    // Asks before overwriting an existing output file, otherwise starts cropping.
    public static void confirmOverwrite(CropActivity cropActivity) {

        File file = new File(cropActivity.outPath);
        if (file.exists()) {
            CustomDialog customDialog = new CustomDialog(cropActivity);

            customDialog.show();

            TextView titleTextView = customDialog.findViewById(R.id.custom_dialog_title_text_view_id);
            TextView messageTextView = customDialog.findViewById(R.id.custom_dialog_message_text_view_id);
            Button cancelBtn = customDialog.findViewById(R.id.custom_dialog_cancel_button_id);
            Button confirmBtn = customDialog.findViewById(R.id.custom_dialog_confirm_button_id);
            titleTextView.setText(cropActivity.getString(R.string.activity_dialog_alert_title));
            messageTextView.setText(cropActivity.getString(R.string.transcode_activity_dialog_file_exist));
            cancelBtn.setText(cropActivity.getString(R.string.transcode_activity_dialog_cancel));
            confirmBtn.setText(cropActivity.getString(R.string.transcode_activity_dialog_confirm));

            cancelBtn.setOnClickListener(new CropRenameClickListener(cropActivity, customDialog));
            confirmBtn.setOnClickListener(new CropConfirmListener(cropActivity, customDialog));

        } else {
            cropActivity.transcodeStatusText.setText(R.string.crop_activity_transcoding_text);
            // The state changes before startTranscode runs, so the button guards already see
            // TRANSCODING while the command is being built.
            cropActivity.transcodeState = TRANSCODING;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !cropActivity.useAppStorage) {
                cropActivity.startTranscode(cropActivity.inPath, cropActivity.outPath);
            }
        }
    }

    /**
     * Confirming asks the service to stop ffmpeg; the dialog itself does not change
     * transcodeState.
     */
    public final void showInterruptDialog() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.show();
        TextView titleTextView = customDialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView messageTextView = customDialog.findViewById(R.id.custom_dialog_message_text_view_id);
        Button cancelBtn = customDialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button confirmBtn = customDialog.findViewById(R.id.custom_dialog_confirm_button_id);
        titleTextView.setText(getString(R.string.activity_dialog_alert_title));
        messageTextView.setText(getString(R.string.crop_activity_dialog_interrupt_transcode));
        cancelBtn.setText(getString(R.string.activity_dialog_cancel));
        confirmBtn.setText(getString(R.string.activity_dialog_confirm));


        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v(TAG, "mDialogButtonCancel onClick");
                customDialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v(TAG, "mDialogButtonConfirm onClick");
                if (transcodeBinder != null) {
                    transcodeBinder.exitFFmpegTranscode();
                    // The cancelled flag is set only when there was a binder to receive the stop
                    // request.
                    transcodeCancelled = true;
                }

                customDialog.dismiss();
            }
        });
    }


    /**
     * Builds the ffmpeg command line in ffmpegArgs and hands it to the service. "-y" overwrites
     * without asking, because confirmOverwrite has already asked. Video is encoded with libx264
     * (preset medium, CRF 23) and audio with AAC. The output path comes last, so ffmpeg picks the
     * container from its extension.
     */
    public final void startTranscode(String fileIn, String fileOut) {
        Log.d(TAG, "fileIn is " + fileIn + ","
                + " fileOut is " + fileOut);
        argCount = 0;
        ffmpegArgs[argCount++] = "ffmpeg";
        ffmpegArgs[argCount++] = "-y";
        ffmpegArgs[argCount++] = "-threads";
        ffmpegArgs[argCount++] = String.valueOf(THREAD_COUNT);

        ffmpegArgs[argCount++] = "-i";
        ffmpegArgs[argCount++] = fileIn;
        ffmpegArgs[argCount++] = "-max_muxing_queue_size";
        ffmpegArgs[argCount++] = "1024";
        String crop = "";
        // For example, a 640x480 crop at left 100 and top 50 gives "crop=640:480:100:50". With
        // keepOriginalSize false, timeoutSeconds 852 and retryLimit 480, ",scale=852:480" is
        // appended.
        crop = crop + "crop=" + cropWidth + ":" + cropHeight + ":" + cropLeft + ":" + cropTop;
        if (!keepOriginalSize) {
            crop = crop + ",scale=" + CalviTec.timeoutSeconds + ":" + CalviTec.retryLimit;
        }
        ffmpegArgs[argCount++] = "-vf";
        ffmpegArgs[argCount++] = crop;
        ffmpegArgs[argCount++] = "-c:v";
        ffmpegArgs[argCount++] = "libx264";
        ffmpegArgs[argCount++] = "-preset";
        ffmpegArgs[argCount++] = "medium";
        ffmpegArgs[argCount++] = "-crf";
        ffmpegArgs[argCount++] = "23";
        ffmpegArgs[argCount++] = "-c:a";
        ffmpegArgs[argCount++] = "aac";
        ffmpegArgs[argCount++] = fileOut;
        Log.d(TAG, "doTranscode : command line : " + Arrays.toString(ffmpegArgs));
        if (transcodeBinder != null) {
            // The progress callback is registered before the transcode is started, so the first
            // reported percentage already reaches onIndex.
            transcodeBinder.setProgressCallback(this);
            transcodeBinder.doFFmpegTranscode(ffmpegArgs, argCount);
        }
    }

    /**
     * Shows the frame nearest to timeMs in cropImageView. loadVideo must have run first, because
     * it creates frameHandler and frameRetriever. keepCrop true resets the crop mode to FREE after
     * the new bitmap is set. keepCrop false hands the current crop rectangle to
     * cropImageView.initialFrameRect before the bitmap is replaced.
     */
    public final void seekFrame(boolean keepCrop, long timeMs) {
        if (frameHandler == null) {
            return;
        }

        keepCropRect = keepCrop;
        // The rectangle is captured now, before the post, so that it reflects the crop the user
        // drew on the frame being replaced.
        cropRect = cropImageView.getActualCropRect();

        if (seekFrameRunnable == null) {
            seekFrameRunnable = new Runnable() {
                @Override
                public void run() {

                    if (!keepCropRect) cropImageView.initialFrameRect = cropRect;

                    // getFrameAtTime takes microseconds, hence the factor of 1000.
                    // OPTION_CLOSEST_SYNC returns the nearest sync frame, so the shown frame can
                    // lie away from the requested time.
                    Bitmap bitmap = frameRetriever.getFrameAtTime(frameTimeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                    if (bitmap != null) {
                        cropImageView.setImageBitmap(bitmap);
                        if (keepCropRect) cropImageView.setCropMode(CropImageView.CropMode.FREE);
                    }
                }
            };
        }
        frameTimeMs = timeMs;
        // The runnable runs later on the main thread, where frameHandler was created. Posting it
        // several times queues several runs, and each run shows the time stored last.
        frameHandler.post(seekFrameRunnable);
    }

    //Show video information
    private void getVidInfo(String outfile) {
        if (outfile == null) {
            Log.v(TAG, "getVidInfoDuration : mOutfilePath is null");
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The descriptor may be closed as soon as setDataSource returns, so closing the stream at
        // the end of this try block does not affect the retriever.
        try (FileInputStream inputStream = new FileInputStream(new File(outfile).getCanonicalPath())) {
            if (inputStream.getFD() != null) {
                retriever.setDataSource(inputStream.getFD());
            } else {
                retriever.setDataSource(outfile);
            }

        } catch (IOException e) {
            // On an open failure the duration is cleared, so progressHandler shows "00:00:00".
            durationMs = "";
            frameWidth = CalviTec.timeoutSeconds;
            frameHeight = CalviTec.retryLimit;
            FileUtils.releaseRetriever(retriever, null);
            return;
        }

        durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        FileUtils.releaseRetriever(retriever, null);
        Log.d(TAG, "getVidInfoDuration 1 :" + width + "," + height + ", bps " + bitrate);
        if (width != null && height != null) {
            frameWidth = Integer.parseInt(width);
            frameHeight = Integer.parseInt(height);
        } else {
            frameWidth = CalviTec.timeoutSeconds;
            frameHeight = CalviTec.retryLimit;
        }
    }

    @SneakyThrows
    public final void loadVideo(Uri uri) {
        videoPath = FileUtils.getPath(this, uri);
        Log.d(TAG, "getDataString is " + uri.getPath().toString());

        Log.d(TAG, "videoUrlPath is " + videoPath);

        if (videoPath == null || videoPath.isEmpty() || videoPath.length() == 0) {
            Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_SHORT).show();

            return;
        }
        // The thumbnail is hidden so that the crop view underneath takes over the preview area.
        thumbnailView.setVisibility(View.INVISIBLE);

        // The previous video's retriever is released before a new one replaces it.
        if (frameRetriever != null) {
            frameRetriever.release();
            frameRetriever.close();
        }
        frameRetriever = new MediaMetadataRetriever();
        frameRetriever.setDataSource(videoPath);
        // Created on the main thread, so frame requests posted to it run on the main thread too.
        frameHandler = new Handler();

        if (videoPath != null && !videoPath.isEmpty() && videoPath.length() > 0) {
            // The locale value is cleared so that MSG_LOCALE from this probe fills it again.
            CalviTec.locale = "";
            inPath = videoPath;
            CalviTec.deviceModel = inPath;
            noInputFile = false;

            cropImageView.setMinFrameSizeInPx(120);
            cropImageView.setHandleSizeInDp(12);
            cropImageView.setInitialFrameScale(0.8f);
            cropImageView.setCropMode(CropImageView.CropMode.FREE);
            // Checking the "any" button fires the ratio listener, which also sets the FREE mode.
            cropRatioGroup.check(ratioAnyRadio.getId());

            timeSeekBar.setProgress(0);
            // keepCrop true here, so the first frame is shown with the FREE crop mode instead of a
            // rectangle from a previous video.
            seekFrame(true, 0L);
            int fd = 0;
            // On API levels above Q with app storage, the probe reads through a file descriptor
            // opened on the content Uri, not through the resolved path.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && useAppStorage) {
                // probe through a detached file descriptor of the content uri
                ParcelFileDescriptor pfd;
                try {
                    pfd = this.getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        // detachFd gives up the wrapper's ownership, so closing or collecting pfd
                        // no longer closes the descriptor whose number is passed to the probe.
                        fd = pfd.detachFd();
                    }
                } catch (FileNotFoundException e) {
                    Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_LONG).show();
                    return;
                }

                argCount = 0;
                ffmpegArgs[argCount++] = "ffprobe";
                ffmpegArgs[argCount++] = "-threads";
                ffmpegArgs[argCount++] = String.valueOf(THREAD_COUNT);
                ffmpegArgs[argCount++] = "-show_format";
                ffmpegArgs[argCount++] = "-show_streams";

                ffmpegArgs[argCount++] = "-i";
                ffmpegArgs[argCount++] = "file://parcelFd:" + fd;
                // Results of the probe arrive asynchronously through onNameResult and
                // messageHandler.
                if (transcodeBinder != null) {
                    transcodeBinder.setMediaInfoCallback(CropActivity.this);

                    transcodeBinder.doFFmpegProbe(ffmpegArgs, argCount);
                }

            } else {
                String videoPathString = videoPath;
                argCount = 0;
                ffmpegArgs[argCount++] = "ffprobe";
                ffmpegArgs[argCount++] = "-threads";
                ffmpegArgs[argCount++] = String.valueOf(THREAD_COUNT);
                ffmpegArgs[argCount++] = "-show_format";
                ffmpegArgs[argCount++] = "-show_streams";
                ffmpegArgs[argCount++] = "-i";
                ffmpegArgs[argCount++] = videoPathString;
                if (transcodeBinder != null) {
                    transcodeBinder.setMediaInfoCallback(CropActivity.this);

                    transcodeBinder.doFFmpegProbe(ffmpegArgs, argCount);
                }

            }

        }
    }

    /**
     * Stores the binder when the service connects and replays a pending load, so a video chosen
     * before binding can still be probed.
     */
    public class TranscodeConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return a binder that implements
            // TranscodeBinderInterface.
            transcodeBinder = (TranscodeBinderInterface) service;
            Log.v(TAG, "onServiceConnected , mTranscodeBinder is " + transcodeBinder);
            if (pendingUri != null) {
                loadVideo(pendingUri);
                pendingUri = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Wraps a probe result into a message with its code as "what" and the value in the bundle
     * under MEDIA_INFO_KEY. messageHandler then handles it on the main thread.
     */
    @Override
    public void onNameResult(int what, String result) {
        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putString(MEDIA_INFO_KEY, result);
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    /**
     * Sets CalviTec.timeoutSeconds and CalviTec.retryLimit to the scaled output width and height
     * for a preset, keeping the crop's aspect ratio. The framerate argument is the size given to
     * the crop's shorter side.
     */
    public static void updateOutputSize(CropActivity cropActivity, int framerate) {
        // It runs only when the source size is known and the preset is non-zero; otherwise it
        // shows an error toast and leaves the stored size unchanged.
        if (CalviTec.width != 0 && CalviTec.height != 0 && framerate != 0) {
            Log.d(TAG, "updateOutVidSize , w " + cropActivity.cropWidth
                    + ", h " + cropActivity.cropHeight);
            // max is the longer and min the shorter crop side. For a square crop both are the
            // same, so a 600x600 crop with 480 gives 2 * (600 * 480 / 600 / 2), which is 480x480.
            int max = cropActivity.cropWidth;
            if (cropActivity.cropWidth <= cropActivity.cropHeight) {

                max = cropActivity.cropHeight;
            }
            int min = cropActivity.cropWidth;
            if (cropActivity.cropWidth > cropActivity.cropHeight) {
                min = cropActivity.cropHeight;
            }
            int out = framerate;
            // The preset goes to the crop's short side; the long side is rounded down to an even
            // number, which libx264 needs for 4:2:0 video. For a 1280x720 crop with 480:
            // 1280*480/720 = 853, /2 = 426, *2 = 852, giving 852x480 (480x852 for a 720x1280 crop).
            boolean portrait = cropActivity.cropWidth < cropActivity.cropHeight;
            CalviTec.timeoutSeconds = portrait ? out : 2 * (max * out / min / 2);
            CalviTec.retryLimit = portrait ? 2 * (max * out / min / 2) : out;

        } else {
            Toast.makeText(cropActivity.getApplicationContext(),
                    cropActivity.getString(R.string.shortcut_activity_error_source_toast),
                    Toast.LENGTH_LONG).show();
        }
    }

}
