/*
 * Lists the files under the cn.calvitec/aout folder as checkable rows and runs save, delete and
 * share on the checked ones. onCreate wires the views and handlers, then starts LoadFilesTask.
 * That task walks the folder on a worker thread and refills fileItems newest first, then binds a
 * SimpleAdapter to listView on the UI thread. Taps flip a row's checkbox value in its map, the
 * all-select button sets every row to one shared state, and a long press opens a per-file popup.
 * Save and delete ask for confirmation in a CustomDialog whose buttons get listener objects
 * holding this activity, while share builds its send intent here. A broadcast on the finish action
 * closes the screen.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.listener.RightPopupMenu;
import app.ui.listener.PlayFileClickListener2;
import app.ui.listener.ShareFileClickListener;
import app.ui.listener.AudioInfoClickListener;
import app.ui.listener.RenameDialogClickListener;
import app.ui.listener.ThumbnailViewBinder;
import app.ui.listener.ManageAoutCancelClickListener;
import app.ui.listener.VideoInfoPopup;
import app.ui.listener.DeleteSelectedConfirmListener;
import app.ui.listener.DeleteCancelClickListener;
import app.ui.listener.InsertCheckedVideosListener;

import app.dialogs.CustomDialog;

import cn.calvitec.pro.huawei.R;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that lists the audio files found under cn.calvitec/aout/ and lets the user select rows to
 * save, delete or share. Each row is one map in fileItems with the keys gridview_file_url,
 * gridview_filename, gridview_filesize, gridview_thumb_nail and gridview_checkbox. The adapter,
 * the click handlers and the listeners handed this activity all read these keys, so renaming a key
 * means changing every reader.
 */
