/*
 * Shows the output files of one processing mode as a grid of selectable thumbnails, and lets the
 * user share, save, delete, inspect or rename them. The launching intent's "from" extra picks the
 * mode in onCreate, which sets the title and, through ThumbnailLoadTask, the output and
 * thumbnail-cache folders to scan. The task runs off the UI thread: it lists and sorts the files,
 * removes orphaned cache images, and reuses cached thumbnails or builds and caches new ones. It
 * then hands the rows to gridItems, whose maps carry the path, size text, bitmap and checkbox
 * state that the tap, select-all, share and dialog handlers all read or change. A broadcast with
 * the finish action closes the screen.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.listener.MediaInfoPopup;
import app.ui.listener.RightPopupMenu;
import app.ui.listener.ThumbnailViewBinder;
import app.ui.listener.ManageVoutCancelListener;
import app.ui.listener.DeleteConfirmClickListener;
import app.ui.listener.ManageVoutConfirmListener;
import app.ui.listener.FileModifiedComparator;
import app.ui.listener.PlayVideoListener;
import app.ui.listener.ShareVideoListener;
import app.ui.listener.VideoInfoListener;
import app.ui.listener.RenameClickListener;
import app.dialogs.CustomDialog;

import cn.calvitec.pro.huawei.R;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

import media.gif.MediaDecoder;

import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public state is read or changed both by the anonymous handlers in onCreate and by the listener
 * objects that receive this activity.
 */
public class ManageVoutActivity extends Activity {
    /**
     * One map per grid cell, with keys gridview_file_url, gridview_filesize, gridview_thumb_nail
     * and gridview_checkbox. The same list object is the SimpleAdapter's data, so it is changed in
     * place and then notifyDataSetChanged is called, never reassigned.
     */
    public List<Map<String, Object>> gridItems = new ArrayList<>();
    /**
     * Null until ThumbnailLoadTask.onPostExecute builds it, which is why the select-all handler
     * checks it before notifying.
     */
    public SimpleAdapter adapter;
    public Button allSelectButton;

    public ImageView backImageView;
    public ImageView moreImageView;
    public ImageView xImageView;
    public Button saveButton;
    public Button deleteButton;
    public Button shareButton;
    public TextView transcodeTextView;
    public RelativeLayout noteLayout;
    public GridView gridView;
    /**
     * Flipped only by the select-all button, not by single taps, so it can disagree with what is
     * actually ticked.
     */
    public boolean allSelectStatus = false;
    public ProgressBar progressBar;

