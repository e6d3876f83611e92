/*
 * Lets the user pick several videos and converts them one after another with ffprobe and ffmpeg,
 * run through a bound transcode service. The start button posts MSG_PROBE_MEDIA to mHandler, which
 * has mTranscodeHandler build a probe command for each item in turn; onNameResult fills the item
 * from the probe keys and posts a probe-done message that moves on to the next item. After the
 * last probe, output paths are assigned and each item is transcoded in turn; onIndex progress
 * posts the per-file done message that advances again. mCurrentItemIndex, the mCmdArgs/mArgsCount
 * buffer and the index-aligned mTranscodeItems and mListData are shared by all these steps.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.CustomDialog;
import app.dialogs.MediaScanHelper;
import app.dialogs.TranscodeItem;
import app.ui.callback.IndexCallback;
import app.ui.callback.NameResultCallback;
import app.ui.listener.BatchCancelClickListener;
import app.ui.listener.BatchConfirmListener;
import app.ui.listener.PlayFileListener;
import app.ui.listener.RightPopupMenu;
import app.ui.listener.ShareFileListener;
import app.ui.listener.VideoPopupInfoListener;
import app.ui.listener.VideoPopupManageListener;
import app.ui.listener.VideoPopupWindow;

import app.util.FileUtils;
import common.util.AppUtils;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;
import cn.calvitec.pro.huawei.util.PickerView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

// CHECKSTYLE:OFF

public class BatchActivity extends Activity implements NameResultCallback, IndexCallback
{
    private static final String TAG = "BatchActivity";

    /**
     * Values held in mState. While it is TRANSCODE_DOING, the back key and back image open the
     * interrupt dialog, and the choose button, start button and list item clicks only show a
     * toast.
     */
    private final static int TRANSCODE_READY = 100;
    private final static int TRANSCODE_DOING = 101;
    private final static int TRANSCODE_DONE = 102;

    /**
     * Passed to startActivityForResult in openVideoList and matched in onActivityResult, so
     * results from other requests are passed straight to the superclass.
     */
    private final static int REQUESTCODE = 31416;

    // list item states
    private final static int ITEM_READY = 10;
    /**
     * Item states form the order READY, PROBE, PROBE_DONE, TRANSCODING, TRANSCODE_DONE. The
     * mHandler cases check for the expected state before acting, so a second done or failed
     * message for an item that has already moved on is ignored.
     */
    private final static int ITEM_PROBE = 11;
    private final static int ITEM_PROBE_DONE = 12;
    private final static int ITEM_TRANSCODING = 13;
    private final static int ITEM_TRANSCODE_DONE = 14;

    // keys delivered by the probe and progress callbacks
    private final static int CALLBACK_FAILED = -200;
    /**
     * Keys that arrive as queryId in onNameResult. CALLBACK_FAILED serves both as a probe key
     * there and as a progress value in onIndex.
     */
    private final static int MEDIA_INFO_VIDSIZE = 14;
    private final static int MEDIA_INFO_WIDTH = 21;
    private final static int MEDIA_INFO_HEIGHT = 22;
    private final static int MEDIA_INFO_FRAME_RATES = 24;
    private final static int MEDIA_INFO_ROTATE_ANGLE = 33;
    /**
     * Final probe key; onNameResult turns it into MSG_PROBE_MEDIA_DONE. The value 100 is a key
     * here, not a percentage.
     */
    private final static int MEDIA_INFO_PROBE_DONE = 100;

    /**
     * Shows the batch title with a "(current/total)" counter, first set in onActivityResult and
     * then rewritten for each transcode message.
     */
    public TextView mTitleTextView;

    // adding controls
    public ImageView mAddImageView;

    // back and more controls
    public ImageView mBackImageView;
    public ImageView mMoreImageView;

    /**
     * The default button shows or hides these two layouts together, so they are always in the same
     * visibility state after a click.
     */
    public LinearLayout mTitleLayout;
    public LinearLayout mPickerViewLayout;

    /**
     * Each picker reports the chosen label text. The label, not an index, is stored in
     * mResolution, mQuality or mFrameRate below.
     */
    public PickerView mResPickerView;
    public PickerView mQualityPickerView;
    public PickerView mFramePickerView;

    // selected resolution, quality, frame rate
    public String mResolution;
    /**
     * These hold localized labels taken from string resources. updateOutVidSize, appendVideoCodec
     * and appendFrameRate compare them with the same resources to turn them into numbers, so a
     * value saved under another locale falls through to each method's default branch.
     */
    public String mQuality;
    public String mFrameRate;

    /**
     * mDefaultBtn has two roles: a click toggles the picker area and a long click resets the three
     * choices.
     */
    public Button mDefaultBtn;
    public Button mStartBtn;
    public Button mChooseVidBtn;

    // Progress
    public ProgressBar mPreparePB;

    // list view container.
    public ListView mListView;

    /**
     * One map per list row, keyed batch_list_icon, batch_list_file_name, batch_list_file_size and
     * batch_list_progress_icon. Row i always matches mTranscodeItems entry i, because both lists
     * are cleared and filled together in onActivityResult.
     */
    public List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();

    // list view items
    public ArrayList<TranscodeItem> mTranscodeItems = new ArrayList<TranscodeItem>();

    // array as command arguments.
    public String[] mCmdArgs = new String[256];
    /**
     * Number of filled slots in mCmdArgs. Every builder resets it to 0 and the helpers append at
     * this position, so a command must be built from start to end without another command starting
     * in between.
     */
    public int mArgsCount;

    /**
     * Static, so it is shared by every instance of this activity. The callbacks and
     * appendScaleFilter read the current item from it because the service callbacks carry no item
     * index.
     */
    public static int mCurrentItemIndex = -1;

    /**
     * Set by the interrupt dialog and read only when the next probe or transcode done/failed
     * message arrives. That message stops the chain and clears the flag again.
     */
    public boolean mCancelRequested = false;

    public TranscodeServiceConnection mServiceConnection;

    public int mState;

    // the previous progress
    public int mLastPos;

    // task adapter.
    public BatchListAdapter mBaseAdapter;

    // number of threads passed to ffmpeg and ffprobe.
    public static final int NCORE = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**
     * Receives the service binder. Until onServiceConnected runs, mTranscodeBinder is null; the
     * call sites guard against this with null checks.
     */
    public class TranscodeServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The cast requires the Transcode service to return a binder that implements
            // TranscodeBinderInterface.
            mTranscodeBinder = (TranscodeBinderInterface) serviceBinder;
            Log.v(TAG, "onServiceConnected , mTranscodeBinder is " + mTranscodeBinder);
        }

        /**
         * Nothing is cleared here, so mTranscodeBinder keeps its last reference after a
         * disconnect.
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

    }

    public TranscodeBinderInterface mTranscodeBinder;

    /**
     * Read from preferences in onCreate. Together with an SDK level above 29 it selects
     * content-URI input through a file descriptor, an output folder under the app's Movies
     * directory, and no media scan after a successful file.
     */
    public boolean supportAndroidR = false;

    /**
     * Closes this activity when a broadcast with the finish action registered in onCreate arrives;
     * it is unregistered in onDestroy.
     */
    public BroadcastReceiver mFinishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppUtils.logIntent("onReceive: ", intent, TAG);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        CalviTec.backgroundTimestamp = 0L;

        registerReceiver(mFinishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));

        // BindService to Transcode
        mServiceConnection = new TranscodeServiceConnection();
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives later through
        // onServiceConnected, so mTranscodeBinder is still null when onCreate returns.
        this.bindService(new Intent(this, Transcode.class), mServiceConnection, BIND_AUTO_CREATE);

        // Android requires the custom title feature to be requested before setContentView, and the
        // title layout can only be set with setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_batch);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.batch_activity_title_bar);

        this.mTitleTextView = this.findViewById(R.id.batch_activity_title_text_view);

        // The screen stays on for the whole batch; the flag is cleared at the end of a batch only
        // when the isKeepScreenOn preference is false.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.mPickerViewLayout = this.findViewById(R.id.batch_activity_picker_view_all_id);
        this.mTitleLayout = this.findViewById(R.id.batch_activity_title_all_id);
        this.mChooseVidBtn = this.findViewById(R.id.batch_activity_choose_vid_btn_id);
        this.mDefaultBtn = this.findViewById(R.id.batch_activity_default_stop_btn_id);
        this.mStartBtn = this.findViewById(R.id.batch_activity_start_btn_id);

        this.mBackImageView = this.findViewById(R.id.batch_activity_back_image_view);
        this.mMoreImageView = this.findViewById(R.id.batch_activity_more_image_view);

        // 返回按钮监听
        this.mBackImageView.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mBackImageView onClick");
                // While transcoding, leaving needs confirmation, because the confirm button stops
                // the ffmpeg run first.
                if (mState == TRANSCODE_DOING) {
                    showInterruptDialog();
                } else {
                    finish();
                }
            }

        });

        // 更多按钮监听
        this.mMoreImageView.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mMoreImageView onClick");

                new RightPopupMenu(BatchActivity.this, mMoreImageView).showPopup();
            }

        });

        this.mDefaultBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mMiddleBtn onClick");

                // INVISIBLE and GONE both count as hidden, so the first click after either state
                // shows the pickers.
                if (mPickerViewLayout.getVisibility() == View.INVISIBLE || mPickerViewLayout.getVisibility() == View.GONE) {
                    mPickerViewLayout.setVisibility(View.VISIBLE);
                    mTitleLayout.setVisibility(View.VISIBLE);
                } else {
                    mPickerViewLayout.setVisibility(View.GONE);
                    mTitleLayout.setVisibility(View.GONE);
                }
            }
        });

        this.mDefaultBtn.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                Log.v(TAG, "mMiddleBtn onLongClick");

                // Sets the same defaults onCreate uses when nothing is saved: 360p, high quality,
                // original frame rate. The fields are written directly and return true consumes
                // the long press, so no click follows.
                mResolution = getString(R.string.batch_activity_picker_view_360p_text);
                mResPickerView.setSelected(mResolution);

                mQuality = getString(R.string.batch_activity_picker_view_high_text);
                mQualityPickerView.setSelected(mQuality);

                mFrameRate = getString(R.string.batch_activity_picker_view_original_text);
                mFramePickerView.setSelected(mFrameRate);

                return true;
            }
        });

        this.mAddImageView = this.findViewById(R.id.batch_activity_image_view_add_id);
        this.mAddImageView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mAddImageView onClick");
                openVideoList(BatchActivity.this);
            }
        });

        this.mChooseVidBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mChooseVidBtn onClick");
                if (mState == TRANSCODE_DOING) {
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                } else {
                    // openVideoList starts the picker screen; the chosen list comes back in
                    // onActivityResult and replaces the current one.
                    openVideoList(BatchActivity.this);
                }
            }
        });

        this.mStartBtn.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "mStartBtn onClick");

                // Nothing to start until onActivityResult has created the adapter with at least
                // one row.
                if (mBaseAdapter == null || mBaseAdapter.getCount() <= 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_list_activity_not_select_toast), Toast.LENGTH_SHORT).show();
                } else {
                    if (mState == TRANSCODE_DOING) {
                        // transcoding now, cannot start again!
                        Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                    } else {
                        // Every item is reset to READY with progress 0, so starting again after a
                        // finished batch runs the whole list from the first item.
                        mCurrentItemIndex = 0;
                        for (int i = 0; i < mTranscodeItems.size(); i++) {
                            mTranscodeItems.get(i).state = ITEM_READY;
                            mTranscodeItems.get(i).progress = 0;
                        }

                        if (mBaseAdapter != null) {
                            mBaseAdapter.notifyDataSetChanged();
                        }

                        // mState is set before the message is posted, so the guards in the other
                        // listeners take effect at once, even though the probe starts only when
                        // the looper handles the message.
                        mState = TRANSCODE_DOING;

                        Message msgProbeMedia = new Message();
                        msgProbeMedia.what = MSG_PROBE_MEDIA;
                        mHandler.sendMessage(msgProbeMedia);

                        // The probe progress bar is looked up once and reused; it is hidden again
                        // when probing ends or is cancelled.
                        if (mPreparePB == null) {
                            mPreparePB = findViewById(R.id.batch_activity_probe_progressbar_id);
                        }
                        mPreparePB.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        // check the vital parameters save.
        final SharedPreferences prefMainActivity = getSharedPreferences("CalviTecPreference", 0);
        // When true, the last picked resolution, quality and frame rate are restored below. Each
        // picker listener re-reads the flag on every pick, so it applies to later picks without
        // reopening the screen.
        boolean isSaveBatchPara = prefMainActivity.getBoolean("isSaveBatchPara", false);
        supportAndroidR = prefMainActivity.getBoolean("isSupportAndroidR", false);

        // initial picker views.

        // resolution picker list
        this.mResPickerView = this.findViewById(R.id.batch_activity_picker_view_resolution_id);
        // quality picker list
        this.mQualityPickerView = this.findViewById(R.id.batch_activity_picker_view_quality_id);
        // frame rate picker list
        this.mFramePickerView = this.findViewById(R.id.batch_activity_picker_view_framerate_id);

        // Label order shown to the user, with original last. updateOutVidSize maps each label back
        // to a height.
        ArrayList<String> ressData = new ArrayList<String>();
        ressData.clear();
        ressData.add(getString(R.string.batch_activity_picker_view_240p_text));
        ressData.add(getString(R.string.batch_activity_picker_view_360p_text));
        ressData.add(getString(R.string.batch_activity_picker_view_480p_text));
        ressData.add(getString(R.string.batch_activity_picker_view_576p_text));
        ressData.add(getString(R.string.batch_activity_picker_view_720p_text));
        ressData.add(getString(R.string.batch_activity_picker_view_1080p_text));
        ressData.add(getString(R.string.batch_activity_picker_view_original_text));

        this.mResPickerView.setData(ressData);

        if (isSaveBatchPara) {
            // The default is 360p when no value has been saved.
            this.mResolution = prefMainActivity.getString("BatchParaResolution", getString(R.string.batch_activity_picker_view_360p_text));
        } else {
            this.mResolution = getString(R.string.batch_activity_picker_view_360p_text);
        }

        this.mResPickerView.setSelected(this.mResolution);
        this.mResPickerView.setOnSelectListener(new PickerView.OnSelectListener()
        {
            @Override
            public void onSelect(String text)
            {
                mResolution = text;

                // commit() writes synchronously on the UI thread, so the choice is on disk before
                // the next pick.
                if (prefMainActivity.getBoolean("isSaveBatchPara", false)) {
                    SharedPreferences.Editor editor = prefMainActivity.edit();
                    //将获取过来的值放入文件
                    editor.putString("BatchParaResolution", text);
                    editor.commit();
                }
            }
        });

        // quality list initial
        ArrayList<String> bitsData = new ArrayList<String>();
        bitsData.clear();
        // Labels that appendVideoCodec maps to CRF 40, 31 and 23.
        bitsData.add(getString(R.string.batch_activity_picker_view_low_text));
        bitsData.add(getString(R.string.batch_activity_picker_view_middle_text));
        bitsData.add(getString(R.string.batch_activity_picker_view_high_text));

        this.mQualityPickerView.setData(bitsData);

        // LOW , MIDDLE , HIGH
        if (isSaveBatchPara) {
            this.mQuality = prefMainActivity.getString("BatchParaQuality", getString(R.string.batch_activity_picker_view_high_text));

        } else {
            this.mQuality = getString(R.string.batch_activity_picker_view_high_text);
        }

        this.mQualityPickerView.setSelected(this.mQuality);
        this.mQualityPickerView.setOnSelectListener(new PickerView.OnSelectListener()
        {
            @Override
            public void onSelect(String text)
            {
                mQuality = text;
                if (prefMainActivity.getBoolean("isSaveBatchPara", false)) {
                    SharedPreferences.Editor editor = prefMainActivity.edit();
                    //将获取过来的值放入文件
                    editor.putString("BatchParaQuality", text);
                    editor.commit();
                }
            }
        });

        // frame rate list initial
        ArrayList<String> framesData = new ArrayList<String>();
        framesData.clear();
        // This list offers original, 15, 24, 25 and 30. appendFrameRate also matches the 50 and 60
        // labels, which can only come from a saved value here.
        framesData.add(getString(R.string.batch_activity_picker_view_original_text));
        framesData.add(getString(R.string.batch_activity_picker_view_15_text));
        framesData.add(getString(R.string.batch_activity_picker_view_24_text));
        framesData.add(getString(R.string.batch_activity_picker_view_25_text));
        framesData.add(getString(R.string.batch_activity_picker_view_30_text));

        this.mFramePickerView.setData(framesData);

        if (isSaveBatchPara) {
            this.mFrameRate = prefMainActivity.getString("BatchParaRmFrameRate", getString(R.string.batch_activity_picker_view_original_text));
        } else {
            this.mFrameRate = getString(R.string.batch_activity_picker_view_original_text);
        }

        this.mFramePickerView.setSelected(this.mFrameRate);
        this.mFramePickerView.setOnSelectListener(new PickerView.OnSelectListener()
        {
            @Override
            public void onSelect(String text)
            {
                mFrameRate = text;
                if (prefMainActivity.getBoolean("isSaveBatchPara", false)) {
                    SharedPreferences.Editor editor = prefMainActivity.edit();
                    //将获取过来的值放入文件
                    editor.putString("BatchParaRmFrameRate", text);
                    editor.commit();
                }
            }
        });
        // end of picker view

        // click the list item to play manage etc.
        this.mListView = this.findViewById(R.id.batch_activity_list_view_id);
        this.mListView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows cannot be opened while a batch runs, because the popup acts on the output
                // file that is being written.
                if (mState == TRANSCODE_DOING) {
                    // transcoding now, cannot manage the list item.
                    Toast.makeText(getApplicationContext(), R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                } else {

                    // outputUrl is assigned only after all items are probed, so it is null for an
                    // item that has never reached that step.
                    String url = mTranscodeItems.get(position).outputUrl;
                    long sizeInByte = mTranscodeItems.get(position).srcSize;

                    String frameRate;
                    // The frame rate shown for a row is the probed source rate when original is
                    // selected, or the picked label otherwise.
                    if (getString(R.string.batch_activity_picker_view_original_text).equals(mFrameRate)) {
                        frameRate = mTranscodeItems.get(position).srcFrameRate;
                    } else {
                        frameRate = mFrameRate;
                    }
                    // getChildAt indexes only the visible children, so the absolute position is
                    // shifted by the first visible position to reach the row's view.
                    View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    VideoPopupWindow dialog = new VideoPopupWindow(BatchActivity.this, v, url, sizeInByte, frameRate);

                    View popupView = LayoutInflater.from(dialog.mContext).inflate(R.layout.batch_popup_window_layout, null);
                    // Focusable (the last argument) and outside-touchable, so a tap outside the
                    // popup dismisses it.
                    dialog.mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    dialog.mPopupWindow.setContentView(popupView);
                    dialog.mPopupWindow.setClippingEnabled(false);
                    dialog.mPopupWindow.setTouchable(true);
                    dialog.mPopupWindow.setOutsideTouchable(true);

                    // Each of the four actions gets a listener that holds the VideoPopupWindow
                    // with the url, size and frame rate. The rename view is looked up but gets no
                    // listener here.
                    TextView playTextView = (TextView) AppUtils.findPopupView(dialog.mPopupWindow, popupView, R.id.batch_popup_window_play_text_view_id);
                    TextView shareTextView = popupView.findViewById(R.id.batch_popup_window_share_text_view_id);
                    TextView infoTextView = popupView.findViewById(R.id.batch_popup_window_info_text_view_id);
                    TextView manageTextView = popupView.findViewById(R.id.batch_popup_window_managevout_text_view_id);
                    TextView renameTextView = popupView.findViewById(R.id.batch_popup_window_rename_text_view_id);
                    manageTextView.setVisibility(View.VISIBLE);
                    playTextView.setOnClickListener(new PlayFileListener(dialog));
                    shareTextView.setOnClickListener(new ShareFileListener(dialog));
                    infoTextView.setOnClickListener(new VideoPopupInfoListener(dialog));
                    manageTextView.setOnClickListener(new VideoPopupManageListener(dialog));

                    // place the popup below the item, but keep it inside the screen
                    int popupY = FileUtils.dpToPx(60.0F);
                    int itemY = (int) dialog.mAnchorView.getY() + popupY;
                    Log.v("BatchPopWindow", "y is " + itemY);
                    if (itemY >= popupY) {
                        popupY = itemY;
                    }
                    int heightPixels = dialog.mContext.getResources().getDisplayMetrics().heightPixels;
                    int popupBottom = FileUtils.dpToPx(200.0F) + popupY;
                    // Worked example at density 3: popupY starts at 180px; an anchor at y 1500
                    // gives itemY 1680; the bottom is 1680 + 600 = 2280; on a 2000px screen showY
                    // becomes 1680 − 280 = 1400.
                    int showY = popupBottom > heightPixels ? popupY - (popupBottom - heightPixels) : popupY;
                    dialog.mPopupWindow.showAtLocation(dialog.mAnchorView, Gravity.LEFT | Gravity.TOP, FileUtils.dpToPx(125.0F), showY);
                }
            }
        });

        // not transcoding yet
        mState = TRANSCODE_READY;
    }

    /**
     * Static helper taking the activity explicitly; it launches VideoListActivity with REQUESTCODE
     * so that its result reaches onActivityResult.
     */
    public static void openVideoList(BatchActivity activity)
    {
        Intent intent = new Intent(activity, VideoListActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        activity.startActivityForResult(intent, REQUESTCODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "requestCode is " + requestCode + ",resultCode is " + resultCode);

        // Only the request code and a non-null intent are checked; resultCode is only logged.
        if ((requestCode == REQUESTCODE) && (data != null)) {

            // Paths chosen in VideoListActivity under the batchedVideoList extra.
            ArrayList<String> updateList = data.getStringArrayListExtra("cn.calvitec.pro.huawei.batchedVideoList");

            // Shared list of maps with the keys gridview_file_url, gridview_thumb_nail and
            // gridview_file_uri. Each chosen path is matched against it to find its thumbnail and
            // content URI.
            List<Map<String, Object>> backupVideosThumbnailList = CalviTec.recentItems;

            if ((backupVideosThumbnailList != null) && (backupVideosThumbnailList.size() > 0)) {

                Log.d(TAG, "onActivityResult : backupVideosThumbnailList.size() = " + backupVideosThumbnailList.size());

                // Both lists are cleared together so that row index and item index stay aligned.
                mTranscodeItems.clear();
                mListData.clear();

                // Only paths also found in CalviTec.recentItems under "gridview_file_url" are
                // kept; the others are dropped. Nothing changes when recentItems is null or
                // empty.
                for (int i = 0; i < updateList.size(); i++) {
                    boolean isURlFind = false;
                    int findIndex = 0;

                    // Linear search over the recent items. On a match, the break leaves findIndex
                    // pointing at that entry, which is read below.
                    for (findIndex = 0; findIndex < backupVideosThumbnailList.size(); findIndex++) {
                        if (updateList.get(i).equals(backupVideosThumbnailList.get(findIndex).get("gridview_file_url"))) {
                            isURlFind = true;
                            break;
                        }
                    }

                    if (isURlFind) {
                        HashMap<String, Object> map = new HashMap<String, Object>();

                        // add bitmap
                        Bitmap bmp = (Bitmap) backupVideosThumbnailList.get(findIndex).get("gridview_thumb_nail");

                        // crop the thumbnail to a centered square
                        int w = bmp.getWidth();
                        int h = bmp.getHeight();
                        // Centre-crops to a square using the shorter side. Example: a 320x180
                        // thumbnail is cut at x = (320 − 180) / 2 = 70 into a 180x180 bitmap; a
                        // 180x320 one is cut at y = 70.
                        if (w != h) {
                            if (w > h) {
                                bmp = Bitmap.createBitmap(bmp, (w - h) / 2, 0, h, h, null, false);
                            } else {
                                bmp = Bitmap.createBitmap(bmp, 0, (h - w) / 2, w, w, null, false);
                            }
                        }

                        Log.d(TAG, "mVideoListUrl : " + updateList.get(i) + ",width " + bmp.getWidth() + ",height " + bmp.getHeight());

                        map.put("batch_list_icon", bmp);
                        map.put("batch_list_file_name", FileUtils.getFileName(updateList.get(i)));
                        // The size label comes from File.length on the recent item's path, which
                        // gives 0 for a path that cannot be read.
                        File file = new File((String) backupVideosThumbnailList.get(findIndex).get("gridview_file_url"));

                        map.put("batch_list_file_size", FileUtils.formatSize(file.length()));

                        // Every new row starts with the buxuanzhong icon; the transcode handler
                        // swaps it to xuanzhong on success or x2 on failure.
                        map.put("batch_list_progress_icon", BitmapFactory.decodeResource(getResources(), R.drawable.buxuanzhong));

                        mListData.add(map);

                        // Only the input path and URI are known here; srcSize, width, height,
                        // frame rate, rotation and the output fields are filled by the probe and
                        // by showAllSameFileDoTranscodeAlertDialog.
                        TranscodeItem item = new TranscodeItem();
                        item.inputUrl = (String) backupVideosThumbnailList.get(findIndex).get("gridview_file_url");
                        item.fileUri = (Uri) backupVideosThumbnailList.get(findIndex).get("gridview_file_uri");
                        mTranscodeItems.add(item);
                    }
                }

                // A new adapter is created for every result. Its getView stores each row's
                // ProgressBar in the matching TranscodeItem, so both lists must be complete before
                // setAdapter.
                mBaseAdapter = new BatchListAdapter(this, mListData, R.layout.activity_batch_list_item);
                mBaseAdapter.setViewBinder(new SimpleAdapter.ViewBinder()
                {
                    @Override
                    public boolean setViewValue(View view, Object data, String textRepresentation)
                    {
                        if ((view instanceof ImageView) & (data instanceof Bitmap)) {
                            ImageView iv = (ImageView) view;
                            Bitmap bm = (Bitmap) data;
                            iv.setImageBitmap(bm);
                            return true;
                        } else if (view instanceof ProgressBar) {
                            Log.d(TAG, "view is ProgressBar.");
                        }
                        return false;
                    }
                });
                this.mListView.setAdapter(mBaseAdapter);

                // The large add image is only for the empty screen; once rows exist, more videos
                // are chosen with the choose button.
                mAddImageView.setVisibility(View.GONE);

                mTitleTextView = this.findViewById(R.id.batch_activity_title_text_view);
                // The counter starts at 0 of the number of rows that matched a recent item, which
                // can be fewer than the paths returned.
                mTitleTextView.setText(this.getString(R.string.batch_activity_title_text) + "(" + 0 + "/" + mListData.size() + ")");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 弹出对话框
    public final void showInterruptDialog()
    {
        // Confirmation shown when leaving during a batch. The buttons are looked up after show(),
        // and the texts and listeners are set on the dialog's own views.
        final CustomDialog dialog = new CustomDialog(this);
        dialog.show();
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView dialogMsg = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
        Button mDialogButtonCancel = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button mDialogButtonConfirm = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);
        dialogTitle.setText(this.getString(R.string.activity_dialog_alert_title));
        dialogMsg.setText(this.getString(R.string.transcode_activity_dialog_interrupt_transcode));
        mDialogButtonCancel.setText(this.getString(R.string.activity_dialog_cancel));
        mDialogButtonConfirm.setText(this.getString(R.string.activity_dialog_confirm));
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
                // Setting the flag alone stops the chain when the next done or failed message
                // arrives. The binder calls below also end the running ffmpeg task and block until
                // its thread has been joined.
                mCancelRequested = true;

                if (mTranscodeBinder != null) {
                    mTranscodeBinder.exitFFmpegTranscode();
                    mTranscodeBinder.joinFFmpegTranscodeThread();
                    // TRANSCODE_DONE is set only when the binder exists; without it, mState stays
                    // DOING until the chain sees the cancel flag.
                    mState = TRANSCODE_DONE;
                }

                dialog.dismiss();
            }

        });
    }

    @Override
    public void onBackPressed()
    {
        Log.v(TAG, "onBackPressed");
        // Same guard as the back image: during a batch the key opens the interrupt dialog instead
        // of closing.
        if (mState == TRANSCODE_DOING) {
            showInterruptDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy()
    {
        // Pairs with onCreate: the service binding and the finish receiver are released here.
        super.onDestroy();

        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }

        if (mFinishReceiver != null) {
            unregisterReceiver(mFinishReceiver);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The MobclickAgent pause and resume calls are kept in pairs in onPause and onResume.
        MobclickAgent.onPause(this);

        // if transcode is running , keep running in background.
        if (TRANSCODE_DOING == mState) {
            // will be stopped in onResume.
            if (mTranscodeBinder != null) {
                // The service is promoted to the foreground only while a batch is running, passing
                // this class so the service can refer back to this screen.
                mTranscodeBinder.startServiceForeground(BatchActivity.class);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // CalviTec.checkBackgroundTimeout runs on every resume, before the analytics and service
        // calls.
        CalviTec.checkBackgroundTimeout();

        MobclickAgent.onResume(this);

        if (mTranscodeBinder != null) {
            // already foreground, stop the service from foreground if any.
            mTranscodeBinder.stopServiceForeground();
        }
    }

    /**
     * Message codes for mHandler. The TranscodeHandler codes below reuse the values 1 and 2, which
     * is harmless because each set is only sent to its own handler.
     */
    private static final int MSG_PROBE_MEDIA = 1;

    private static final int MSG_PROBE_MEDIA_DONE = 2;

    private static final int MSG_PROBE_MEDIA_FAILED = 3;

    private static final int MSG_DO_TRANSCODE_CURRENT_FILE_DONE = 5;

    private static final int MSG_DO_TRANSCODE_CURRENT_FILE_FAILED = 6;

    /**
     * Message codes for mTranscodeHandler, which builds the command lines and calls the service.
     */
    private interface TranscodeHandler
    {
        static final int MSG_DO_PROBE_MEDIA = 1;

        static final int MSG_DO_TRANSCODE = 2;
    }

    /**
     * Runs the batch state machine. Both handlers use the looper of the thread that builds the
     * activity, so their messages and the UI updates here run in order on that thread.
     */
    public Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msgDoTranscode)
        {
            switch (msgDoTranscode.what) {
            case MSG_PROBE_MEDIA: {
                // Probing always starts with the first item; the done and failed cases below step
                // through the rest.
                mCurrentItemIndex = 0;

                // step 1 : media probe

                mTranscodeItems.get(0).state = ITEM_PROBE;

                // The probe gets the path and the content URI, and mTranscodeHandler chooses
                // between them by SDK level and supportAndroidR.
                Message msgDoProbeMedia = new Message();
                msgDoProbeMedia.what = TranscodeHandler.MSG_DO_PROBE_MEDIA;
                Bundle b = new Bundle();
                b.putString("fileIn", mTranscodeItems.get(0).inputUrl);
                b.putParcelable("uriIn", mTranscodeItems.get(0).fileUri);
                msgDoProbeMedia.setData(b);

                mTranscodeHandler.sendMessage(msgDoProbeMedia);

                // Scrolls back to the top so that the first item is visible as work begins.
                if (mListView.getFirstVisiblePosition() > 0) {
                    mListView.smoothScrollToPositionFromTop(0, 0);
                }
            }
                break;

            case MSG_DO_TRANSCODE_CURRENT_FILE_FAILED:
            case MSG_DO_TRANSCODE_CURRENT_FILE_DONE: {
                // update the current list item status
                if (mTranscodeItems.get(mCurrentItemIndex).state == ITEM_TRANSCODING) {
                    mTranscodeItems.get(mCurrentItemIndex).state = ITEM_TRANSCODE_DONE;
                    if (msgDoTranscode.what == MSG_DO_TRANSCODE_CURRENT_FILE_DONE) {
                        final String path = mTranscodeItems.get(mCurrentItemIndex).outputUrl;
                        // update the media database except for Android 11 or later with supportAndroidR
                        if (Build.VERSION.SDK_INT <= 29 || !supportAndroidR) {
                            File file = new File(path);
                            if (file.exists()) {
                                MediaScanHelper scanHelper = new MediaScanHelper(BatchActivity.this);
                                scanHelper.target = file;
                                scanHelper.mimeType = "video/*";
                                scanHelper.scanner.connect();
                            }
                        }

                        // change the list item icon
                        mListData.get(mCurrentItemIndex).put("batch_list_progress_icon", BitmapFactory.decodeResource(getResources(), R.drawable.xuanzhong));
                        mBaseAdapter.notifyDataSetChanged();
                    } else {
                        // change the list item icon
                        mListData.get(mCurrentItemIndex).put("batch_list_progress_icon", BitmapFactory.decodeResource(getResources(), R.drawable.x2));
                        mBaseAdapter.notifyDataSetChanged();
                        // A failed item still has its output path passed to FileUtils.scanFile,
                        // whatever that file now holds.
                        FileUtils.scanFile(BatchActivity.this, mTranscodeItems.get(mCurrentItemIndex).outputUrl);
                    }

                    // Advances only while no cancel is pending and another item remains; otherwise
                    // the batch finishes in the else branch.
                    if (!mCancelRequested && (mCurrentItemIndex + 1 < mTranscodeItems.size())) {
                        if (mCurrentItemIndex < mTranscodeItems.size()) {

                            mCurrentItemIndex++;

                            // Offset of 250dp in pixels, rounded once before doubling. Example at
                            // density 2.75: round(343.75) = 344, times 2 = 688px.
                            int nOffset = Math.round(125 * BatchActivity.this.getResources().getDisplayMetrics().density) * 2;

                            // Keeps the new item on screen: items at or beyond the last visible
                            // row are scrolled up with the offset, and items above the first
                            // visible row are scrolled to the top.
                            if (mCurrentItemIndex >= mListView.getLastVisiblePosition()) {
                                mListView.smoothScrollToPositionFromTop(mCurrentItemIndex, nOffset);
                            } else if (mCurrentItemIndex < mListView.getFirstVisiblePosition()) {
                                mListView.smoothScrollToPositionFromTop(mCurrentItemIndex, 0);
                            }

                            // setup for the next one to transcode.
                            mTranscodeItems.get(mCurrentItemIndex).state = ITEM_TRANSCODING;

                            Message transcodeNext = new Message();
                            transcodeNext.what = TranscodeHandler.MSG_DO_TRANSCODE;
                            Bundle b = new Bundle();
                            b.putInt("index", mCurrentItemIndex);
                            b.putString("fileIn", mTranscodeItems.get(mCurrentItemIndex).inputUrl);
                            b.putString("fileOut", mTranscodeItems.get(mCurrentItemIndex).outputUrl);
                            b.putParcelable("uriIn", mTranscodeItems.get(mCurrentItemIndex).fileUri);

                            transcodeNext.setData(b);

                            // The done message is posted from the progress callback, so the
                            // previous ffmpeg thread may still be running; it is joined before the
                            // next command reuses mCmdArgs.
                            joinTranscodeThread(BatchActivity.this);

                            mTranscodeHandler.sendMessage(transcodeNext);
                        }
                    } else {
                        // End of the batch, whether completed or cancelled: the flag is cleared,
                        // the last thread is joined and mState goes to TRANSCODE_DONE.
                        mCancelRequested = false;

                        if (mTranscodeBinder != null) {
                            mTranscodeBinder.joinFFmpegTranscodeThread();
                        }

                        mState = TRANSCODE_DONE;

                        final SharedPreferences prefMainActivity = getSharedPreferences("CalviTecPreference", 0);
                        // Both preferences default to true, so unless disabled the phone vibrates
                        // for 1000 ms and the screen stays on.
                        boolean isVibrator = prefMainActivity.getBoolean("isVibrator", true);

                        boolean isKeepScreenOn = prefMainActivity.getBoolean("isKeepScreenOn", true);

                        if (isVibrator) {
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                            // 震动1S
                            vibrator.vibrate(1000L);
                        }

                        if (!isKeepScreenOn) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
            }
                break;
            case MSG_PROBE_MEDIA_DONE:
            case MSG_PROBE_MEDIA_FAILED: {

                // Failed probes take the same path as successful ones, so a failed item still gets
                // an output size, possibly 0x0 if width or height never arrived.
                if (mTranscodeItems.get(mCurrentItemIndex).state == ITEM_PROBE) {
                    mTranscodeItems.get(mCurrentItemIndex).state = ITEM_PROBE_DONE;

                    // The output size must be computed here, while mCurrentItemIndex still points
                    // at the item whose probe keys were just stored.
                    updateOutVidSize(mCurrentItemIndex);

                    // A cancel during probing stops the chain here: the progress bar is hidden and
                    // no further message is posted.
                    if (mCancelRequested) {
                        mCancelRequested = false;

                        try {
                            // cancel and hide the progress bar if needed.
                            if (mPreparePB != null) {
                                mPreparePB.setVisibility(View.INVISIBLE);
                            }
                        } catch (IllegalArgumentException e) {
                            // ignored
                        }

                    } else {

                        // After the last item's probe, output paths are assigned and transcoding
                        // starts from item 0.
                        if (!(mCurrentItemIndex + 1 < mTranscodeItems.size())) {

                            // all probe done.
                            showAllSameFileDoTranscodeAlertDialog();

                        } else {

                            if (mCurrentItemIndex < mTranscodeItems.size()) {

                                mCurrentItemIndex++;

                                // The next item is marked PROBE before its probe runs, so that its
                                // done message passes the state check above.
                                mTranscodeItems.get(mCurrentItemIndex).state = ITEM_PROBE;

                                Message msgDoProbeMedia = new Message();
                                msgDoProbeMedia.what = TranscodeHandler.MSG_DO_PROBE_MEDIA;
                                Bundle b = new Bundle();
                                b.putString("fileIn", mTranscodeItems.get(mCurrentItemIndex).inputUrl);
                                b.putParcelable("uriIn", mTranscodeItems.get(mCurrentItemIndex).fileUri);
                                msgDoProbeMedia.setData(b);

                                // join one transcode thread if any
                                joinTranscodeThread(BatchActivity.this);

                                mTranscodeHandler.sendMessage(msgDoProbeMedia);
                            }
                        }
                    }
                }

            }
                break;
            default:
                break;
            }
            return false;
        }
    });

    /**
     * Builds ffprobe and ffmpeg argument lists in the shared buffer and passes them to the service
     * with a count. The service reports through onNameResult for probes and onIndex for
     * transcodes.
     */
    public Handler mTranscodeHandler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg1)
        {
            switch (msg1.what) {
            case TranscodeHandler.MSG_DO_PROBE_MEDIA: {
                String fileIn = msg1.getData().getString("fileIn");
                Uri fileUri = msg1.getData().getParcelable("uriIn");
                // On the URI route the file is opened through the content resolver. detachFd hands
                // the raw descriptor number to the command, and the ParcelFileDescriptor no longer
                // owns it; a null descriptor gives 0.
                if (Build.VERSION.SDK_INT > 29 && supportAndroidR) {
                    if (fileUri != null) {
                        Log.d(TAG, "doProbeMedia : uriIn is " + fileUri.getPath());
                        int parcelFd = 0;
                        try {
                            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(fileUri, "r");
                            parcelFd = parcelFileDescriptor == null ? 0 : parcelFileDescriptor.detachFd();
                        } catch (FileNotFoundException e) {
                            Log.v(TAG, "doProbeMedia uri failure.");
                            // A missing file is reported as a failed probe, so the chain moves on
                            // instead of waiting; the break leaves this switch case.
                            mHandler.sendEmptyMessage(MSG_PROBE_MEDIA_FAILED);
                            break;
                        }

                        // ffprobe -threads N -show_format -show_streams -i input
                        mArgsCount = 0;
                        mCmdArgs[mArgsCount++] = "ffprobe";
                        mCmdArgs[mArgsCount++] = "-threads";
                        mCmdArgs[mArgsCount++] = String.valueOf(NCORE);
                        mCmdArgs[mArgsCount++] = "-show_format";
                        mCmdArgs[mArgsCount++] = "-show_streams";
                        mCmdArgs[mArgsCount++] = "-i";
                        mCmdArgs[mArgsCount++] = AppUtils.concatFd(parcelFd, new StringBuilder("file://parcelFd:"));

                        if (mTranscodeBinder != null) {
                            // The callback is set before the probe starts, so every key the probe
                            // reports reaches onNameResult.
                            mTranscodeBinder.setMediaInfoCallback(BatchActivity.this);
                            mTranscodeBinder.doFFmpegProbeAttach(mCmdArgs, mArgsCount);
                        }
                    }
                } else {
                    // On the file-path route the same seven arguments are built with the plain
                    // path as input; an empty path starts nothing.
                    if (fileIn != null && fileIn.length() > 0) {
                        // ffprobe -threads N -show_format -show_streams -i input
                        mArgsCount = 0;
                        mCmdArgs[mArgsCount++] = "ffprobe";
                        mCmdArgs[mArgsCount++] = "-threads";
                        mCmdArgs[mArgsCount++] = String.valueOf(NCORE);
                        mCmdArgs[mArgsCount++] = "-show_format";
                        mCmdArgs[mArgsCount++] = "-show_streams";
                        mCmdArgs[mArgsCount++] = "-i";
                        mCmdArgs[mArgsCount++] = fileIn;

                        if (mTranscodeBinder != null) {
                            mTranscodeBinder.setMediaInfoCallback(BatchActivity.this);
                            mTranscodeBinder.doFFmpegProbeAttach(mCmdArgs, mArgsCount);
                        }
                    }
                }
            }
                break;
            // The index is carried in the message so the title counter shows the item this command
            // was built for.
            case TranscodeHandler.MSG_DO_TRANSCODE: {
                int index = msg1.getData().getInt("index");

                String fileIn = msg1.getData().getString("fileIn");
                String fileOut = msg1.getData().getString("fileOut");
                Uri uriIn = msg1.getData().getParcelable("uriIn");

                // do/while(false) lets the break in the catch leave only this block, so the title
                // and batch progress below are still updated when the URI cannot be opened.
                do {
                    if (Build.VERSION.SDK_INT > 29 && supportAndroidR) {
                        if (uriIn != null) {

                            Log.d(TAG, "doTranscode : uriIn is " + uriIn.getPath() + ", fileOut is " + fileOut);

                            int parcelFd = 0;
                            try {
                                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uriIn, "r");
                                parcelFd = parcelFileDescriptor == null ? 0 : parcelFileDescriptor.detachFd();
                            } catch (FileNotFoundException e) {
                                Log.v(TAG, "doTranscode uri failure.");
                                mHandler.sendEmptyMessage(MSG_DO_TRANSCODE_CURRENT_FILE_FAILED);
                                break;
                            }

                            // Final layout: ffmpeg -y -threads N -i input -max_muxing_queue_size
                            // 1024 -vf scale=W:H -c:v libx264 -preset medium -crf C -c:a aac, then
                            // -r F if a rate was picked, then the output. That is 19 arguments, or
                            // 21 with -r, well within the 256 slots.
                            mArgsCount = 0;
                            mCmdArgs[mArgsCount++] = "ffmpeg";
                            mCmdArgs[mArgsCount++] = "-y";
                            mCmdArgs[mArgsCount++] = "-threads";
                            mCmdArgs[mArgsCount++] = String.valueOf(NCORE);
                            mCmdArgs[mArgsCount++] = "-i";
                            mCmdArgs[mArgsCount++] = AppUtils.concatFd(parcelFd, new StringBuilder("file://parcelFd:"));
                            mCmdArgs[mArgsCount++] = "-max_muxing_queue_size";
                            // a default value.
                            mCmdArgs[mArgsCount++] = "1024";

                            // The helpers must run in this order because each appends at
                            // mArgsCount; the output path has to come last.
                            appendScaleFilter();

                            appendVideoCodec();

                            appendAudioCodec();

                            appendFrameRate(BatchActivity.this);

                            mCmdArgs[mArgsCount++] = fileOut;

                            AppUtils.logMessage(new StringBuilder("doTranscode : command line : "), Arrays.toString(mCmdArgs), TAG);

                            if (mTranscodeBinder != null) {
                                // The progress callback is set before the run starts, so onIndex
                                // receives every progress value and the failure code.
                                mTranscodeBinder.setProgressCallback(BatchActivity.this);
                                mTranscodeBinder.doFFmpegTranscodeAttach(mCmdArgs, mArgsCount);
                            }
                        }
                    } else if (fileIn != null && fileIn.length() > 0 && fileOut != null && fileOut.length() > 0) {

                        // The file-path route builds the same command in startTranscode, with the
                        // path as input.
                        startTranscode(BatchActivity.this, fileIn, fileOut);
                    }

                } while (false);

                // Shows a 1-based position. Example: index 2 of five rows reads "(3/5)".
                mTitleTextView.setText(BatchActivity.this.getString(R.string.batch_activity_title_text) + "(" + (index + 1) + "/" + mListData.size() + ")");

                // Reports the batch position to the service; it runs after both routes, including
                // a URI that failed to open.
                mTranscodeBinder.setBatchNumProgress(index, mListData.size());
            }

                break;
            default:
                break;
            }
            return false;
        }
    });

    /**
     * Blocks until the service's current ffmpeg thread ends; without a binder it returns at once.
     */
    public static void joinTranscodeThread(BatchActivity activity)
    {
        if (activity.mTranscodeBinder != null) {
            activity.mTranscodeBinder.joinFFmpegTranscodeThread();
        }
    }

    // compute the output size of an item from the selected resolution
    private void updateOutVidSize(int index)
    {
        // Maps the resolution label to a target short side. Unknown labels fall back to 360, and
        // original uses mCurrentVideoHeight.
        int targetHeight;
        if (getString(R.string.batch_activity_picker_view_240p_text).equals(mResolution)) {
            targetHeight = 240;
        } else if (getString(R.string.batch_activity_picker_view_360p_text).equals(mResolution)) {
            targetHeight = 360;
        } else if (getString(R.string.batch_activity_picker_view_480p_text).equals(mResolution)) {
            targetHeight = 480;
        } else if (getString(R.string.batch_activity_picker_view_576p_text).equals(mResolution)) {
            targetHeight = 576;
        } else if (getString(R.string.batch_activity_picker_view_720p_text).equals(mResolution)) {
            targetHeight = 720;
        } else if (getString(R.string.batch_activity_picker_view_1080p_text).equals(mResolution)) {
            targetHeight = 1080;
        } else if (getString(R.string.batch_activity_picker_view_original_text).equals(mResolution)) {
            targetHeight = mCurrentVideoHeight;
        } else {
            targetHeight = 360;
        }

        TranscodeItem item = mTranscodeItems.get(index);
        // With original selected, targetHeight equals mCurrentVideoHeight, so this branch keeps
        // the probed source size unchanged.
        if (mCurrentVideoHeight == targetHeight) {
            item.outputWidth = item.width;
            item.outputHeight = item.height;
        } else if (item.width != 0 && item.height != 0 && targetHeight != 0) {
            Log.d(TAG, "updateOutVidSize , w " + item.width + ", h " + item.height);
            int shortSide = item.width > item.height ? item.height : item.width;
            int longSide = item.width < item.height ? item.height : item.width;
            // keep the aspect ratio, rounded down to an even size
            int scaledSide = longSide * targetHeight / shortSide / 2 * 2;
            String rotateDegreeStr = item.rotationDegree;
            // A rotation string containing "90" always puts the long side in outputWidth, like a
            // landscape source; appendScaleFilter later swaps the two values for such items.
            if (rotateDegreeStr != null && rotateDegreeStr.length() != 0 && rotateDegreeStr.contains("90")) {
                item.outputWidth = scaledSide;
                item.outputHeight = targetHeight;
            } else if (item.width > item.height) {
                item.outputWidth = scaledSide;
                item.outputHeight = targetHeight;
            } else {
                // Portrait sources keep the target on the width. Example: 1080x1920 at 720 gives
                // 720x1280.
                item.outputWidth = targetHeight;
                item.outputHeight = scaledSide;
            }
        } else {
            // If width, height or the target is 0 the size is unknown, and 0x0 is stored.
            item.outputWidth = 0;
            item.outputHeight = 0;
        }
    }

    public final void appendVideoCodec()
    {
        // Video is always encoded with x264 at the medium preset; only the CRF value changes with
        // quality.
        mCmdArgs[mArgsCount++] = "-c:v";
        mCmdArgs[mArgsCount++] = "libx264";
        mCmdArgs[mArgsCount++] = "-preset";
        mCmdArgs[mArgsCount++] = "medium";

        int retVideoQuality;

        // Labels are first turned into internal codes 101, 102 and 103; anything that is not low
        // or middle, including the high label, gives 103.
        if (getString(R.string.batch_activity_picker_view_low_text).equals(mQuality)) {
            retVideoQuality = 101;
        } else if (getString(R.string.batch_activity_picker_view_middle_text).equals(mQuality)) {
            retVideoQuality = 102;
        } else {
            // high and any other value
            retVideoQuality = 103;
        }

        if (retVideoQuality == 101) { // LOW

            mCmdArgs[mArgsCount++] = "-crf";
            // In x264 a lower CRF means higher quality and larger files, so low, middle and high
            // map to 40, 31 and 23.
            mCmdArgs[mArgsCount++] = "40";
        } else if (retVideoQuality == 102) { // MIDDLE

            mCmdArgs[mArgsCount++] = "-crf";
            mCmdArgs[mArgsCount++] = "31";
        } else if (retVideoQuality == 103) { // HIGH

            mCmdArgs[mArgsCount++] = "-crf";
            mCmdArgs[mArgsCount++] = "23";

        }
    }

    public final void appendAudioCodec()
    {
        // Audio is always re-encoded to AAC with no bitrate given.
        mCmdArgs[mArgsCount++] = "-c:a";
        mCmdArgs[mArgsCount++] = "aac";
    }

    // -1 stands for the original height
    public static int mCurrentVideoHeight = -1;

    // -1 stands for the original frame rate
    public static int mCurrentVideoFrameRate = -1;

    /**
     * Builds the file-path form of the transcode command in the shared buffer and starts it; the
     * URI route in mTranscodeHandler builds the same layout inline.
     */
    public static void startTranscode(BatchActivity context, String fileIn, String fileOut)
    {
        AppUtils.logPaths("fileIn is ", fileIn, ", fileOut is ", fileOut, TAG);

        context.mArgsCount = 0;
        // An alias of mCmdArgs, so the instance helpers called below append to this same array and
        // advance the same mArgsCount.
        String[] argvDoTranscode = context.mCmdArgs;
        argvDoTranscode[context.mArgsCount++] = "ffmpeg";
        argvDoTranscode[context.mArgsCount++] = "-y";
        argvDoTranscode[context.mArgsCount++] = "-threads";
        argvDoTranscode[context.mArgsCount++] = String.valueOf(NCORE);
        argvDoTranscode[context.mArgsCount++] = "-i";
        argvDoTranscode[context.mArgsCount++] = fileIn;
        argvDoTranscode[context.mArgsCount++] = "-max_muxing_queue_size";
        // a default value.
        argvDoTranscode[context.mArgsCount++] = "1024";

        context.appendScaleFilter();

        context.appendVideoCodec();

        context.appendAudioCodec();

        appendFrameRate(context);

        argvDoTranscode[context.mArgsCount++] = fileOut;

        AppUtils.logMessage(new StringBuilder("doTranscode : command line : "), Arrays.toString(argvDoTranscode), TAG);

        if (context.mTranscodeBinder != null) {
            context.mTranscodeBinder.setProgressCallback(context);
            context.mTranscodeBinder.doFFmpegTranscodeAttach(argvDoTranscode, context.mArgsCount);
        }
    }

    // The chosen frame rate, for both command builders.
    public static void appendFrameRate(BatchActivity context)
    {
        // Labels that match no listed rate, including original, give mCurrentVideoFrameRate, and
        // then no -r option is added, so the source rate is kept.
        String[] argvDoTranscode = context.mCmdArgs;
        int nFrameRates = mCurrentVideoFrameRate;
        if (context.getString(R.string.batch_activity_picker_view_15_text).equals(context.mFrameRate)) {
            nFrameRates = 15;
        } else if (context.getString(R.string.batch_activity_picker_view_24_text).equals(context.mFrameRate)) {
            nFrameRates = 24;
        } else if (context.getString(R.string.batch_activity_picker_view_25_text).equals(context.mFrameRate)) {
            nFrameRates = 25;
        } else if (context.getString(R.string.batch_activity_picker_view_30_text).equals(context.mFrameRate)) {
            nFrameRates = 30;
        } else if (context.getString(R.string.batch_activity_picker_view_50_text).equals(context.mFrameRate)) {
            nFrameRates = 50;
        } else if (context.getString(R.string.batch_activity_picker_view_60_text).equals(context.mFrameRate)) {
            nFrameRates = 60;
        } else {
            nFrameRates = mCurrentVideoFrameRate;
        }

        // Only a rate that differs from mCurrentVideoFrameRate is written. Example: the 25 label
        // adds "-r 25" before the output path.
        if (nFrameRates != mCurrentVideoFrameRate) {

            if (nFrameRates == 15) {
                argvDoTranscode[context.mArgsCount++] = "-r";
                argvDoTranscode[context.mArgsCount++] = "15";
            } else if (nFrameRates == 24) {
                argvDoTranscode[context.mArgsCount++] = "-r";
                argvDoTranscode[context.mArgsCount++] = "24";
            } else if (nFrameRates == 25) {
                argvDoTranscode[context.mArgsCount++] = "-r";
                argvDoTranscode[context.mArgsCount++] = "25";
            } else if (nFrameRates == 30) {
                argvDoTranscode[context.mArgsCount++] = "-r";
                argvDoTranscode[context.mArgsCount++] = "30";
            } else if (nFrameRates == 50) {
                argvDoTranscode[context.mArgsCount++] = "-r";
                argvDoTranscode[context.mArgsCount++] = "50";
            } else if (nFrameRates == 60) {
                argvDoTranscode[context.mArgsCount++] = "-r";
                argvDoTranscode[context.mArgsCount++] = "60";
            }

        }
    }

    public final void appendScaleFilter()
    {
        // -vf is always added, so every command carries a scale filter, even one of 0:0 for an
        // item whose size is unknown.
        mCmdArgs[mArgsCount++] = "-vf";

        String rotateDegreeStr;
        // Reads the rotation of the item at mCurrentItemIndex, so the index must already point at
        // the item being built; the message handlers set it before posting.
        boolean isAdaptRotate = mTranscodeItems != null && mTranscodeItems.size() > 0 && mCurrentItemIndex < mTranscodeItems.size()
                && (rotateDegreeStr = mTranscodeItems.get(mCurrentItemIndex).rotationDegree) != null && rotateDegreeStr.length() > 0
                && (rotateDegreeStr.contains("90") || rotateDegreeStr.contains("270"));

        String scaleFilter;
        // rotated by 90 or 270 degrees: swap output width and height.
        if (isAdaptRotate) {
            // Rotations of 90 or 270 swap the stored output size. Example: stored 1280x720 with
            // rotation 90 gives scale=720:1280.
            scaleFilter = new StringBuilder("scale=").append(mTranscodeItems.get(mCurrentItemIndex).outputHeight).append(":")
                    .append(mTranscodeItems.get(mCurrentItemIndex).outputWidth).toString();

        } else {

            scaleFilter = new StringBuilder("scale=").append(mTranscodeItems.get(mCurrentItemIndex).outputWidth).append(":")
                    .append(mTranscodeItems.get(mCurrentItemIndex).outputHeight).toString();
        }
        mCmdArgs[mArgsCount++] = scaleFilter;
    }

    /**
     * Progress callback from the service. Failure and completion are posted to mHandler, so the
     * state machine only advances on the UI thread's looper.
     */
    @Override
    public void onIndex(int progress)
    {
        AppUtils.logFiles(new StringBuilder().append("onListener transcode progress is ").append(progress).append(",mCurrentItemIndex ")
                .append(mCurrentItemIndex).append(",file url is "), mTranscodeItems.get(mCurrentItemIndex).inputUrl, TAG);

        // The failure code posts the failed message and skips the progress and mLastPos updates.
        if (CALLBACK_FAILED == progress) {
            Message msgDoTranscodeFailed = new Message();
            msgDoTranscodeFailed.what = MSG_DO_TRANSCODE_CURRENT_FILE_FAILED;
            mHandler.sendMessage(msgDoTranscodeFailed);
            return;
        }

        if (0 <= progress && progress <= 100) {

            // The index is checked against the list view's row count before the item's progress
            // and its visible bar are changed.
            if (0 <= mCurrentItemIndex && mCurrentItemIndex < mListView.getCount()) {

                mTranscodeItems.get(mCurrentItemIndex).progress = progress;

                // The bar saved by BatchListAdapter.getView for this row, or null if the row has
                // not been drawn.
                ProgressBar listItempb = mTranscodeItems.get(mCurrentItemIndex).progressBar;
                if (listItempb != null) {
                    listItempb.setProgress(progress);
                }
            }
        }

        // Fires once per climb to 100: a value at or above 100 after anything else posts the done
        // message, which advances the batch.
        if (progress >= 100 && mLastPos != 100) {
            Message currentFileDoneMessage = new Message();
            currentFileDoneMessage.what = MSG_DO_TRANSCODE_CURRENT_FILE_DONE;
            mHandler.sendMessage(currentFileDoneMessage);
        }

        mLastPos = progress;
    }

    /**
     * Probe callback: each key carries one value as text for the item at mCurrentItemIndex, and
     * the probe-done or failed key ends that item's probe.
     */
    @Override
    public void onNameResult(int queryId, String result)
    {
        AppUtils.logFiles(new StringBuilder().append("onListener probe key is ").append(queryId).append(",mCurrentTranscodeItemIndex ")
                .append(mCurrentItemIndex).append(",file url is "), mTranscodeItems.get(mCurrentItemIndex).inputUrl, TAG);

        switch (queryId) {
        case CALLBACK_FAILED: {
            Message msgProbeMediaFailed = new Message();
            msgProbeMediaFailed.what = MSG_PROBE_MEDIA_FAILED;
            mHandler.sendMessage(msgProbeMediaFailed);
            break;
        }
        case MEDIA_INFO_VIDSIZE: {
            if (result != null && result.length() > 0) {
                // The probed byte size is stored, and a CRC32 of the localized size label plus the
                // formatted size is kept as a decimal string; the output file name is built from
                // it later.
                long nSize = Long.parseLong(result);
                mTranscodeItems.get(mCurrentItemIndex).srcSize = nSize;
                String sizeText = getString(R.string.main_activity_filesize_text) + FileUtils.formatSize(nSize);
                CRC32 crc = new CRC32();
                crc.update(sizeText.getBytes());
                mTranscodeItems.get(mCurrentItemIndex).fileCrcString = String.valueOf(crc.getValue());
            }
        }
            break;
        case MEDIA_INFO_FRAME_RATES: {
            if (result != null && result.length() > 0) {
                // Kept as text and shown in the row popup when the original frame rate is
                // selected.
                mTranscodeItems.get(mCurrentItemIndex).srcFrameRate = result;
            }
        }
            break;
        case MEDIA_INFO_ROTATE_ANGLE: {
            if (result != null && result.length() > 0) {
                // Kept as text; updateOutVidSize and appendScaleFilter test it for "90" and "270".
                mTranscodeItems.get(mCurrentItemIndex).rotationDegree = result;
            }
        }
            break;
        case MEDIA_INFO_WIDTH: {
            // When the probe gives no width, MediaMetadataRetriever reads it from the input path.
            // A bad path is only logged, and a value that fails to parse leaves the previous width
            // in place.
            if (result == null || result.length() == 0) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(mTranscodeItems.get(mCurrentItemIndex).inputUrl);
                } catch (IllegalArgumentException e) {
                    AppUtils.logException("handleMessage : 21 , mmr IllegalArgumentException", e, TAG);
                }
                result = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                FileUtils.releaseRetriever(mmr, null);
            }

            try {
                int parseInt = Integer.parseInt(result);
                mTranscodeItems.get(mCurrentItemIndex).width = parseInt;
            } catch (NumberFormatException e) {
                AppUtils.logException("handleMessage : 21 , parseInt NumberFormatException", e, TAG);
            }
        }
            break;
        case MEDIA_INFO_HEIGHT: {
            // Same fallback as for the width, using the video height key.
            if (result == null || result.length() == 0) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(mTranscodeItems.get(mCurrentItemIndex).inputUrl);
                } catch (IllegalArgumentException e) {
                    AppUtils.logException("handleMessage : 22 , mmr IllegalArgumentException", e, TAG);
                }
                result = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                FileUtils.releaseRetriever(mmr, null);
            }

            try {
                int parseInt = Integer.parseInt(result);
                mTranscodeItems.get(mCurrentItemIndex).height = parseInt;
            } catch (NumberFormatException e) {
                AppUtils.logException("handleMessage : 22 , parseInt NumberFormatException", e, TAG);
            }
        }
            break;
        // The probe has finished: the done message makes mHandler compute the output size and
        // start the next probe.
        case MEDIA_INFO_PROBE_DONE: {
            Message msgProbeMediaDone = new Message();
            msgProbeMediaDone.what = MSG_PROBE_MEDIA_DONE;
            mHandler.sendMessage(msgProbeMediaDone);
        }
            break;
        default: {
            break;
        }

        }
    }

    private void showAllSameFileDoTranscodeAlertDialog()
    {
        // hide the progress bar if needed.
        try {
            // Probing is over, so the spinner shown by the start button is hidden.
            if (mPreparePB != null) {
                mPreparePB.setVisibility(View.INVISIBLE);
            }
        } catch (IllegalArgumentException e) {
            // ignored
        }

        // update all the output url.
        boolean isOutputExist = false;

        for (int j = 0; j < mTranscodeItems.size(); j++) {

            String cache_input = mTranscodeItems.get(j).inputUrl;

            Log.v(TAG, "index is " + j + ",fileIn is " + cache_input);

            File externalPath = null;
            // On the URI route outputs go to the vout folder under the app's Movies directory;
            // otherwise under external storage; the folder is created on first use.
            if (Build.VERSION.SDK_INT > 29 && supportAndroidR) {
                externalPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            } else {
                externalPath = Environment.getExternalStorageDirectory();
            }

            File vout = new File(externalPath, "cn.calvitec/vout/");
            if (!vout.exists()) {
                vout.mkdirs();
            }

            String cache_output_base = FileUtils.getBaseName(cache_input);

            StringBuilder outFileNameSB = new StringBuilder().append(vout.getPath()).append("/").append(cache_output_base);

            String cache_output = outFileNameSB.toString();
            String crcCode = mTranscodeItems.get(j).fileCrcString;

            // The output name is the input's base name plus a suffix built by
            // AppUtils.replaceSubstring from the CRC string, or "_MIO" when no size was probed;
            // ".mp4" is then added.
            if (crcCode != null && crcCode.length() > 0) {
                // name the output after the crc code
                cache_output = AppUtils.replaceSubstring(crcCode, 0, 6, new StringBuilder(cache_output).append("_"));
            } else {
                cache_output = new StringBuilder(cache_output).append("_MIO").toString();
            }

            cache_output += ".mp4";

            Log.v(TAG, "outfileName is " + cache_output);
            AppUtils.logFiles(new StringBuilder().append("index is ").append(j).append(",fileOut is "), cache_output, TAG);

            mTranscodeItems.get(j).outputUrl = cache_output;

            // Records whether any output file already exists; after the first hit the other paths
            // are no longer checked.
            if (!isOutputExist) {
                isOutputExist = AppUtils.fileExists(cache_output);
            }

            // All rows go back to the buxuanzhong icon, clearing any result icon left from an
            // earlier run.
            mListData.get(j).put("batch_list_progress_icon", BitmapFactory.decodeResource(getResources(), R.drawable.buxuanzhong));

        }

        mBaseAdapter.notifyDataSetChanged();

        // If any output exists, a dialog that cannot be dismissed by back or an outside tap hands
        // the choice to BatchCancelClickListener and BatchConfirmListener.
        if (isOutputExist) {

            // some output files already exist
            final CustomDialog dialog = new CustomDialog(this);
            dialog.show();

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
            TextView dialogMsg = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
            Button mDialogButtonCancel = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
            Button mDialogButtonConfirm = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);
            dialogTitle.setText(this.getString(R.string.activity_dialog_alert_title));
            dialogMsg.setText(this.getString(R.string.batch_activity_dialog_files_exist));
            mDialogButtonCancel.setText(this.getString(R.string.transcode_activity_dialog_cancel));
            mDialogButtonConfirm.setText(this.getString(R.string.transcode_activity_dialog_confirm));

            mDialogButtonCancel.setOnClickListener(new BatchCancelClickListener(BatchActivity.this, dialog));

            mDialogButtonConfirm.setOnClickListener(new BatchConfirmListener(BatchActivity.this, dialog));

        } else {

            // start to transcode

            mTranscodeItems.get(0).state = ITEM_TRANSCODING;

            // mLastPos is cleared so the first item's climb to 100 posts its done message.
            mLastPos = 0;

            // mCurrentItemIndex must be 0 before the command is built, because appendScaleFilter
            // reads the item through it.
            mCurrentItemIndex = 0;

            Message msgDoTranscodeNext = new Message();
            msgDoTranscodeNext.what = TranscodeHandler.MSG_DO_TRANSCODE;
            Bundle b = new Bundle();
            b.putInt("index", 0);
            b.putString("fileIn", mTranscodeItems.get(0).inputUrl);
            b.putString("fileOut", mTranscodeItems.get(0).outputUrl);
            b.putParcelable("uriIn", mTranscodeItems.get(0).fileUri);
            msgDoTranscodeNext.setData(b);

            // Joins any previous ffmpeg thread before mTranscodeHandler reuses the shared command
            // buffer.
            joinTranscodeThread(BatchActivity.this);

            mTranscodeHandler.sendMessage(msgDoTranscodeNext);

        }

    }

    /**
     * SimpleAdapter subclass that binds rows itself: the superclass gets null from and to arrays,
     * and getView fills each view from rowData.
     */
    public class BatchListAdapter extends SimpleAdapter
    {
        public int layoutId;

        public List<? extends Map<String, ?>> rowData;

        public BatchListAdapter(Context context, List<? extends Map<String, ?>> data, int resource)
        {
            super(context, data, resource, null, null);
            layoutId = resource;
            rowData = data;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Every call inflates a new row, so the ProgressBar stored in the item below is always
            // the one now shown for that position.
            View rowView = getLayoutInflater().inflate(layoutId, null);

            ImageView ivPic = rowView.findViewById(R.id.batchListItemPic);
            // The keys must match those put in onActivityResult; the name and size entries are
            // read with toString.
            ivPic.setImageBitmap((Bitmap) rowData.get(position).get("batch_list_icon"));

            TextView tvFileName = rowView.findViewById(R.id.batchListItemFileName);
            tvFileName.setText(rowData.get(position).get("batch_list_file_name").toString());

            TextView tvFileSize = rowView.findViewById(R.id.batchListItemFileSize);
            tvFileSize.setText(rowData.get(position).get("batch_list_file_size").toString());

            ImageView ivResultPic = rowView.findViewById(R.id.batchResultListItemPic);
            ivResultPic.setImageBitmap((Bitmap) rowData.get(position).get("batch_list_progress_icon"));

            ProgressBar pb = rowView.findViewById(R.id.batchListItemProgressBar);
            // Linking the item to its bar lets onIndex move the visible bar directly, and the next
            // line restores saved progress when the row is redrawn.
            mTranscodeItems.get(position).progressBar = pb;
            pb.setProgress(mTranscodeItems.get(position).progress);

            return rowView;
        }
    }
}
