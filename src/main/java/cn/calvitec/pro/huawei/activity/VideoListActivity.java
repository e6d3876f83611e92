/*
 * Lists the device's videos from the MediaStore in a grid with thumbnails and checkboxes, and
 * returns the chosen file paths to the caller. VideoLoadTask queries the videos in the chosen sort
 * order on a worker thread, builds one map per video and adds each map to mGridItems on the main
 * thread. Meanwhile mHandler builds the adapter once and then refreshes it in steps of six rows.
 * mGridItems is shared by the loader, the click listeners and the adapter, and is stored in
 * CalviTec.recentItems so a later onCreate can show it without loading again. mLoadState,
 * mStopLoading, mSortType and mSortDescending carry the load and sort state between the sort popup
 * and the task.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.VideoItem;
import app.ui.listener.OnSortSelectedListener;
import app.ui.listener.RightPopupMenu;
import app.ui.listener.SizeSortClickListener;
import app.ui.listener.SortPopup;
import app.ui.listener.TimeSortClickListener;

import app.util.FileUtils;

import cn.calvitec.pro.huawei.R;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListActivity extends Activity {

    private static final String LOG_TAG = "VideoListActivity";
    public ImageView mBackImageView, mMoreImageView, mOrderImageView;
    public GridView mGridView;
    public ProgressBar mProgressBar;
    /**
     * One map per listed video, with the keys gridview_file_url, gridview_duration,
     * gridview_file_size, gridview_file_uri, gridview_thumb_nail and gridview_checkbox. The
     * adapter reads this list directly, so the code changes it only on the main thread.
     */
    public List<Map<String, Object>> mGridItems = new ArrayList<>();
    public SimpleAdapter mGridAdapter;
    /**
     * Filled by doInBackground with every MediaStore video that has a non-empty path, before the
     * filtering that builds mGridItems.
     */
    public List<VideoItem> videoItems;
    /**
     * 0 before any load, 1 from onPreExecute until onPostExecute, 2 after a load has finished.
     */
    public int mLoadState = 0;
    /**
     * Checked before each video in doInBackground, and setting it ends that loop; onPostExecute
     * sets it back to false.
     */
    public boolean mStopLoading = false;
    /**
     * 0 sorts by modification date, 1 by file size; a load reads it once, when it starts.
     */
    public int mSortType = 0;
    public boolean mSortDescending = true;
    /**
     * Closes this screen when the app sends the finish action registered in onCreate.
     */
    public BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent("onReceive: ", intent, LOG_TAG);
            finish();
        }
    };
    /**
     * Runs on the main thread. what 1 builds the adapter and hides the progress bar the first time
     * a scan reaches six counted videos, and what 2 refreshes the grid at each further multiple of
     * six.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    setupGridAdapter();
                    try {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    } catch (IllegalArgumentException e) {
                    }
                    break;
                case 2:
                    if (null != mGridAdapter) {
                        mGridAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalviTec.backgroundTimestamp = 0;
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(mFinishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 必须在setContentView()前实施
        setContentView(R.layout.activity_video_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.video_list_activity_title_bar);
        mLoadState = 0;
        mStopLoading = false;

        mBackImageView = (ImageView) findViewById(R.id.video_list_activity_back_image_view);
        mMoreImageView = (ImageView) findViewById(R.id.video_list_activity_more_image_view);
        mOrderImageView = (ImageView) findViewById(R.id.video_list_activity_order_image_view);

        Button resetButton = (Button) findViewById(R.id.video_list_activity_reset_btn_id);
        Button confirmButton = (Button) findViewById(R.id.video_list_activity_confirm_btn_id);

        // 返回
        ImageView.OnClickListener backClickListener = new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(LOG_TAG, "mBackImageView onClick");
                finish();
            }
        };

        // 右上角菜单
        ImageView.OnClickListener moreClickListener = new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(LOG_TAG, "mMoreImageView onClick");
                RightPopupMenu rightPopupMenu = new RightPopupMenu(VideoListActivity.this, mMoreImageView);
                rightPopupMenu.showPopup();
            }
        };

        // 排序
        ImageView.OnClickListener orderClickListener = new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(LOG_TAG, "mOrderImageView onClick");
                // The popup's window is built here rather than inside SortPopup. Its two text
                // views get TimeSortClickListener and SizeSortClickListener, and both are given
                // sortListener.
                SortPopup sortPopup = new SortPopup(VideoListActivity.this, mOrderImageView);
                OnSortSelectedListener sortListener = new OnSortSelectedListener() {
                    @Override
                    public void onProgress(int sortType) {
                        // While a load is running, the new sort is not applied: the load is asked
                        // to stop, and the user has to pick the sort again after it ends.
                        if (mLoadState == 1) {
                            // load not complete
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.video_list_activity_running_toast), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP, 0, 150);
                            toast.show();
                            mStopLoading = true;
                            return;
                        } else {
                            // Picking the current type flips the direction, e.g. time descending
                            // becomes time ascending. Picking the other type switches to it in
                            // descending order. A type other than 0 or 1 changes nothing and
                            // starts no load.
                            if (mSortType == sortType) {
                                mSortDescending = !mSortDescending;
                                // Cleared before the new task so the reload starts from an empty
                                // grid; execute runs onPreExecute at once, which sets mLoadState
                                // to 1.
                                mGridItems.clear();
                                new VideoLoadTask().execute();
                            } else {
                                if (sortType == 0) {// 按时间排序
                                    mSortType = 0;
                                    mSortDescending = true;
                                    mGridItems.clear();
                                    new VideoLoadTask().execute();
                                } else if (sortType == 1) { // 按大小排序
                                    mSortType = 1;
                                    mSortDescending = true;
                                    mGridItems.clear();
                                    new VideoLoadTask().execute();
                                }
                            }
                            // The grid is told that its rows are gone until the new load lists them.
                            if (mGridAdapter != null) {
                                mGridAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                };

                View contentView = LayoutInflater.from(sortPopup.context).inflate(R.layout.popup_window_layout_sort, null);
                sortPopup.popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                sortPopup.popupWindow.setContentView(contentView);
                sortPopup.popupWindow.setTouchable(true);
                sortPopup.popupWindow.setOutsideTouchable(true);
                TextView timeTextView = (TextView) AppUtils.findViewInPopup(sortPopup.popupWindow, contentView,
                        R.id.popup_window_order_time_text_view_id);
                TextView sizeTextView = (TextView) contentView.findViewById(R.id.popup_window_order_size_text_view_id);
                timeTextView.setOnClickListener(new TimeSortClickListener(sortPopup, sortListener));
                sizeTextView.setOnClickListener(new SizeSortClickListener(sortPopup, sortListener));
                sortPopup.popupWindow.showAsDropDown(sortPopup.anchorView, 0, 0);
            }
        };

        // 重置
        Button.OnClickListener resetClickListener = new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(LOG_TAG, "mResetButton onClick");
                // Only rows that have a file URL are unchecked.
                for (int i = 0; i < mGridItems.size(); i++) {
                    Map<String, Object> map = mGridItems.get(i);
                    if (map.get("gridview_file_url") != null) {
                        map.put("gridview_checkbox", false);
                        mGridItems.set(i, map);
                    }
                }
                if (mGridAdapter != null) {
                    mGridAdapter.notifyDataSetChanged();
                }
            }
        };

        // 确定
        Button.OnClickListener confirmClickListener = new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(LOG_TAG, "mConfirmButton onClick");
                ArrayList<String> batchedVideoList = new ArrayList<>();

                // Collects the paths of checked rows in grid order. Every row is built with
                // gridview_checkbox set, so the Boolean cast finds a value.
                for (int i = 0; i < mGridItems.size(); i++) {
                    Map<String, Object> map = mGridItems.get(i);
                    if ((Boolean) map.get("gridview_checkbox") && map.get("gridview_file_url") != null) {
                        batchedVideoList.add((String) map.get("gridview_file_url"));
                    }
                }
                Log.v(LOG_TAG, AppUtils.newBuilder("batchedVideoList size is ").append(batchedVideoList.size()).toString());
                if (batchedVideoList.size() > 0) {
                    // If the load is still running, the rows found so far are kept in
                    // CalviTec.recentItems, so the next time this screen opens it shows them
                    // instead of loading again.
                    if (mLoadState == 1 && mGridItems.size() > 0) {
                        CalviTec.recentItems = mGridItems;
                    }
                    Intent batchedVideoListIntent = new Intent();
                    batchedVideoListIntent.putStringArrayListExtra("cn.calvitec.pro.huawei.batchedVideoList", batchedVideoList);
                    // The caller receives the paths under the batchedVideoList extra, with result
                    // code 31416.
                    setResult(31416, batchedVideoListIntent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_list_activity_not_select_toast), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 选中，取消选中
        AdapterView.OnItemClickListener thumbClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map = mGridItems.get(position);
                // Tapping a row flips its checkbox value; rows without a URL are ignored.
                if (map.get("gridview_file_url") == null) {
                    return;
                } else {
                    map.put("gridview_checkbox", !(Boolean) map.get("gridview_checkbox"));
                    mGridItems.set(position, map);
                }
                if (mGridAdapter != null) {
                    mGridAdapter.notifyDataSetChanged();
                }
            }
        };
        mBackImageView.setOnClickListener(backClickListener);
        mMoreImageView.setOnClickListener(moreClickListener);
        mOrderImageView.setOnClickListener(orderClickListener);
        resetButton.setOnClickListener(resetClickListener);
        confirmButton.setOnClickListener(confirmClickListener);
        mGridView = (GridView) findViewById(R.id.video_list_activity_gridview_id);
        mGridView.setOnItemClickListener(thumbClickListener);
        mGridItems.clear();
        // A list kept from an earlier load is copied into mGridItems and shown at once. Otherwise
        // a new load starts with the field defaults: time order, newest first.
        if (CalviTec.recentItems == null) {
            new VideoLoadTask().execute();
        } else {
            mGridItems.addAll(CalviTec.recentItems);
            setupGridAdapter();
        }
    }

    @Override
    public void onDestroy() {
        // Makes a running load's loop stop at its next video.
        mStopLoading = true;
        super.onDestroy();
        unregisterReceiver(mFinishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so the analytics library sees when this screen is in
        // the foreground.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }

    /**
     * Runs one scan: onPreExecute on the main thread, doInBackground on a worker thread, then
     * onPostExecute back on the main thread. The Boolean result says whether mHandler has already
     * built the adapter.
     */
    public class VideoLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            mLoadState = 1;
            Log.d(LOG_TAG, "onPreExecute()");
            // The progress bar is looked up on the first load and reused after that.
            if (mProgressBar == null) {
                mProgressBar = (ProgressBar) findViewById(R.id.video_list_activity_gridview_progressbar_id);
            }
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            final int thirtySeconds = 30;
            final int defaultSeconds = 0;
            int durationToScan = defaultSeconds;
            // The sort settings are copied once, so a change during the scan does not affect this
            // run.
            int sortingWay = mSortType;
            boolean isDescending = mSortDescending;

            ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();
            String[] thumbColumns = {
                    MediaStore.Video.Thumbnails.DATA,
                    MediaStore.Video.Thumbnails.VIDEO_ID
            };
            String[] mediaColumns = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED
            };
            String sortOrder;
            if (sortingWay == 0) {// 按时间排序
                if (!isDescending)
                    sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " ASC";
                else
                    sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            } else if (sortingWay == 1) {// 按大小排序
                if (isDescending)
                    sortOrder = MediaStore.Video.Media.SIZE + " DESC";
                else
                    sortOrder = MediaStore.Video.Media.SIZE + " ASC";
            } else
                sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

            // Queries all external videos. Only the chosen column decides the order, e.g. type 1
            // descending lists the largest file first.
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, null, sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _id);
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        // A row with no DATA path falls back to the path part of its content URI;
                        // a row whose path is still empty is skipped.
                        if (path == null) {
                            path = uri.getPath();
                        }
                        // duration is filled from the SIZE column and width from the DURATION
                        // column. Later code reads them that way: it formats duration as the file
                        // size and keeps only rows whose width is above zero.
                        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                        int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                        if (path != null && path.length() > 0) {
                            Cursor thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
                                    AppUtils.concat("video_id=", _id), null, null);
                            VideoItem video = new VideoItem();
                            // height carries the MediaStore _ID, which getThumbnail receives
                            // later.
                            video.height = _id;
                            video.path = path;
                            video.uri = uri;
                            video.width = width;
                            video.duration = duration;
                            videoList.add(video);
                            if (thumbCursor != null) {
                                if (thumbCursor.moveToFirst()) {
                                    thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                                }
                                thumbCursor.close();
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            videoItems = videoList;

            boolean displayedInBackground = false;
            if (videoItems != null) {
                SharedPreferences sp = getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE);
                // isBatchScan30Files caps the scan at 30 counted videos; isBatchVoutFiles lets
                // files under cn.calvitec/vout be listed.
                boolean isBatchScan30Files = sp.getBoolean("isBatchScan30Files", false);
                boolean isBatchVoutFiles = sp.getBoolean("isBatchVoutFiles", false);

                // 第6个视频时先显示列表，之后每6个刷新一次
                for (VideoItem video : videoItems) {
                    // These checks run before each video, using the count so far. Starting a video
                    // with 6 counted sends what 1; starting with 12, 18 and so on sends what 2.
                    // With the 30 cap, the loop ends at the first video that starts with 30
                    // counted.
                    if (mStopLoading) {
                        break;
                    } else if (isBatchScan30Files && durationToScan >= thirtySeconds) {
                        break;
                    } else if (durationToScan == 6) {
                        Message message = new Message();
                        message.what = 1;
                        mHandler.sendMessage(message);
                        // Tells onPostExecute that the adapter already exists, so it only needs a
                        // refresh.
                        displayedInBackground = true;
                    } else if (durationToScan > 6 && durationToScan % 6 == 0) {
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                    }
                    if (video.path != null) {
                        // Only videos whose width, taken from the DURATION column, is above zero
                        // are listed.
                        if (video.width > 0) {
                            AppUtils.appendAndLog(AppUtils.newBuilder("video.getPath() is "), video.path, LOG_TAG);
                            // Paths under cn.calvitec/vout are skipped unless isBatchVoutFiles is
                            // set, and they are not counted.
                            if (!isBatchVoutFiles && video.path.contains("cn.calvitec/vout")) {
                                continue;
                            }
                            // The count includes rows later dropped for lacking a thumbnail, so
                            // the 30 cap and the steps of six count videos tried, not rows shown.
                            durationToScan++;
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("gridview_file_url", video.path);
                            map.put("gridview_duration", video.width);
                            map.put("gridview_file_size", FileUtils.formatSize(video.duration));
                            map.put("gridview_file_uri", video.uri);
                            boolean hasException = false;
                            // The MediaStore thumbnail is tried first; when it is null, a frame
                            // near time zero is read from the file itself.
                            Bitmap thumbBitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), video.height, MediaStore.Video.Thumbnails.MINI_KIND, null);
                            if (thumbBitmap != null) {
                                map.put("gridview_thumb_nail", thumbBitmap);
                            } else {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try {
                                    retriever.setDataSource(video.path);
                                    thumbBitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                } finally {
                                    // release runs in finally so the retriever is freed whether or
                                    // not reading the frame threw.
                                    try {
                                        retriever.release();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (thumbBitmap != null) {
                                    map.put("gridview_thumb_nail", thumbBitmap);
                                } else {
                                    // A video with no thumbnail from either source is left out of
                                    // the grid.
                                    hasException = true;
                                }
                            }
                            map.put("gridview_checkbox", false);

                            // The grid's adapter reads mGridItems on the main thread, so rows are
                            // added there, in order with the messages above.
                            if (!hasException) {
                                runOnUiThread(() -> mGridItems.add(map));
                            }
                        }
                    }
                }
            }
            return displayedInBackground;
        }

        @Override
        public void onPostExecute(Boolean displayedInBackground) {
            Log.v(LOG_TAG, "displayedInBackground is " + displayedInBackground);
            // recentItems keeps a reference to this list, so the next onCreate shows it without
            // scanning.
            CalviTec.recentItems = mGridItems;
            try {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            } catch (IllegalArgumentException e) {
            }
            // When no iteration began with six counted videos, mHandler never built the adapter,
            // so it is built here.
            if (displayedInBackground) {
                if (null != mGridAdapter) {
                    mGridAdapter.notifyDataSetChanged();
                }
            } else {
                setupGridAdapter();
            }
            // Marks the load as finished and clears any stop request, so the next load runs in
            // full.
            mLoadState = 2;
            mStopLoading = false;
        }
    }

    public final void setupGridAdapter() {
        // Builds a new adapter over mGridItems itself, so rows added later appear after
        // notifyDataSetChanged without a rebuild.
        mGridAdapter = new SimpleAdapter(this, mGridItems, R.layout.activity_video_list_griditem,
                new String[]{"gridview_thumb_nail", "gridview_checkbox", "gridview_file_size"},
                new int[]{R.id.video_list_activity_gridview_item_img_id,
                        R.id.video_list_activity_gridview_item_checkbox_id,
                        R.id.video_list_activity_gridview_item_filesize_id});
        // Bitmaps go straight into the thumbnail ImageView. Returning false leaves the checkbox
        // and size text to SimpleAdapter's own binding.
        mGridAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                    ImageView imageView = (ImageView) view;
                    Bitmap bitmap = (Bitmap) data;
                    imageView.setImageBitmap(bitmap);
                    return true;
                }
                return false;
            }
        });
        mGridView.setAdapter(mGridAdapter);
    }
}