    /**
     * Mode code from the "from" extra: 1 to 6 for the six known source screens, 0 for any other or
     * missing value. It chooses the title text, the folders scanned and the thumbnail method, and
     * GIF handling when it is 5.
     */
    public int fromType = 0;
    /**
     * Read from preferences in onCreate before the loader starts, and used on the background
     * thread to choose the storage root.
     */
    public boolean supportAndroidR = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears CalviTec's static timestamp here, before onResume calls
        // CalviTec.checkBackgroundTimeout on the same class.
        CalviTec.backgroundTimestamp = 0;
        // 动态注册，关闭启动子界面
        registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // 获取跳转来源
        if (null != bundle) {
            String fromActivity = bundle.getString("from");
            if ("PcAcclActivity".equals(fromActivity)) {
                fromType = 1;
            } else if ("RotateActivity".equals(fromActivity)) {
                fromType = 2;
            } else if ("EditorActivity".equals(fromActivity)) {
                fromType = 3;
            } else if ("CropActivity".equals(fromActivity)) {
                fromType = 4;
            } else if ("GifActivity".equals(fromActivity)) {
                fromType = 5;
            } else if ("CoverActivity".equals(fromActivity)) {
                fromType = 6;
            } else {
                fromType = 0;
            }
        }
        // 自定义标题栏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom title feature must be requested before setContentView, and setFeatureInt can
        // only set the title layout afterwards, so these three calls must stay in this order.
        setContentView(R.layout.activity_manage_vout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.manage_vout_activity_title_bar);
        backImageView = findViewById(R.id.manage_vout_activity_back_image_view);
        moreImageView = findViewById(R.id.manage_vout_activity_more_image_view);
        TextView noteTextView = findViewById(R.id.manage_vout_activity_note_text_view_id);
        xImageView = findViewById(R.id.manage_vout_activity_note_x_img_id);
        transcodeTextView = findViewById(R.id.manage_vout_activity_trascode_text_view);
        noteLayout = findViewById(R.id.manage_vout_activity_note_id);
        gridView = findViewById(R.id.manage_vout_activity_gridview_id);
        saveButton = findViewById(R.id.manage_vout_activity_save_btn_id);
        deleteButton = findViewById(R.id.manage_vout_activity_delete_btn_id);
        shareButton = findViewById(R.id.manage_vout_activity_share_btn_id);
        allSelectButton = findViewById(R.id.manage_vout_activity_allselect_btn_id2);
        // Mode 0 keeps the layout's default title text, and its disclaimer stays subject to the
        // stored preference. Modes 1 to 6 hide the disclaimer whatever the preference says.
        if (1 == fromType) {
            transcodeTextView.setText(R.string.pcaacl_activity_manage_recv_btn_text);
            noteLayout.setVisibility(View.GONE);
        } else if (2 == fromType) {
            transcodeTextView.setText(R.string.rotate_activity_manage_vout_btn_text);
            noteLayout.setVisibility(View.GONE);
        } else if (3 == fromType) {
            transcodeTextView.setText(R.string.editor_activity_manage_vout_btn_text);
            noteLayout.setVisibility(View.GONE);
        } else if (4 == fromType) {
            transcodeTextView.setText(R.string.crop_activity_manage_vout_btn_text);
            noteLayout.setVisibility(View.GONE);
        } else if (5 == fromType) {
            transcodeTextView.setText(R.string.gif_activity_result_my_gifs_btn_text);
            noteLayout.setVisibility(View.GONE);
        } else if (6 == fromType) {
            transcodeTextView.setText(R.string.gif_activity_result_my_covers_btn_text);
            noteLayout.setVisibility(View.GONE);
        }
        // 存储版本判定
        SharedPreferences sharedPreferences = getSharedPreferences("CalviTecPreference", MODE_PRIVATE);
        // False by default, so without the stored flag the external storage root is used even on
        // newer Android versions.
        supportAndroidR = sharedPreferences.getBoolean("isSupportAndroidR", false);
        // 免责说明是否显示判断
        boolean isDispNote = sharedPreferences.getBoolean("needDispNote", true);
        // Defaults to true. Once the close icon stores false, the disclaimer stays hidden on every
        // later launch.
        if (!isDispNote) {
            noteLayout.setVisibility(View.GONE);
        }
        // 返回按钮setOnClickListener
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("ManageVoutActivity", "mBackImageView onClick");
                finish();
            }
        });
        // 更多按钮setOnClickListener
        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("ManageVoutActivity", "mMoreImageView onClick");
                RightPopupMenu mRightPopupMenu = new RightPopupMenu(ManageVoutActivity.this, moreImageView);
                mRightPopupMenu.showPopup();
            }
        });
        // 免责声明关闭
        xImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("ManageVoutActivity", "mXImageView onClick");
                noteLayout.setVisibility(View.GONE);
                SharedPreferences sp = getSharedPreferences("CalviTecPreference", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("needDispNote", false);
                // commit writes synchronously on the UI thread, and its boolean result is ignored.
                editor.commit();
            }
        });

        // 视频文件选择setOnItemClickListener
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows without a file path are ignored. Every row the loader builds sets one.
                Map<String, Object> m = gridItems.get(position);
                if (null == m.get("gridview_file_url")) {
                    return;
                }
                // The cast unboxes the stored value, so every row with a path must hold a Boolean
                // under gridview_checkbox or this throws. The adapter's default binding then
                // redraws the checkbox from the flipped value.
                boolean itemCheckbox = !(boolean) m.get("gridview_checkbox");
                m.put("gridview_checkbox", itemCheckbox);
                gridItems.set(position, m);
                adapter.notifyDataSetChanged();
            }
        });
        // 视频操作setOnItemLongClickListener
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Log.v("ManageVoutActivity", "setOnItemLongClickListener");
                Map<String, Object> m = gridItems.get(position);
                if (null == m.get("gridview_file_url")) {
                    return true;
                }
                String thisVideoPath = (String) m.get("gridview_file_url");
                // fromType is passed in, and the GIF relabelling below checks the popup's mode
                // against 5.
                MediaInfoPopup mediaInfoPopup = new MediaInfoPopup(ManageVoutActivity.this, view, thisVideoPath, fromType);
                View popupView = LayoutInflater.from(mediaInfoPopup.context).inflate(R.layout.batch_popup_window_layout, null);
                // The last argument makes the popup focusable. Together with setOutsideTouchable,
                // this lets it take touches and close when the user touches outside it.
                mediaInfoPopup.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mediaInfoPopup.popupWindow.setContentView(popupView);
                mediaInfoPopup.popupWindow.setClippingEnabled(false);
                mediaInfoPopup.popupWindow.setTouchable(true);
                mediaInfoPopup.popupWindow.setOutsideTouchable(true);
                TextView playTextView = (TextView) AppUtils.findPopupView(mediaInfoPopup.popupWindow, popupView,
                        R.id.batch_popup_window_play_text_view_id);
                TextView shareTextView = popupView.findViewById(R.id.batch_popup_window_share_text_view_id);
                TextView infoTextView = popupView.findViewById(R.id.batch_popup_window_info_text_view_id);
                TextView manageVoutTextView = popupView.findViewById(R.id.batch_popup_window_managevout_text_view_id);
                TextView renameTextView = popupView.findViewById(R.id.batch_popup_window_rename_text_view_id);
                renameTextView.setVisibility(View.VISIBLE);
                // In GIF mode the play entry is hidden and share and info get GIF wording. Rename
                // is shown in every mode.
                if (5 == mediaInfoPopup.mode) {
                    playTextView.setText(R.string.gif_activity_result_gif_play_btn_text);
                    playTextView.setVisibility(View.GONE);
                    shareTextView.setText(R.string.gif_activity_result_share_gif_btn_text);
                    infoTextView.setText(R.string.gif_activity_result_gif_info_btn_text);
                }
                playTextView.setOnClickListener(new PlayVideoListener(mediaInfoPopup));
                shareTextView.setOnClickListener(new ShareVideoListener(mediaInfoPopup));
                infoTextView.setOnClickListener(new VideoInfoListener(mediaInfoPopup));
                renameTextView.setOnClickListener(new RenameClickListener(mediaInfoPopup));
                // 弹窗显示在所选项下方，超出屏幕底部时上移
                int offsetY = FileUtils.dp2px(60.0F);
                int popupY = (int) mediaInfoPopup.anchorView.getY() + offsetY;
                Log.v("VoutPopWindow", "y is " + popupY);
                if (popupY < offsetY) {
                    popupY = offsetY;
                }
                int heightPixels = mediaInfoPopup.context.getResources().getDisplayMetrics().heightPixels;
                int popupBottom = FileUtils.dp2px(200.0F) + popupY;
                if (popupBottom > heightPixels) {
                    popupY = popupY - (popupBottom - heightPixels);
                }
                Log.v("VoutPopWindow", "x is " + mediaInfoPopup.anchorView.getX());
                mediaInfoPopup.popupWindow.showAtLocation(mediaInfoPopup.anchorView, Gravity.TOP | Gravity.LEFT,
                        (int) mediaInfoPopup.anchorView.getX(), popupY);
                return true;
            }
        });
        // 保存setOnClickListener
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("ManageVoutActivity", "mSaveButton onClick");
                // An empty grid returns silently. Only a grid with no ticked rows shows the toast
                // below.
                if (gridItems.size() <= 0) {
                    Log.v("ManageVoutActivity", "deleteAction : have no vout vid.");
                    return;
                }
                boolean needSave = false;
                for (Map<String, Object> s : gridItems) {
                    // Null rows are skipped. The cast needs gridview_checkbox to be a Boolean in
                    // every non-null row.
                    if (null != s && (boolean) s.get("gridview_checkbox")) {
                        needSave = true;
                        break;
                    }
                }
                if (!needSave) {
                    Log.v("ManageVoutActivity", "saveAction : not select to delete.");
                    Toast.makeText(getApplicationContext(), R.string.manage_vout_activity_noselect_save_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                CustomDialog customDialog = new CustomDialog(ManageVoutActivity.this);
                customDialog.show();
                TextView title = customDialog.findViewById(R.id.custom_dialog_title_text_view_id);
                TextView message = customDialog.findViewById(R.id.custom_dialog_message_text_view_id);
                Button cancel = customDialog.findViewById(R.id.custom_dialog_cancel_button_id);
                Button confirm = customDialog.findViewById(R.id.custom_dialog_confirm_button_id);
                title.setText(getString(R.string.activity_dialog_alert_title));
                message.setText(getString(R.string.manage_vout_activity_dialog_save_vid));
                cancel.setText(getString(R.string.activity_dialog_cancel));
                confirm.setText(getString(R.string.activity_dialog_confirm));
                // The dialog only sets up the buttons; the save itself runs in
                // ManageVoutConfirmListener. The delete button follows the same pattern below.
                cancel.setOnClickListener(new ManageVoutCancelListener(ManageVoutActivity.this, customDialog));
                confirm.setOnClickListener(new ManageVoutConfirmListener(ManageVoutActivity.this, customDialog));
            }
        });
        // 删除setOnClickListener
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("ManageVoutActivity", "mDeleteButton onClick");
                // The same two guards as save, but with the delete toast text.
                if (gridItems.size() <= 0) {
                    Log.v("ManageVoutActivity", "deleteAction : have no vout vid.");
                    return;
                }
                boolean needDel = false;
                for (Map<String, Object> s : gridItems) {
                    if (null != s && (boolean) s.get("gridview_checkbox")) {
                        needDel = true;
                        break;
                    }
                }
                if (!needDel) {
                    Log.v("ManageVoutActivity", "deleteAction : not select to delete.");
                    Toast.makeText(getApplicationContext(), R.string.manage_vout_activity_noselect_toast_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                CustomDialog customDialog = new CustomDialog(ManageVoutActivity.this);
                customDialog.show();
                TextView title = customDialog.findViewById(R.id.custom_dialog_title_text_view_id);
                TextView message = customDialog.findViewById(R.id.custom_dialog_message_text_view_id);
                Button cancel = customDialog.findViewById(R.id.custom_dialog_cancel_button_id);
                Button confirm = customDialog.findViewById(R.id.custom_dialog_confirm_button_id);
                title.setText(getString(R.string.activity_dialog_alert_title));
                message.setText(getString(R.string.manage_vout_activity_dialog_delete_vid));
                cancel.setText(getString(R.string.activity_dialog_cancel));
                confirm.setText(getString(R.string.activity_dialog_confirm));
                cancel.setOnClickListener(new ManageVoutCancelListener(ManageVoutActivity.this, customDialog));
                confirm.setOnClickListener(new DeleteConfirmClickListener(ManageVoutActivity.this, customDialog));
            }
        });
        // 分享setOnClickListener
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("ManageVoutActivity", "mShareButton onClick");
                if (gridItems.size() <= 0) {
                    Log.v("ManageVoutActivity", "mShareButton : have no vout vid.");
                    return;
                }
                List<Uri> fileUris = new ArrayList<>();
                for (Map<String, Object> m : gridItems) {
                    if (null != m) {
                        boolean selected = (boolean) m.get("gridview_checkbox");
                        if (selected) {
                            fileUris.add(Uri.fromFile(new File((String) m.get("gridview_file_url"))));
                        }
                    }
                }
                if (fileUris.size() > 0) {
                    if (fileUris.size() == 1) {
                        Intent shareIntent = AppUtils.newIntent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                        if (5 == fromType) {
                            shareIntent.setType("image/*");
                            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.gif_activity_result_share_btn_text)));
                        } else {
                            shareIntent.setType("video/*");
                            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.transcode_activity_result_share_btn_text)));
                        }
                    } else {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("*/*");
                        // The cast works because fileUris was created as an ArrayList, and Uri is
                        // Parcelable.
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) fileUris);
                        if (5 == fromType) {
                            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.gif_activity_result_share_btn_text)));
                        } else {
                            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.transcode_activity_result_share_btn_text)));
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.manage_vout_activity_noselect_share_toast_text, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 全选setOnClickListener
        allSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("ManageVoutActivity", "mAllselectButton onClick, allSelectStatus is"
                        + allSelectStatus);
                // Sets every row with a path to the new flag, whatever is ticked now. For example,
                // with the flag false and two of three rows ticked by hand, one press ticks all
                // three and the next press clears all three.
                allSelectStatus = !allSelectStatus;
                for (int i = 0; i < gridItems.size(); i++) {
                    Map<String, Object> m = gridItems.get(i);
                    if (null == m.get("gridview_file_url")) {
                        continue;
                    }
                    m.put("gridview_checkbox", allSelectStatus);
                    gridItems.set(i, m);
                }
                // The adapter is null until loading finishes, and gridItems is empty then, so
                // skipping the notify loses nothing.
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // 读取存储卡上的文件并显示
        new ThumbnailLoadTask().execute();
    }

    // 关闭启动子界面
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with the registered finish action closes this screen, whatever extras
            // it carries.
            AppUtils.logIntent("onReceive: ", intent, "ManageVoutActivity");
            finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. Without it the receiver would outlive the
        // destroyed activity.
        unregisterReceiver(finishReceiver);
    }

    // umeng 页面
    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics session, paired with the call in onResume.
        MobclickAgent.onPause(this);
    }

    // umeng 页面
    @Override
    public void onResume() {
        super.onResume();
        // The background timeout check runs before the analytics session resumes.
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }

    /**
     * 缩略图异步加载
     */
    public class ThumbnailLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled only on the background thread and copied into gridItems in onPostExecute on the
         * UI thread, so the adapter's list is never changed off the UI thread.
         */
        private final List<Map<String, Object>> loadedItems = new ArrayList<>();

        @Override
        public void onPreExecute() {
            Log.d("ManageVoutActivity", "onPreExecute()");
            // 在执行后台任务之前，显示进度条
            if (null == progressBar) {
                // Looked up once and kept in the activity field so that hideProgressBar can reach
                // it later.
                progressBar = (ProgressBar) findViewById(R.id.manage_vout_activity_gridview_progressbar_id);
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Boolean doInBackground(Void... args) {
            File saveParenPath = null;
            // SDK_INT > 29 means API 30 or later. Both conditions must hold to use the
            // app-specific Movies folder. For example, API 30 with the flag false still uses the
            // external storage root.
            if (Build.VERSION.SDK_INT > 29 && supportAndroidR) {
                saveParenPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            } else {
                saveParenPath = Environment.getExternalStorageDirectory();
            }
            File voutDir = null;
            // Each mode has its own output folder, for example 3 maps to cn.calvitec/cutout/.
            // Modes 0 and any value above 6 use cn.calvitec/vout/.
            if (1 == fromType) {
                voutDir = new File(saveParenPath, "cn.calvitec/recv/");
            } else if (2 == fromType) {
                voutDir = new File(saveParenPath, "cn.calvitec/rotatevout/");
            } else if (3 == fromType) {
                voutDir = new File(saveParenPath, "cn.calvitec/cutout/");
            } else if (4 == fromType) {
                voutDir = new File(saveParenPath, "cn.calvitec/cropvout/");
            } else if (5 == fromType) {
                voutDir = new File(saveParenPath, "cn.calvitec/gifout/");
            } else if (6 == fromType) {
                voutDir = new File(saveParenPath, "cn.calvitec/covervout/");
            } else {
                voutDir = new File(saveParenPath, "cn.calvitec/vout/");
            }
            String voutPath = voutDir.getPath();
            List<File> fileList = new ArrayList<>();
            // Files in subfolders are included too. A missing folder leaves the list empty, and
            // then nothing below adds a row.
            fileList = collectFiles(voutPath, fileList);
            if (fileList.size() > 0) {
                // The sort decides the grid order. The loops below keep that order.
                Collections.sort(fileList, new FileModifiedComparator());
            }
            // 当前输出文件对应的缩略图名
            List<String> myThumbNailPicList = new ArrayList<>();
            // The expected cache name is the base name plus ".cache", so clip.mp4 expects
            // clip.cache. Outputs that differ only by extension, such as a.mp4 and a.mov, share
            // one cache entry.
            for (File file : fileList) {
                if (null != file && file.exists() && null != file.getPath()) {
                    String fName = FileUtils.getFileNameNoExt(file.getPath());
                    if (null != fName) {
                        myThumbNailPicList.add(fName + ".cache");
                    }
                }
            }
            List<String> thumbNailPicList = new ArrayList<>();
            File cacheParenPath = null;
            // Uses the same root rule as the output folder, with a parallel table of cache
            // folders. voutDir is reused to hold the cache folder.
            if (Build.VERSION.SDK_INT > 29 && supportAndroidR) {
                cacheParenPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            } else {
                cacheParenPath = Environment.getExternalStorageDirectory();
            }
            if (1 == fromType) {
                voutDir = new File(cacheParenPath, "cn.calvitec/recvcache");
            } else if (2 == fromType) {
                voutDir = new File(cacheParenPath, "cn.calvitec/rotatecache");
            } else if (3 == fromType) {
                voutDir = new File(cacheParenPath, "cn.calvitec/cutcache");
            } else if (4 == fromType) {
                voutDir = new File(cacheParenPath, "cn.calvitec/cropcache");
            } else if (5 == fromType) {
                voutDir = new File(cacheParenPath, "cn.calvitec/gifcache");
            } else if (6 == fromType) {
                voutDir = new File(cacheParenPath, "cn.calvitec/covercache");
            } else {
                voutDir = new File(cacheParenPath, "cn.calvitec/cache");
            }
            String cacheDir = voutDir.getPath();
            List<File> cacheList = new ArrayList<>();
            cacheList = collectFiles(cacheDir, cacheList);
            if (cacheList.size() > 0) {
                Collections.sort(cacheList, new FileModifiedComparator());
            }
            if (cacheList.size() > 0) {
                // Every cache name is recorded, including orphans about to be deleted. Only names
                // built from current outputs are looked up later, so a deleted orphan is never
                // read.
                for (File file : cacheList) {
                    thumbNailPicList.add(file.getName());
                    // 清除缓存孤立文件
                    if (null != file.getPath() && !myThumbNailPicList.contains(file.getName())) {
                        // A cache file whose name matches no current output is deleted by its own
                        // path, and the media scanner is told about the change.
                        FileUtils.deleteFile(file.getPath());
                        FileUtils.notifyMediaScanner(ManageVoutActivity.this, file.getPath());
                    }
                }
            }
            // 添加项
            loadedItems.clear();
            for (File file : fileList) {
                Bitmap itemImage = null;
                String voutFName = FileUtils.getFileNameNoExt(file.getPath());
                String pictureName = voutFName + ".cache";
                // On a cache hit the path is rebuilt from the mode table, not taken from the file
                // that was found. A hit that does not decode leaves itemImage null, so that file
                // gets no row and no new thumbnail in this run.
                if (thumbNailPicList.contains(pictureName)) {
                    try {
                        File saveParenPath2 = null;
                        if (Build.VERSION.SDK_INT > 29 && supportAndroidR) {
                            saveParenPath2 = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                        } else {
                            saveParenPath2 = Environment.getExternalStorageDirectory();
                        }
                        File imgFile = null;
                        if (1 == fromType) {
                            imgFile = new File(saveParenPath2, "cn.calvitec/recvcache/" + pictureName);
                        } else if (2 == fromType) {
                            imgFile = new File(saveParenPath2, "cn.calvitec/rotatecache/" + pictureName);
                        } else if (3 == fromType) {
                            imgFile = new File(saveParenPath2, "cn.calvitec/cutcache/" + pictureName);
                        } else if (4 == fromType) {
                            imgFile = new File(saveParenPath2, "cn.calvitec/cropcache/" + pictureName);
                        } else if (5 == fromType) {
                            imgFile = new File(saveParenPath2, "cn.calvitec/gifcache/" + pictureName);
                        } else if (6 == fromType) {
                            imgFile = new File(saveParenPath2, "cn.calvitec/covercache/" + pictureName);
                        } else {
                            imgFile = new File(saveParenPath2, "cn.calvitec/cache/" + pictureName);
                        }

                        if (imgFile.exists()) {
                            // decodeFile returns null when the data cannot be decoded, so the same
                            // no-row rule applies.
                            itemImage = BitmapFactory.decodeFile(imgFile.getPath());
                        }
                    } catch (Exception e) {
                        itemImage = null;
                    }
                } else {
                    // On a cache miss, GIF mode decodes frame 0. Other modes prefer the
                    // container's embedded picture and fall back to a representative frame from
                    // the retriever.
                    if (5 == fromType) {
                        try {
                            itemImage = new MediaDecoder(file.getPath()).getFrame(0);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(file.getPath());
                            byte[] art = retriever.getEmbeddedPicture();
                            if (null != art) {
                                itemImage = BitmapFactory.decodeByteArray(art, 0, art.length);
                            } else {
                                itemImage = retriever.getFrameAtTime();
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Released in finally so the retriever is freed whether or not
                                // extraction failed. Errors during cleanup are only printed.
                                retriever.release();
                            } catch (IOException | RuntimeException ex) {
                                // Ignore failures while cleaning up.
                                ex.printStackTrace();
                            }
                        }
                    }
                    // 缩略图写入缓存目录
                    if (null != itemImage) {
                        File saveParenPath3 = null;
                        if (Build.VERSION.SDK_INT > 29 && supportAndroidR) {
                            saveParenPath3 = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                        } else {
                            saveParenPath3 = Environment.getExternalStorageDirectory();
                        }
                        File thumbNailDir = null;
                        if (1 == fromType) {
                            thumbNailDir = new File(saveParenPath3, "cn.calvitec/recvcache");
                        } else if (2 == fromType) {
                            thumbNailDir = new File(saveParenPath3, "cn.calvitec/rotatecache");
                        } else if (3 == fromType) {
                            thumbNailDir = new File(saveParenPath3, "cn.calvitec/cutcache");
                        } else if (4 == fromType) {
                            thumbNailDir = new File(saveParenPath3, "cn.calvitec/cropcache");
                        } else if (5 == fromType) {
                            thumbNailDir = new File(saveParenPath3, "cn.calvitec/gifcache");
                        } else if (6 == fromType) {
                            thumbNailDir = new File(saveParenPath3, "cn.calvitec/covercache");
                        } else {
                            thumbNailDir = new File(saveParenPath3, "cn.calvitec/cache");
                        }
                        // mkdir creates only the last folder level, so the cn.calvitec parent must
                        // already exist. If the write fails, the thumbnail is still shown now and
                        // rebuilt on the next load.
                        if (!thumbNailDir.exists()) {
                            thumbNailDir.mkdir();
                        }
                        File thumbNail = new File(thumbNailDir, pictureName);
                        try {
                            FileOutputStream localFileOutputStream = new FileOutputStream(thumbNail);
                            // Saved as JPEG at quality 100 despite the .cache name. decodeFile
                            // reads it by its content, so the extension does not matter.
                            itemImage.compress(Bitmap.CompressFormat.JPEG, 100, localFileOutputStream);
                            localFileOutputStream.flush();
                            localFileOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Only files that produced a bitmap get a row. The keys must match the from-array
                // given to SimpleAdapter in onPostExecute. A size that cannot be read shows as an
                // empty string.
                if (null != itemImage) {
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("gridview_file_url", file.getPath());
                    long itemLen = 0;
                    try {
                        itemLen = FileUtils.getFileSize(file);
                        m.put("gridview_filesize", FileUtils.formatFileSize(itemLen));
                    } catch (Exception e) {
                        m.put("gridview_filesize", "");
                    }
                    m.put("gridview_thumb_nail", itemImage);
                    // New rows start unticked, even if allSelectStatus is currently true.
                    m.put("gridview_checkbox", false);
                    loadedItems.add(m);
                }
            }
            // Always true, and onPostExecute does not use the result.
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // 返回到UI线程上的操作，例如绑定adapter到GridView
            hideProgressBar(ManageVoutActivity.this);
            // The contents are replaced on the UI thread rather than the list reassigned, because
            // the handlers read the gridItems field. A new adapter is bound to that same list.
            gridItems.clear();
            gridItems.addAll(loadedItems);
            adapter = new SimpleAdapter(ManageVoutActivity.this, gridItems, R.layout.activity_manage_vout_griditem,
                    new String[]{"gridview_thumb_nail", "gridview_checkbox", "gridview_filesize"},
                    new int[]{R.id.manage_vout_activity_gridview_item_img_id, R.id.manage_vout_activity_gridview_item_checkbox_id, R.id.manage_vout_activity_gridview_item_filesize_id});
            // SimpleAdapter on its own binds an ImageView only from a resource id or a string, so
            // showing the Bitmap stored under gridview_thumb_nail depends on this binder.
            adapter.setViewBinder(new ThumbnailViewBinder(ManageVoutActivity.this));
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Walks depth first and appends to the list it is given, returning the same list. A root that
     * is missing or not a folder returns the list unchanged. The order within a folder is whatever
     * listFiles returns, which is why callers sort afterwards.
     */
    public static List<File> collectFiles(String rootPath, List<File> files) {
        File rootFile = new File(rootPath);
        if (rootFile.isDirectory()) {
            File[] fileList = rootFile.listFiles();
            // 目录不可读时 listFiles 返回 null
            if (null == fileList) {
                return files;
            }
            for (File file : fileList) {
                if (file.isDirectory()) {
                    collectFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * INVISIBLE keeps the bar's layout space, unlike GONE. A null bar, meaning onPreExecute never
     * ran, is skipped.
     */
    public static void hideProgressBar(ManageVoutActivity manageVoutActivity) {
        try {
            if (manageVoutActivity.progressBar != null) {
                manageVoutActivity.progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (IllegalArgumentException e) {
            // 忽略
        }
    }

    /**
     * Copies newFilePath into a new row of the external Video collection under Movies/cn.calvitec/.
     * The Video collection is used whatever the MIME type. RELATIVE_PATH is only recognised from
     * API 29, so callers need that level. If the insert returns null or no stream opens, it logs
     * and returns without copying. A missing source file or an output stream that cannot be
     * opened is logged, the new row is removed and the error is rethrown; other IOExceptions
     * propagate to the caller.
     */
    public static void saveToMediaStore(ManageVoutActivity manageVoutActivity, String newFilePath) throws Exception {
        // SIZE is in bytes, and DATE_MODIFIED is in whole seconds, so the millisecond clock is
        // divided by 1000. For example, 12,345 ms becomes 12.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, FileUtils.getFileName(newFilePath));
        values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtils.getMimeType(newFilePath));
        values.put(MediaStore.MediaColumns.SIZE, FileUtils.getFileSize(new File(newFilePath)));
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/cn.calvitec/");
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // 指定要插入的集合 collection
        Uri insertUpdateUri = manageVoutActivity.getContentResolver().insert(collection, values);
        OutputStream os = null;
        FileInputStream is = null;
        try {
            if (insertUpdateUri != null) {
                os = manageVoutActivity.getContentResolver().openOutputStream(insertUpdateUri);
            } else {
                Log.d("ManageVoutActivity", "openOutputStream insertUpdateUri null");
            }
            if (os != null) {
                is = new FileInputStream(newFilePath);
            } else {
                Log.d("ManageVoutActivity", "openOutputStream os null");
                return;
            }
            // Copies in 4 KiB chunks. read returns -1 at the end, and each write uses the count
            // actually read. For example, a 10,000-byte file is written as 4096, 4096 and 1808
            // bytes.
            byte[] buffer = new byte[4 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
            Log.d("ManageVoutActivity", "insert MediaStore success.");
        } catch (FileNotFoundException e) {
            Log.d("ManageVoutActivity", "insert MediaStore failure.");
            if (insertUpdateUri != null) {
                manageVoutActivity.getContentResolver().delete(insertUpdateUri, null, null);
            }
            throw e;
        } finally {
            // Runs on success, on the early return and on any exception. It closes the input
            // before the output.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }
}