public class ManageAoutActivity extends Activity {
    /**
     * The adapter is given this same list, so changes made here and followed by
     * notifyDataSetChanged show up in the list. doInBackground rewrites it on a worker thread and
     * the click handlers read it on the UI thread.
     */
    public List<Map<String, Object>> fileItems = new ArrayList<>();
    public ListView listView;
    /**
     * Null until LoadFilesTask.onPostExecute runs. The all-select handler checks for this, and the
     * tap handler relies on rows existing, which can only happen once the adapter is set.
     */
    public SimpleAdapter adapterVid;
    public ImageView backImageView;
    public ImageView moreImageView;
    public Button saveButton;
    public Button deleteButton;
    public Button shareButton;
    public Button allSelectButton;
    public ProgressBar showProgressBar;
    /**
     * Flipped on each all-select press and not updated by single taps. For example, after
     * select-all makes it true, unticking one row by hand leaves it true, so the next press sets
     * every row to false rather than filling the gap.
     */
    public boolean allSelectStatus = false;
    /**
     * Read from the isSupportAndroidR preference in onCreate before LoadFilesTask starts, so the
     * folder choice is fixed for this load.
     */
    public boolean supportAndroidR = false;
    // finishes this activity when the finish broadcast arrives
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent("onReceive: ", intent, "ManageAoutActivity");
            finish();
        }
    };

    public ManageAoutActivity() {
        new ArrayList<>();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so views are touched only in the first and last.
     */
    public class LoadFilesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            Log.d("ManageAoutActivity", "onPreExecute()");
            // The progress bar is looked up on first use; hideProgressBar later checks the same
            // field for null.
            if (showProgressBar == null) {
                showProgressBar = (ProgressBar) findViewById(R.id.manage_vout_activity_gridview_progressbar_id);
            }
            showProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            File rootDir;
            // Both conditions must hold. For example, on API 29 the files are read from <external
            // storage root>/cn.calvitec/aout/ even with the preference set.
            if (android.os.Build.VERSION.SDK_INT > 29 && supportAndroidR) {
                // getExternalFilesDir gives the app-specific Movies folder, while the else branch
                // reads the shared external storage root.
                rootDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            } else {
                rootDir = Environment.getExternalStorageDirectory();
            }

            // File joins and normalises the parts, so the trailing slash is dropped and the path
            // ends in cn.calvitec/aout; files in its subfolders are included by collectFiles.
            String localDir = new File(rootDir, "cn.calvitec/aout/").getPath();
            List<File> files = listFilesSortedByDate(localDir);

            // Cleared before refilling so a repeated run yields no duplicate rows.
            fileItems.clear();
            for (File file : files) {
                Map<String, Object> item = new HashMap<>();
                item.put("gridview_file_url", file.getPath());
                item.put("gridview_filename", file.getName());
                try {
                    // If the size lookup or formatting throws, the row still appears with an empty
                    // size text.
                    item.put("gridview_filesize", FileUtils.formatFileSize(FileUtils.getFileSize(file)));
                } catch (Exception e) {
                    item.put("gridview_filesize", "");
                }
                // Every row gets the same placeholder drawable, decoded once per file.
                item.put("gridview_thumb_nail", BitmapFactory.decodeResource(getResources(), R.drawable.mp3));
                // Rows start unchecked. The click and button handlers unbox this value, so every
                // row must hold a Boolean here.
                item.put("gridview_checkbox", false);
                fileItems.add(item);
            }
            // The result is constant and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            hideProgressBar(ManageAoutActivity.this);

            // The from and to arrays pair by position: thumbnail to image view, checkbox flag to
            // checkbox, size to size text and name to name text. The view binder is set before
            // setAdapter, so the first layout pass already uses it.
            adapterVid = new SimpleAdapter(ManageAoutActivity.this, fileItems,
                    R.layout.activity_manage_aout_griditem,
                    new String[]{"gridview_thumb_nail", "gridview_checkbox", "gridview_filesize", "gridview_filename"},
                    new int[]{R.id.manage_vout_activity_gridview_item_img_id, R.id.manage_vout_activity_gridview_item_checkbox_id,
                            R.id.manage_vout_activity_gridview_item_filesize_id, R.id.manage_vout_activity_gridview_item_filename_id});
            adapterVid.setViewBinder(new ThumbnailViewBinder(ManageAoutActivity.this));
            listView.setAdapter(adapterVid);
        }
    }

    /**
     * Collects every file below directoryName through collectFiles, then orders them newest first
     * by lastModified. Files stamped 200 and 100 come out as 200, 100. Equal stamps compare as 0
     * and, because Collections.sort is stable, keep the order the walk gave.
     */
    public static List<File> listFilesSortedByDate(String directoryName) {
        final List<File> fileList = new ArrayList<>();
        collectFiles(directoryName, fileList);

        // Sort the file list by date (from newest to oldest)
        if (fileList.size() > 0) {
            Collections.sort(fileList, new Comparator<Object>() {
                public int compare(Object os1, Object os2) {
                    File f1 = (File) os1;
                    File f2 = (File) os2;
                    return (f1.lastModified() > f2.lastModified()) ? -1 :
                            ((f1.lastModified() == f2.lastModified()) ? 0 : 1);
                }
            });
        }
        return fileList;
    }

    /**
     * Depth-first walk that adds plain files to fileList and recurses into subfolders, so the
     * result is flat and holds no directories. A path that is not a directory, or whose listFiles
     * returns null on an I/O or permission failure, leaves the list unchanged. It returns the same
     * list it was given.
     */
    public static List<File> collectFiles(String directoryName, List<File> fileList) {
        File directory = new File(directoryName);

        // get all the files from a directory tree
        if (directory.isDirectory()) {
            File[] fList = directory.listFiles();
            if (fList == null) {
                return fileList;
            }
            for (File file : fList) {
                if (file.isDirectory()) {
                    collectFiles(file.getAbsolutePath(), fileList);
                } else {
                    fileList.add(file);
                }
            }
        }

        return fileList;
    }

    /**
     * Copies outputFile into a new MediaStore audio entry under Music/cn.calvitec/. It returns
     * quietly when the insert gives no Uri or no output stream. A missing source file or an output
     * stream that cannot be opened is logged, the new entry is removed and the error is rethrown;
     * other I/O errors reach the caller after both streams are closed.
     */
    public static void insertIntoMediaStore(ManageAoutActivity activity, String outputFile) throws Exception {
        // The Video.Media column constants come from MediaColumns, so they name the same columns
        // in the audio table used below.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, FileUtils.getFileName(outputFile));
        values.put(MediaStore.Video.Media.MIME_TYPE, FileUtils.getMimeType(outputFile));
        values.put(MediaStore.Video.Media.SIZE, FileUtils.getFileSize(new File(outputFile)));
        // MediaStore keeps this column in seconds, hence the integer division: 5,999 ms becomes 5.
        values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis()/1000);
        // RELATIVE_PATH is a MediaStore column from API 29 on.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Music/cn.calvitec/");

        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // insert creates the entry first, and the file bytes are written into it afterwards
        // through the returned Uri.
        Uri insertUpdateUri = activity.getContentResolver().insert(collection, values);
        OutputStream os = null;
        InputStream is = null;
        try {
            if (insertUpdateUri != null) {
                os = activity.getContentResolver().openOutputStream(insertUpdateUri);
            } else {
                Log.d("ManageAoutActivity", "openOutputStream insertUpdateUri null");
            }
            if (os == null) {
                Log.d("ManageAoutActivity", "openOutputStream os null");
                return;
            }
            is = new FileInputStream(outputFile);
            // Copies in 4096-byte chunks. read reports how many bytes it filled, so a 10,000-byte
            // file is written as 4096, 4096 and 1808.
            byte[] bytes = new byte[4096];
            int len = -1;
            while ((len = is.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }
            os.flush();
            Log.d("ManageAoutActivity", "insert MediaStore success.");
        } catch (FileNotFoundException e) {
            Log.d("ManageAoutActivity", "insert MediaStore failure.");
            // Removes the entry created by insert so no empty item stays in the audio collection.
            if (insertUpdateUri != null) {
                activity.getContentResolver().delete(insertUpdateUri, null, null);
            }
            throw e;
        } finally {
            // Runs on every exit, including the early return, and closes whichever streams were
            // opened.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Clearing the stamp stops the onResume check from ending the subscription because of a
        // background stay that began before this screen was created.
        CalviTec.backgroundTimestamp = 0L;
        registerReceiver(receiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));

        // requestWindowFeature must come before setContentView and setFeatureInt after it; the
        // framework rejects a feature request once content has been set.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_manage_aout);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.manage_aout_activity_title_bar);

        backImageView = (ImageView) findViewById(R.id.manage_vout_activity_back_image_view);
        moreImageView = (ImageView) findViewById(R.id.manage_vout_activity_more_image_view);
        TextView mManageVoutActivityNoteTextView = (TextView)findViewById(R.id.manage_vout_activity_note_text_view_id);
        ImageView mManageAoutActivityNoteXImageView = (ImageView)findViewById(R.id.manage_vout_activity_note_x_img_id);
        TextView mManageVoutActivityTrascodeTextView = (TextView)findViewById(R.id.manage_vout_activity_trascode_text_view);

        listView = (ListView) findViewById(R.id.manage_aout_activity_listview_id);
        saveButton = (Button) findViewById(R.id.manage_vout_activity_save_btn_id);
        deleteButton = (Button) findViewById(R.id.manage_vout_activity_delete_btn_id);
        shareButton = (Button) findViewById(R.id.manage_vout_activity_share_btn_id);
        allSelectButton = (Button) findViewById(R.id.manage_vout_activity_allselect_btn_id2);

        SharedPreferences spref = getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE);
        // Defaults to false when the preference is absent.
        supportAndroidR = spref.getBoolean("isSupportAndroidR", false);

        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("ManageAoutActivity", "mBackImageView onClick");
                finish();
            }
        });

        moreImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("ManageAoutActivity", "mMoreImageView onClick");
                new RightPopupMenu(ManageAoutActivity.this, moreImageView).showPopup();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes fileItems directly, which holds because the adapter is built
                // over this same list with no header rows.
                Map<String, Object > item = fileItems.get(position);

                // check the last item data
                if (item.get("gridview_file_url") == null) {
                    return;
                }

                boolean checkbox = ((Boolean)item.get("gridview_checkbox")).booleanValue();
                // The map is changed in place and set stores the same object back;
                // notifyDataSetChanged then redraws the checkbox.
                item.put("gridview_checkbox", !checkbox);
                fileItems.set(position, item);
                adapterVid.notifyDataSetChanged();
            }
        });

        // Returning true consumes the long press, so the tap handler does not also toggle the row.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("ManageAoutActivity", "setOnItemLongClickListener");

                final Map<String, Object > item = fileItems.get(position);
                // check the last item data
                if (item.get("gridview_file_url") == null) {
                    return true;
                }
                String voutPath = (String)item.get("gridview_file_url");
                VideoInfoPopup videoInfoPopup = new VideoInfoPopup(ManageAoutActivity.this, view, voutPath);
                View popupView = LayoutInflater.from(videoInfoPopup.mContext).inflate(R.layout.batch_popup_window_layout, null);
                // The last argument makes the popup focusable, and together with
                // setOutsideTouchable it closes on a touch outside.
                videoInfoPopup.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                videoInfoPopup.popupWindow.setContentView(popupView);
                videoInfoPopup.popupWindow.setClippingEnabled(false);
                videoInfoPopup.popupWindow.setTouchable(true);
                videoInfoPopup.popupWindow.setOutsideTouchable(true);
                TextView playTextView = (TextView) AppUtils.findPopupView(videoInfoPopup.popupWindow, popupView,
                        R.id.batch_popup_window_play_text_view_id);
                TextView shareTextView = (TextView) popupView.findViewById(R.id.batch_popup_window_share_text_view_id);
                TextView infoTextView = (TextView) popupView.findViewById(R.id.batch_popup_window_info_text_view_id);
                TextView renameTextView = (TextView) popupView.findViewById(R.id.batch_popup_window_rename_text_view_id);
                // The rename entry is made visible and the other labels are switched to their
                // audio texts for this screen.
                renameTextView.setVisibility(View.VISIBLE);
                playTextView.setText(R.string.extract_audio_activity_result_play_audio_btn_text);
                shareTextView.setText(R.string.extract_audio_activity_result_share_btn_text);
                infoTextView.setText(R.string.extract_audio_activity_result_audio_info_btn_text);
                playTextView.setOnClickListener(new PlayFileClickListener2(videoInfoPopup));
                shareTextView.setOnClickListener(new ShareFileClickListener(videoInfoPopup));
                infoTextView.setOnClickListener(new AudioInfoClickListener(videoInfoPopup));
                renameTextView.setOnClickListener(new RenameDialogClickListener(videoInfoPopup));

                // place the popup below the item, moved up when it would leave the screen
                int minY = FileUtils.dpToPx(60.0F);
                int y = (int) videoInfoPopup.anchorView.getY() + minY;
                Log.v("AoutPopWindow", "y is " + y);
                if (y < minY) {
                    y = minY;
                }
                int screenHeight = videoInfoPopup.mContext.getResources().getDisplayMetrics().heightPixels;
                int bottom = FileUtils.dpToPx(200.0F) + y;
                if (bottom > screenHeight) {
                    y -= bottom - screenHeight;
                }
                Log.v("AoutPopWindow", "x is " + videoInfoPopup.anchorView.getX());
                videoInfoPopup.popupWindow.showAtLocation(videoInfoPopup.anchorView, Gravity.TOP | Gravity.LEFT,
                        (int) videoInfoPopup.anchorView.getX(), y);
                return true;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("ManageAoutActivity", "mSaveButton onClick");

                saveAction(ManageAoutActivity.this);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("ManageAoutActivity", "mDeleteButton onClick");

                deleteAction(ManageAoutActivity.this);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("ManageAoutActivity", "mShareButton onClick");

                shareAction(ManageAoutActivity.this);
            }
        });

        allSelectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.v("ManageAoutActivity", "mAllselectButton onClick, allSelectStatus is" + allSelectStatus);
                // Before the first load finishes there are no rows, so the press is ignored and
                // allSelectStatus is not flipped.
                if (adapterVid == null) {
                    return;
                }
                allSelectStatus = !allSelectStatus;

                for (int i = 0; i < fileItems.size(); i++)
                {
                    Map<String, Object > item = fileItems.get(i);
                    // check the last item data
                    if (item.get("gridview_file_url") == null) {
                        continue;
                    }

                    item.put("gridview_checkbox", allSelectStatus);
                    fileItems.set(i, item);
                }
                adapterVid.notifyDataSetChanged();
            }
        });

        // Started last, after listView is assigned, because onPostExecute sets its adapter.
        new LoadFilesTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(ManageAoutActivity.this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs the one-hour background check each time this screen returns to the foreground.
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(ManageAoutActivity.this);
    }

    private void saveAction(ManageAoutActivity activity)
    {
        // Nothing to save when the list is empty, so no dialog opens.
        if (fileItems.size() <= 0) {
            Log.v("ManageAoutActivity", "deleteAction : have no vout vid.");
            return;
        }

        boolean checkSelected = false;
        for (Map<String, Object> item : fileItems) {
            // Only rows whose checkbox holds true count, and one is enough to open the dialog.
            if (item != null && (Boolean)item.get("gridview_checkbox") == true) {
                checkSelected = true;
                break;
            }
        }

        if (!checkSelected) {
            Log.v("ManageAoutActivity", "saveAction : not select to delete.");
            Toast.makeText(getApplicationContext(), R.string.manage_vout_activity_noselect_save_toast_text,
                    Toast.LENGTH_SHORT).show();
        } else {
            // The dialog is shown before its views are looked up. Confirm goes to
            // InsertCheckedVideosListener and cancel to DeleteCancelClickListener, both given this
            // activity and the dialog.
            CustomDialog builder = new CustomDialog(ManageAoutActivity.this);
            builder.show();

            //设置各个控件的文字
            TextView content_text = (TextView) builder.findViewById(R.id.custom_dialog_title_text_view_id);
            TextView message_text = (TextView) builder.findViewById(R.id.custom_dialog_message_text_view_id);
            Button cancel_btn = (Button) builder.findViewById(R.id.custom_dialog_cancel_button_id);
            Button confirm_btn = (Button) builder.findViewById(R.id.custom_dialog_confirm_button_id);
            content_text.setText(getString(R.string.activity_dialog_alert_title));
            message_text.setText(getString(R.string.manage_vout_activity_dialog_save_vid));
            cancel_btn.setText(getString(R.string.activity_dialog_cancel));
            confirm_btn.setText(getString(R.string.activity_dialog_confirm));
            //点击了取消按钮
            cancel_btn.setOnClickListener(new DeleteCancelClickListener(activity, builder));
            //点击了确定按钮
            confirm_btn.setOnClickListener(new InsertCheckedVideosListener(activity, builder));
        }
    }

    private void deleteAction(ManageAoutActivity activity)
    {
        if (fileItems.size() <= 0) {
            Log.v("ManageAoutActivity", "deleteAction : have no vout vid.");
            return;
        }

        boolean checkSelected = false;
        for (Map<String, Object> item : fileItems) {
            if (item != null && (Boolean)item.get("gridview_checkbox") == true) {
                checkSelected = true;
                break;
            }
        }

        if (!checkSelected) {
            Log.v("ManageAoutActivity", "deleteAction : not select to delete.");
            Toast.makeText(getApplicationContext(), R.string.manage_aout_activity_noselect_toast_text,
                    Toast.LENGTH_SHORT).show();
        } else {
            // Same flow as saveAction, with the delete message, ManageAoutCancelClickListener for
            // cancel and DeleteSelectedConfirmListener for confirm.
            CustomDialog builder = new CustomDialog(ManageAoutActivity.this);
            builder.show();

            //设置各个控件的文字
            TextView content_text = (TextView) builder.findViewById(R.id.custom_dialog_title_text_view_id);
            TextView message_text = (TextView) builder.findViewById(R.id.custom_dialog_message_text_view_id);
            Button cancel_btn = (Button) builder.findViewById(R.id.custom_dialog_cancel_button_id);
            Button confirm_btn = (Button) builder.findViewById(R.id.custom_dialog_confirm_button_id);
            content_text.setText(getString(R.string.activity_dialog_alert_title));
            message_text.setText(getString(R.string.manage_aout_activity_dialog_delete_vid));
            cancel_btn.setText(getString(R.string.activity_dialog_cancel));
            confirm_btn.setText(getString(R.string.activity_dialog_confirm));
            //点击了取消按钮
            cancel_btn.setOnClickListener(new ManageAoutCancelClickListener(activity, builder));

            //点击了确定按钮
            confirm_btn.setOnClickListener(new DeleteSelectedConfirmListener(activity, builder));
        }
    }

    private void shareAction(ManageAoutActivity activity)
    {
        if (fileItems.size() <= 0) {
            Log.v("ManageAoutActivity", "mShareButton : have no vout vid.");
            return;
        }

        ArrayList<Uri> voutUriList = new ArrayList<Uri>();
        for (Map<String, Object> item : fileItems) {
            if (item != null && (Boolean)item.get("gridview_checkbox") == true) {
                Uri uri = Uri.fromFile(new File((String)item.get("gridview_file_url")));
                voutUriList.add(uri);
            }
        }

        if (voutUriList.size() > 0) {
            if (voutUriList.size() == 1) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) voutUriList.get(0));
                intent.setType("audio/*");
                activity.startActivity(Intent.createChooser(intent,
                        activity.getResources().getText(R.string.transcode_activity_result_share_btn_text)));
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, voutUriList);
                activity.startActivity(Intent.createChooser(intent,
                        activity.getResources().getText(R.string.transcode_activity_result_share_btn_text)));
            }
        } else {
            // No row was checked, so a toast replaces the share sheet.
            Toast.makeText(getApplicationContext(), R.string.manage_aout_activity_noselect_share_toast_text,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides rather than removes the bar, so onPreExecute can show it again. A null bar is skipped
     * and an IllegalArgumentException is ignored.
     */
    public static void hideProgressBar(ManageAoutActivity activity) {
        try {
            if (activity.showProgressBar != null) {
                activity.showProgressBar.setVisibility(View.INVISIBLE);
            }
        } catch (IllegalArgumentException e) {
        }
    }
}
