/*
 * Runs a video cutting screen. It loads one video, probes it through a bound transcode service,
 * and shows a percent seek bar with cut markers plus a list of segments whose kept sub-ranges are
 * set with two-thumb bars. It then cuts each kept range with ffmpeg and joins the pieces into one
 * output. Probe fields arrive in onNameResult and are reposted to messageHandler; the end of the
 * probe posts -1000 to taskHandler, which builds the cut-point manager and starts frame
 * extraction. Export is a message chain: startTranscode posts 1, each cut finished through onIndex
 * posts 2 for the next range, and after the last range the join reports its percent through
 * progressHandler. taskState must be 100 for checkReadyState to allow work; 101 is set while
 * loading or splitting, 102 while ranges are cut and 103 while they are joined.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.util.FileUtils;

import app.ui.callback.IndexCallback;
import app.ui.callback.NameResultCallback;
import app.dialogs.CustomDialog;
import app.dialogs.MediaScanHelper;
import editor.video.cut.core.frame.CutPointManager;
import app.video.frame.ExtractParams;
import app.video.frame.FrameExtractThread;
import app.video.frame.FrameRange;
import app.ui.listener.DeleteFragmentClickListener;
import app.ui.listener.SetResolutionFastCopyListener;
import app.ui.listener.EditorConfirmListener;
import app.ui.listener.EditorFrameListener;
import app.ui.listener.EditorRenameListener;
import app.ui.listener.EditorSize240Listener;
import app.ui.listener.EditorSize360Listener;
import app.ui.listener.EditorSize480Listener;
import app.ui.listener.FastPlayAllFragmentsClickListener;
import app.ui.listener.FastPlayFragmentClickListener;
import app.ui.listener.IntPair;
import app.ui.listener.ItemPopupHolder;
import app.ui.listener.PlayAllFragmentsClickListener;
import app.ui.listener.PlayFileClickListener;
import editor.video.cut.core.ui.PlayFragmentClickListener;
import app.ui.listener.PlayInputFileClickListener;
import app.ui.listener.PreviewImageUpdater;
import app.ui.listener.RightPopupMenu;
import app.ui.listener.SegmentMergeClickListener;
import editor.video.cut.core.ui.SetResolution1080Listener;
import app.ui.listener.SetResolution576Listener;
import app.ui.listener.SetResolution720Listener;
import editor.video.cut.core.ui.SetResolution960Listener;
import editor.video.cut.core.ui.SetResolutionOriginalListener;
import app.ui.listener.VideoPopupHolder;

import cn.calvitec.pro.huawei.edit.CutPointView;
import cn.calvitec.pro.huawei.edit.DoubleSeekBar;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

import com.google.android.exoplayer2.ui.PlayerView;
import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;
import d.b.a.a.j1;
import d.b.a.a.t1;

import widget.view.label.CutDurationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class EditorActivity extends Activity implements IndexCallback, NameResultCallback
{

    /**
     * Processor count, never below 1, passed to ffprobe as its -threads value in loadVideo.
     */
    public static final int cpuCount = Math.max(1, Runtime.getRuntime().availableProcessors());
    /**
     * Index into mergeList of the range being cut, also used to name its temporary file, e.g.
     * range 2 of an mp4 source becomes 2.mp4 in the work directory. It is static, so every
     * instance shares it; message 1 resets it to 0 and message 2 advances it.
     */
    public static int concatIndex = -1;
    /**
     * Width as the raw probe text from message 21, kept so message 22 can join it with the height
     * into the resolution string.
     */
    public String videoWidth;
    public int oWidth;
    public int oHeight;
    /**
     * Size of the exported file, filled by getVidInfoDuration from the output's metadata or,
     * failing that, from the planned output size.
     */
    public int outWidth;
    public int outHeight;
    /**
     * Holds the output duration in milliseconds as text after getVidInfoDuration, then is
     * overwritten by the -100 handler with the labelled hh:mm:ss string.
     */
    public String videoDuration;
    public int streamCount;
    /**
     * Source duration in milliseconds from probe message 17. Every percent-to-time conversion
     * scales by it, and checkReadyState refuses work while it is 0 or less.
     */
    public int mFFDurationInMs;
    /**
     * Set when the user confirms the interrupt dialog and cleared when the join reports 100.
     */
    public boolean isTranscodeCancel;
    /**
     * A video waiting for the service: onServiceConnected loads it once the binder arrives and
     * then clears it.
     */
    public Uri pendingUri;
    public TranscodeBinderInterface transcodeBinder;
    public TranscodeServiceConnection serviceConnection;
    public SeekBar seekBar;
    public CutPointView mCutPointView;
    /**
     * Last seek bar value set by the user, a percent from 0 to 100 of the source;
     * cutImageViewonClick turns it into milliseconds.
     */
    public int seekProgress;
    public TextView startTimeText, stopTimeText, progressText;
    public ListView segmentListView;
    public CalviTec calviTec;
    public TextView transcodingText;
    public SegmentAdapter segmentAdapter;
    public ProgressBar progressBar;
    /**
     * Last progress value seen by onIndex while ranges are cut. It lets a cut that keeps reporting
     * 100 advance the chain only once.
     */
    public int log_flag;
    /**
     * Cut points in source milliseconds, kept sorted; a new manager is created for each probed
     * video in the -1000 handler.
     */
    public CutPointManager manager;
    public TextView videoName_tv;
    public FrameExtractThread frameExtractor;
    public TextView videoSize_tv, videoResolution_tv, videoDuration_tv, videoBps_tv, videoDate_tv, infilePath_tv;
    public CutDurationView cutDurationView;
    /**
     * Ranges to export, built once by buildMergeList when message 1 starts an export and walked by
     * concatIndex.
     */
    public List<IntPair> mergeList;
    public Button doTranscodeButton;
    //为true时直接复制流切割，输出保留源文件格式
    public boolean fastCopyMode;
    public ProgressBar extractProgressBar;
    public ImageView previewImageView;
    public PlayerView playerView;
    public t1 player;
    public ImageView playImageView, moreImageView;
    /**
     * Number of entries of ffmpegArgs in use for the current command; every builder resets it to 0
     * before filling the array.
     */
    public int ffmpegArgCount;
    public String videoUrlPath;// 记录当前视频路径
    /**
     * outfileName is the output path without extension and selectedOutFormat the source extension,
     * both set by probe message 14, so buildOutputPath can rebuild outfilePath after fastCopyMode
     * changes.
     */
    public String outfilePath, outfileName, selectedOutFormat, bitrate;
    public String videoPath = null;
    /**
     * Poster frame from loadVideo, used as the picture for any thumbnail slot whose cache file is
     * missing.
     */
    public Bitmap thumbnailBitmap = null;
    /**
     * Shared argument buffer for ffprobe and ffmpeg. The service receives ffmpegArgCount, so
     * entries left over from a longer earlier command sit past the count and only show up in the
     * Arrays.toString log lines.
     */
    public String[] ffmpegArgs = new String[256];
    /**
     * Cleared by loadVideo once a path resolves; checkReadyState refuses while it is still set.
     */
    public boolean isInfileEmpty = true;
    public int taskState = 100;
    public boolean permissionGranted = true;
    /**
     * Combined with an SDK level above 29, this selects the scoped-storage path: probing through a
     * detached descriptor, an app-specific Movies folder for output, no media scan and no
     * automatic start in checkOutputExists.
     */
    public boolean supportAndroidR = false;
    /**
     * Segment last highlighted from the seek bar; -1 means none, so the first drag after loading
     * always highlights.
     */
    public int selectedSegment = -1;
    /**
     * One map per segment, in time order. list_start_time and list_end_time are the segment bounds
     * in milliseconds, list_cut_start_time and list_cut_end_time the kept part, and
     * list_progress_low and list_progress_high that kept part as percents of the segment for its
     * two-thumb bar.
     */
    public List<Map<String, Integer>> listItems = new ArrayList<>();
    /**
     * mergeIndex is reset to 0 by the -1000 handler and cutIndex by each split, before frame
     * extraction begins.
     */
    public int mergeIndex = 0, cutIndex = 0, extractIndex = 0;
    /**
     * Frame ranges appended by splits, two per split (left and right half), both tagged in count
     * with the index of the segment that was split. Emptied for each new video and saved in undo
     * snapshots.
     */
    public List<FrameRange> ranges = new ArrayList<>();
    /**
     * Decode downscale factors: sampleSize from calcSampleFactor for preview frames,
     * thumbSampleSize from the probe-finished block for segment thumbnails. Both stay 2 until a
     * probe completes.
     */
    public int sampleSize = 2, thumbSampleSize = 2;
    /**
     * Undo history of at most 50 snapshots. index points at the snapshot last restored or pushed
     * and is -1 before any exists.
     */
    public List<ExtractParams> stack = new ArrayList<>();
    public int index = -1;

    /**
     * Closes this screen when the finish action registered in onCreate is broadcast.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppUtils.logValue("onReceive: ", intent, "EditorActivity");
            finish();
        }
    };

    /**
     * Main-thread handler for export feedback and the info dialog. -100 fills the dialog, -200 and
     * -300 report a failed cut or join, and any other value is taken as a join percent.
     */
    public Handler progressHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what == -100) {
                // Fills the views that detailImageViewonClick looked up, so -100 must only be
                // posted after that dialog is built.
                String videoName = getString(cn.calvitec.pro.huawei.R.string.video_info_popup_file_name_text) + FileUtils.getFileName(outfilePath);
                videoName_tv.setText(videoName);
                File videoFile = new File(outfilePath);
                if (videoFile.exists()) {
                    String size_str = FileUtils.formatSize(videoFile.length());
                    String videoSize = getString(cn.calvitec.pro.huawei.R.string.main_activity_filesize_text) + size_str;
                    videoSize_tv.setText(videoSize);
                    long lastModified = videoFile.lastModified();
                    String dateName = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified));
                    String videoDate = getString(cn.calvitec.pro.huawei.R.string.video_info_popup_file_date_text) + dateName;
                    videoDate_tv.setText(videoDate);
                }
                String videoFilePath = getString(cn.calvitec.pro.huawei.R.string.video_info_popup_file_path_text) + outfilePath;
                infilePath_tv.setText(videoFilePath);
                // Loads the output's duration, size and bitrate into fields; if the file cannot be
                // opened, videoDuration becomes empty and the size falls back to the planned
                // output size.
                getVidInfoDuration(outfilePath);
                String str = videoDuration;
                if (str != null && str.length() > 0) {
                    // Milliseconds to h:m:s, e.g. "3725000" gives 3725 s, then h = 1, m = 2, s =
                    // 5, shown as 01:02:05. An empty or null duration shows 00:00:00 instead.
                    int duration = Integer.parseInt(videoDuration) / 1000;
                    int days = duration / (24 * 3600);
                    int dayRest = duration % (24 * 3600);
                    long h = dayRest / 3600;
                    int hourRest = dayRest % 3600;
                    long m = hourRest / 60;
                    int s = hourRest % 60;
                    StringBuilder sb = new StringBuilder();
                    AppUtils.appendFormatted("%02d", new Object[]{h}, sb, ":");
                    AppUtils.appendFormatted("%02d", new Object[]{m}, sb, ":");
                    str = AppUtils.appendFormattedLast("%02d", new Object[]{s}, sb);
                } else {
                    str = "00:00:00";
                }
                videoDuration = getString(cn.calvitec.pro.huawei.R.string.video_info_popup_duration_text) + str;
                // videoDuration is handed to the helper together with videoDuration_tv, and the
                // builder it returns is completed with the resolution label and outWidth x
                // outHeight, e.g. 1280x720.
                String videoResolution = AppUtils.setTextAndNewBuilder(videoDuration_tv, videoDuration)
                        .append(getString(cn.calvitec.pro.huawei.R.string.video_info_popup_resolution_text))
                        .append(outWidth).append("x").append(outHeight).toString();
                videoResolution_tv.setText(videoResolution);
                if (bitrate != null) {
                    // bitrate is the retriever's decimal text; %,d adds digit grouping, so 2500000
                    // shows as 2,500,000 in an English locale.
                    String bps = String.format("%,d", Integer.parseInt(bitrate));
                    String videoBps = getString(cn.calvitec.pro.huawei.R.string.video_info_popup_bps_text) + bps + " bit/s";
                    videoBps_tv.setText(videoBps);
                }
                return false;
            } else if (msg.what == -200) {
                // -200 comes from onIndex when a cut fails: the state returns to 100 and the work
                // directory holding partial cuts is removed.
                transcodingText.setText(cn.calvitec.pro.huawei.R.string.transcode_activity_transcode_failure_text);
                taskState = 100;
                FileUtils.deleteRecursively(new File(FileUtils.getWorkDir()));
            } else if (msg.what == -300) {
                // -300 is a failed join, so the partial output file is deleted as well as the work
                // directory.
                transcodingText.setText(cn.calvitec.pro.huawei.R.string.transcode_activity_transcode_failure_text);
                taskState = 100;
                FileUtils.deleteOutput(EditorActivity.this, outfilePath);
                FileUtils.deleteRecursively(new File(FileUtils.getWorkDir()));
            } else {
                String.valueOf(msg.what);
                extractProgressBar.setProgress(msg.what);
                // A join percent of 100 or more ends the export; lower values only move the bar.
                if (msg.what >= 100) {
                    isTranscodeCancel = false;
                    extractProgressBar.setProgress(100);
                    taskState = 100;
                    transcodingText.setText(cn.calvitec.pro.huawei.R.string.transcode_activity_done_transcoding_text);

                    String savePath = outfilePath;
                    // On the legacy storage path the finished file is passed to the media scanner
                    // so media apps can find it; the scoped path skips this.
                    if (Build.VERSION.SDK_INT <= 29 || !supportAndroidR) {
                        File videoFile = new File(savePath);
                        if (videoFile.exists()) {
                            MediaScanHelper helper = new MediaScanHelper(EditorActivity.this);
                            helper.target = videoFile;
                            helper.mimeType = "video/*";
                            helper.scanner.connect();
                        }
                    }

                    hideProgressBar(EditorActivity.this);
                    // Both preferences default to true. Vibration lasts one second, and only a
                    // false keep-screen-on setting removes the flag that onCreate added.
                    SharedPreferences sharedPreferences = getSharedPreferences("CalviTecPreference", 0);
                    boolean isVibrator = sharedPreferences.getBoolean("isVibrator", true);
                    boolean isKeepScreenOn = sharedPreferences.getBoolean("isKeepScreenOn", true);

                    if (isVibrator) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(1000L);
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
     * Main-thread handler for setup and export. -1000 prepares a freshly probed video, -900
     * applies a segment's two-thumb bar, 1 starts an export with the first range and 2 moves on to
     * the next range or the join. It returns true, marking each message handled.
     */
    public Handler taskHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what == -1000) {
                startTimeText.setText(FileUtils.formatDuration(0));
                stopTimeText.setText(FileUtils.formatDuration(mFFDurationInMs));
                progressText.setText(FileUtils.formatTimeMs(0));

                // A manager sized to the whole duration replaces any previous cut points, so no
                // split from an earlier video survives a reload.
                manager = new CutPointManager(mFFDurationInMs);
                ranges.clear();//必须清空时间块数据

                //提取视频帧
                frameExtractor = new FrameExtractThread();
                frameExtractor.setDataSource(videoUrlPath);

                List<Integer> pts = new ArrayList<>();
                int tick = (mFFDurationInMs - 0) / 100;

                pts.clear();
                mergeIndex = 0;//合并时从第一块开始
                for (int i = 0; 100 >= i; i++) pts.add(i * tick);

                // The progress bar and parsing text stay up while frames are extracted;
                // EditorFrameListener receives the results.
                showProgressBar();
                transcodingText.setText(getString(cn.calvitec.pro.huawei.R.string.main_activity_parsing_video_text));
                // Extracts 100 frames spread over the whole source at the preview downscale
                // factor.
                frameExtractor.extractFrames(0L, mFFDurationInMs, 100, sampleSize, new EditorFrameListener(EditorActivity.this));

            } else if (msg.what == -900) {
                int position, progressLow, progressHigh, seekType;
                // Unpacks what a segment's DoubleSeekBar callback packed. For row 3, type 1, low
                // 20 and high 80: arg1 = 65539 gives position 3 and type 1; arg2 = 5242900 gives
                // low 20 and high 80. Each field must fit in 16 bits.
                position = msg.arg1 & 0x0000FFFF;
                progressLow = msg.arg2 & 0x0000FFFF;
                progressHigh = (msg.arg2 >> 16) & 0x0000FFFF;
                seekType = (msg.arg1 >> 16) & 0x0000FFFF;

                Map<String, Integer> transform = listItems.get(position);//取出对象

                //得到原始值
                int s1 = transform.get("list_start_time");
                int s2 = transform.get("list_end_time");
                int p1 = transform.get("list_cut_start_time");
                int p2 = transform.get("list_cut_end_time");
                int progressLow1 = transform.get("list_progress_low");
                int progressHigh1 = transform.get("list_progress_high");

                // A snapshot is taken only for moves with a nonzero type, and before the new
                // percents are written, so it holds the state prior to this move.
                if (seekType != 0) pushUndo(EditorActivity.this);

                //设置进度
                transform.put("list_progress_low", progressLow);
                transform.put("list_progress_high", progressHigh);

                //计算开始和结束时间
                int duration = s2 - s1;
                // Percents map onto the segment, not the whole video. With s1 = 10000, s2 = 30000,
                // low 20 and high 80, the duration is 20000, so the kept part becomes 14000 to
                // 26000 ms.
                int newProgressLow = (progressLow * duration) / 100;
                int newProgressHigh = (progressHigh * duration) / 100;

                int newCutStartTime = s1 + newProgressLow;
                final int newCutEndTime = s1 + newProgressHigh;

                //如果开始时间不相等, 则提取对应的视频帧
                if (p1 != newCutStartTime)
                {
                    frameExtractor.extractFrameAt(newCutStartTime, sampleSize, new FrameExtractThread.FrameCallback()
                    {
                        @Override
                        public void onFrame(Bitmap bitmap, long timeUs)
                        {
                            showFrameOnUi(EditorActivity.this, bitmap);
                        }

                        @Override
                        public void onProgress(int current, int total) {}

                    });
                }
                else if (p2 != newCutEndTime) {
                    frameExtractor.extractFrameAt(newCutEndTime, sampleSize, new FrameExtractThread.FrameCallback()
                    {
                        @Override
                        public void onFrame(Bitmap bitmap, long timeUs)
                        {
                            AppUtils.logAppendedInt(AppUtils.logBuild("newCutEndTime : "), newCutEndTime, "EditorActivity");
                            showFrameOnUi(EditorActivity.this, bitmap);
                        }

                        @Override
                        public void onProgress(int current, int total) {}

                    });

                }
                // The map is the same object the adapter shows, so writing here updates the list
                // data without rebuilding it.
                transform.put("list_cut_start_time", newCutStartTime);
                transform.put("list_cut_end_time", newCutEndTime);

                //更新更改了的
                View fragmentItem = segmentListView.getChildAt(position - segmentListView.getFirstVisiblePosition());
                TextView p1Text = (TextView) fragmentItem.findViewById(cn.calvitec.pro.huawei.R.id.list_item_cut_start_time_text_view_id);
                p1Text.setText(FileUtils.formatTimeMs(listItems.get(position).get("list_cut_start_time")));
                TextView p2Text = (TextView) fragmentItem.findViewById(cn.calvitec.pro.huawei.R.id.list_item_cut_end_time_text_view_id);
                p2Text.setText(FileUtils.formatTimeMs(listItems.get(position).get("list_cut_end_time")));

                updateCutDuration();
            } else if (msg.what == 1) {
                //合并片段
                mergeList = buildMergeList();
                if (mergeList.isEmpty()) {
                    taskState = 100;
                    hideProgressBar(EditorActivity.this);
                    AppUtils.showToast(EditorActivity.this, cn.calvitec.pro.huawei.R.string.main_activity_transcode_note_text, Toast.LENGTH_SHORT);
                    return true;
                }

                // concatIndex and log_flag are reset so the progress math and the completion check
                // in onIndex start from the first range.
                taskState = 102;
                log_flag = 0;
                concatIndex = 0;
                String inFile = videoUrlPath;
                int startTime = mergeList.get(0).first;
                int endTime = mergeList.get(0).second;
                // Each cut keeps the source extension, e.g. 0.mp4 in the work directory;
                // fastCopyMode chooses stream copy or re-encoding at the chosen size.
                String filename = concatIndex + "." + FileUtils.getExtension(videoUrlPath);

                String outfile = FileUtils.getWorkDir() + "/" + filename;
                if (fastCopyMode) {
                    cutVideoFast(EditorActivity.this, inFile, startTime, endTime, outfile);
                } else {
                    cutVideoScaled(EditorActivity.this, inFile, startTime, endTime, outfile);
                }

                // filelist.txt is the list read by the join: it is cleared, then gets one file
                // line per cut in range order, which is the order the pieces are joined.
                String txtPath = FileUtils.getWorkDir() + "/filelist.txt";
                FileUtils.clearFile(txtPath);
                String content = "file '" + outfile + "'" + "\r\n";
                FileUtils.writeText(txtPath, content);
            } else if (msg.what == 2) {
                //执行合并片段
                concatIndex++;
                if (concatIndex < mergeList.size()) {
                    String inFile = videoUrlPath;
                    int startTime = mergeList.get(concatIndex).first;
                    int endTime = mergeList.get(concatIndex).second;
                    String filename = concatIndex + "." + FileUtils.getExtension(videoUrlPath);

                    String outfile = FileUtils.getWorkDir() + "/" + filename;
                    if (fastCopyMode) {
                        cutVideoFast(EditorActivity.this, inFile, startTime, endTime, outfile);
                    } else {
                        cutVideoScaled(EditorActivity.this, inFile, startTime, endTime, outfile);
                    }
                    String content = "file '" + outfile + "'" + "\r\n";
                    FileUtils.writeText(FileUtils.getWorkDir() + "/filelist.txt", content);
                } else {
                    //开始合并
                    taskState = 103;
                    String txtFile = FileUtils.getWorkDir() + "/filelist.txt";
                    doConcatVideo(txtFile, outfilePath);
                }
            }

            return true;
        }

    });

    /**
     * Main-thread handler for probe results posted by onNameResult: msg.what is the field index
     * from the service and the text travels in the value extra. Most cases copy a field into
     * static CalviTec state; case 100 marks the end of the probe.
     */
    public Handler messageHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            String value = msg.getData().getString("value");
            switch (msg.what)
            {
                case 11:
                {
                    // Case 11 takes the input format from the path's extension rather than from
                    // the value text.
                    String extension = FileUtils.getExtension(videoPath);
                    if (extension != null && extension.length() > 0)
                    {
                        CalviTec.mVideoInFormat = extension;
                    }
                    break;
                }
                case 12:
                    streamCount = Integer.parseInt(value);
                    CalviTec.setStreamCount(streamCount);
                    break;
                case 14:
                    if (value != null && value.length() > 0)
                    {
                        long filesize = Long.parseLong(value);
                        CalviTec.mInFilesize = filesize;
                        String sizeText = getString(cn.calvitec.pro.huawei.R.string.main_activity_filesize_text) + FileUtils.formatSize(filesize);
                        // The output name's suffix comes from the size text: the first 6
                        // characters of the decimal CRC32 of the labelled size. The same file size
                        // under the same language therefore yields the same name, which
                        // checkOutputExists then finds as an existing file.
                        CRC32 crc32 = new CRC32();
                        crc32.update(sizeText.getBytes());
                        CalviTec.mAdFilter = String.valueOf(crc32.getValue());

                        String inFile = videoUrlPath;
                        // Scoped path: the app-specific Movies folder; legacy path: the external
                        // storage root. A cutout folder is created under it when missing.
                        File mediaDir = Build.VERSION.SDK_INT > 29 && supportAndroidR
                                ? getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                                : Environment.getExternalStorageDirectory();
                        File cutoutDir = new File(mediaDir, "cn.calvitec/cutout/");
                        if (!cutoutDir.exists()) {
                            cutoutDir.mkdirs();
                        }
                        String baseName = FileUtils.getBaseName(inFile);
                        String cutFilePath = AppUtils.buildPath(cutoutDir, new StringBuilder(), "/", baseName);
                        String filter = CalviTec.mAdFilter;
                        String cutFileName;
                        if (filter != null && filter.length() > 0)
                        {
                            // The name becomes <folder>/<base name>_<6 characters>; the _MIO
                            // suffix is used when the filter text is empty.
                            cutFileName = AppUtils.appendSubstring(CalviTec.mAdFilter, 0, 6, AppUtils.startBuilder(cutFilePath, "_"));
                        }
                        else
                        {
                            cutFileName = AppUtils.appendSuffix(cutFilePath, "_MIO");
                        }
                        String type = FileUtils.getExtension(inFile);
                        AppUtils.logAppended(AppUtils.builderOf("type is ", type, ",outfileName is ", cutFileName, ",selectedOutFormat is "),
                                CalviTec.mSelectedOutFormat, "EditorActivity");
                        outfileName = cutFileName;
                        // The source extension is used for the output only when fastCopyMode is
                        // on; otherwise buildOutputPath gives .mp4.
                        selectedOutFormat = type;
                        outfilePath = buildOutputPath(cutFileName, type);
                    }
                    break;
                case 17:
                    if (value != null && value.length() > 0)
                    {
                        mFFDurationInMs = Integer.parseInt(value);
                        CalviTec.setLayoutMode(mFFDurationInMs);
                        AppUtils.logAppendedInt(new StringBuilder().append("mFFDurationInMs is "), mFFDurationInMs, "EditorActivity");
                    }
                    break;
                case 20:
                    if (value != null && value.length() > 0)
                    {
                        CalviTec.mVideoFormat = value;
                    }
                    break;
                case 21:
                    // An empty width from the probe is read again through MediaMetadataRetriever;
                    // a path the retriever rejects is logged and leaves the value empty.
                    if (value == null || value.length() == 0)
                    {
                        // 再用系统接口获取一次
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try
                        {
                            mmr.setDataSource(videoPath);
                            value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        }
                        catch (IllegalArgumentException e)
                        {
                            AppUtils.logValue("handleMessage : 21 , mmr IllegalArgumentException", e, "EditorActivity");
                        }
                        FileUtils.releaseRetriever(mmr, null);
                    }
                    // A value still null or non-numeric makes parseInt throw; the exception is
                    // logged and oWidth and the static width keep their previous values.
                    videoWidth = value;
                    try
                    {
                        oWidth = Integer.parseInt(value);
                        CalviTec.mVideoWidth = oWidth;
                    }
                    catch (NumberFormatException nfe)
                    {
                        AppUtils.logValue("handleMessage : 21 , parseInt NumberFormatException", nfe, "EditorActivity");
                    }
                    break;
                case 22:
                    // Same fallback for the height as case 21 uses for the width.
                    if (value == null || value.length() == 0)
                    {
                        // 再用系统接口获取一次
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try
                        {
                            mmr.setDataSource(videoPath);
                            value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        }
                        catch (IllegalArgumentException e)
                        {
                            AppUtils.logValue("handleMessage : 22 , mmr IllegalArgumentException", e, "EditorActivity");
                        }
                        FileUtils.releaseRetriever(mmr, null);
                    }
                    try
                    {
                        oHeight = Integer.parseInt(value);
                        CalviTec.mVideoHeight = oHeight;
                    }
                    catch (NumberFormatException nfe)
                    {
                        AppUtils.logValue("handleMessage : 22 , parseInt NumberFormatException", nfe, "EditorActivity");
                    }
                    // The resolution text joins the width saved by case 21 with this height, e.g.
                    // 1920 and 1080 give 1920x1080, so it depends on case 21 having arrived first.
                    if (value != null && value.length() > 0)
                    {
                        CalviTec.mVideoResolution = AppUtils.joinInto(new StringBuilder(), videoWidth, "x", value);
                    }
                    break;
                case 26:
                    if (value != null && value.length() > 0)
                    {
                        int frameCount = Integer.valueOf(value);
                        Log.v("EditorActivity", "video frame count is " + frameCount);
                        CalviTec.setSortMode(frameCount);
                    }
                    break;
                case 30:
                    if (value != null && value.length() > 0)
                    {
                        CalviTec.mVideoByteRate = value;
                    }
                    break;
                case 33:
                    if (value != null && value.length() > 0)
                    {
                        CalviTec.mRotation = value;
                    }
                    break;
                //探测完成
                case 100:
                {
                    // Probe finished: both downscale factors are computed from the source size now
                    // that width and height are known.
                    sampleSize = calcSampleFactor(EditorActivity.this);
                    int width = CalviTec.mVideoWidth;
                    int height = CalviTec.mVideoHeight;
                    // Smallest divisor whose result keeps the long side under 210, with 6 as the
                    // default when /5 is still too big but /6 fits. For 640x360: /3 gives 213, /4
                    // gives 160, so 4. For 1920x1080: /9 gives 213, /10 gives 192, so 10. Sources
                    // under 210, or still 210 or more after /10, get 1.
                    int factor = 6;
                    if (maxOf(width, height) >= 210) {
                        if (maxOf(width / 2, height / 2) < 210) {
                            factor = 2;
                        } else if (maxOf(width / 3, height / 3) < 210) {
                            factor = 3;
                        } else if (maxOf(width / 4, height / 4) < 210) {
                            factor = 4;
                        } else if (maxOf(width / 5, height / 5) < 210) {
                            factor = 5;
                        } else if (maxOf(width / 6, height / 6) >= 210) {
                            if (maxOf(width / 7, height / 7) < 210) {
                                factor = 7;
                            } else if (maxOf(width / 8, height / 8) < 210) {
                                factor = 8;
                            } else if (maxOf(width / 9, height / 9) < 210) {
                                factor = 9;
                            } else if (maxOf(width / 10, height / 10) < 210) {
                                factor = 10;
                            } else {
                                factor = 1;
                            }
                        }
                    } else {
                        factor = 1;
                    }
                    thumbSampleSize = factor;

                    // Hands off to taskHandler, whose -1000 branch builds the manager and starts
                    // frame extraction.
                    Message msgTask = new Message();
                    msgTask.what = -1000;
                    taskHandler.sendMessage(msgTask);
                    break;
                }
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * 编辑播放监听
     */
    public j1.a_2 playerListener = new j1.a_2()
    {
        @Override
        public void g(boolean isPlaying)
        {
            // The player view is made visible once playback starts; onResume hides it again when
            // the player is not playing.
            if (isPlaying)//正在播放
            {
                Log.v("EditorActivity", "isPlaying");
                playerView.setVisibility(View.VISIBLE);
            } else
            {
                Log.v("EditorActivity", "not isPlaying");
                player.a(1.0F);
            }
        }
    };

    /**
     * Computes the re-encode size for a target short side, keeping the aspect ratio. Needs the
     * probed source size; with a zero width, height or target it only shows an error toast.
     */
    public static void updateOutputSize(EditorActivity activity, int targetSize)
    {
        if (CalviTec.mVideoWidth != 0 && CalviTec.mVideoHeight != 0 && targetSize != 0) {
            Log.d("EditorActivity", AppUtils.logBuild("updateOutVidSize , w ").append(CalviTec.mVideoWidth)
                    .append(", h ").append(CalviTec.mVideoHeight).toString());
            int width = CalviTec.mVideoWidth;
            int height = CalviTec.mVideoHeight;
            // The long side is scaled and rounded down to an even number. For 1920x1080 at 720:
            // 1920*720/1080 = 1280, so landscape gives 1280x720 and a 1080x1920 portrait source
            // gives 720x1280; at 480 the result is 853, rounded to 852.
            int shortSide = width > height ? height : width;
            int longSide = activity.maxOf(CalviTec.mVideoWidth, CalviTec.mVideoHeight) * targetSize / shortSide / 2 * 2;
            String rotation = CalviTec.mRotation;
            // A rotation text containing 90, which also matches 270, is laid out long side first
            // like a landscape source.
            if (rotation != null && rotation.length() != 0 && rotation.contains("90")) {
                CalviTec.mOutWidth = longSide;
                CalviTec.mOutHeight = targetSize;
            } else if (CalviTec.mVideoWidth > CalviTec.mVideoHeight) {
                CalviTec.mOutWidth = longSide;
                CalviTec.mOutHeight = targetSize;
            } else {
                CalviTec.mOutWidth = targetSize;
                CalviTec.mOutHeight = longSide;
            }
        } else {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(cn.calvitec.pro.huawei.R.string.shortcut_activity_error_source_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 转码文件已存在，则提示：是否替换源文件?
     */
    public static void checkOutputExists(EditorActivity activity)
    {
        // An existing output triggers a replace dialog. Otherwise taskState becomes 102, and the
        // transcode starts here only on the legacy storage path. The extension follows the chosen
        // mode: fast copy keeps the source's.
        activity.outfilePath = activity.buildOutputPath(activity.outfileName, activity.selectedOutFormat);
        // The path rebuilt above is the one checked, because fastCopyMode may have changed the
        // extension since probe message 14 first set it.
        File outfile = new File(activity.outfilePath);
        if (outfile.exists())
        {
            CustomDialog mCustomDialog = new CustomDialog(activity);
            mCustomDialog.show();
            TextView mDialogTitle, mDialogMessage;
            mDialogTitle = (TextView) mCustomDialog.findViewById(cn.calvitec.pro.huawei.R.id.custom_dialog_title_text_view_id);
            mDialogMessage = (TextView) mCustomDialog.findViewById(cn.calvitec.pro.huawei.R.id.custom_dialog_message_text_view_id);
            Button mDialogButtonCancel = (Button) mCustomDialog.findViewById(cn.calvitec.pro.huawei.R.id.custom_dialog_cancel_button_id);
            Button mDialogButtonConfirm = (Button) mCustomDialog.findViewById(cn.calvitec.pro.huawei.R.id.custom_dialog_confirm_button_id);
            mDialogTitle.setText(activity.getString(cn.calvitec.pro.huawei.R.string.activity_dialog_alert_title));
            mDialogMessage.setText(activity.getString(cn.calvitec.pro.huawei.R.string.transcode_activity_dialog_file_exist));
            mDialogButtonCancel.setText(activity.getString(cn.calvitec.pro.huawei.R.string.transcode_activity_dialog_cancel));
            mDialogButtonConfirm.setText(activity.getString(cn.calvitec.pro.huawei.R.string.transcode_activity_dialog_confirm));
            // Both buttons get listeners holding this activity and the dialog.
            mDialogButtonCancel.setOnClickListener(new EditorRenameListener(activity, mCustomDialog));
            mDialogButtonConfirm.setOnClickListener(new EditorConfirmListener(activity, mCustomDialog));
        }
        else
        {
            activity.transcodingText.setText(cn.calvitec.pro.huawei.R.string.transcode_activity_transcoding_text);
            activity.taskState = 102;
            // On the scoped path the state still becomes 102, but the export is not started from
            // here.
            if (Build.VERSION.SDK_INT <= 29 || !activity.supportAndroidR) {
                activity.startTranscode();
            }
        }
    }

    /**
     * Smallest divisor from 2 to 10 that brings the long side under 490. For 1920x1080: /3 gives
     * 640, /4 gives 480, so 4; for 640x360: /2 gives 320, so 2. Sources under 490, or still 490 or
     * more after /10, get 1.
     */
    public static int calcSampleFactor(EditorActivity activity)
    {
        int videoWidth = CalviTec.mVideoWidth;
        int videoHeight = CalviTec.mVideoHeight;
        int sampleFactor = 1;

        if (activity.maxOf(videoWidth, videoHeight) >= 490) {
            if (activity.maxOf(videoWidth / 2, videoHeight / 2) < 490)
                sampleFactor = 2;
            else if (activity.maxOf(videoWidth / 3, videoHeight / 3) < 490)
                sampleFactor = 3;
            else if (activity.maxOf(videoWidth / 4, videoHeight / 4) < 490)
                sampleFactor = 4;
            else if (activity.maxOf(videoWidth / 5, videoHeight / 5) < 490)
                sampleFactor = 5;
            else if (activity.maxOf(videoWidth / 6, videoHeight / 6) < 490)
                sampleFactor = 6;
            else if (activity.maxOf(videoWidth / 7, videoHeight / 7) < 490)
                sampleFactor = 7;
            else if (activity.maxOf(videoWidth / 8, videoHeight / 8) < 490)
                sampleFactor = 8;
            else if (activity.maxOf(videoWidth / 9, videoHeight / 9) < 490)
                sampleFactor = 9;
            else if (activity.maxOf(videoWidth / 10, videoHeight / 10) < 490)
                sampleFactor = 10;
        }

        return sampleFactor;
    }

    /**
     * Removes the frame cache, the segment thumbnail cache and the work directory. It runs on
     * create, on destroy and for each new video, so cache files named only by index never match a
     * different video.
     */
    public final void clearCacheDirs()
    {
        //清空缓存
        FileUtils.deleteRecursively(new File(FileUtils.getFrameCacheDir()));
        FileUtils.deleteRecursively(new File(FileUtils.getSegmentCacheDir()));
        FileUtils.deleteRecursively(new File(FileUtils.getWorkDir()));
    }

    public void backImageViewonClick(View v)
    {
        Log.v("EditorActivity", "backImageViewonClick onClick");
        finish();
    }

    // 打开待编辑的视频文件
    public void chooseVidBtnonClick(View v)
    {
        // Picking is refused without permission. During a join the interrupt dialog is offered
        // instead, and in any other busy state a toast refuses; the chosen file returns in
        // onActivityResult under request code 31415.
        Log.v("EditorActivity", "chooseVidBtnonClick onClick");

        if (!permissionGranted) {
            Toast.makeText(getApplicationContext(), getString(cn.calvitec.pro.huawei.R.string.main_activity_permission_deny_toast), Toast.LENGTH_LONG).show();
            return;
        }

        int readyState = taskState;
        if (readyState == 103)//合并视频
        {
            showInterruptDialog();
            return;
        } else if (readyState != 100) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");    //选择视频
        startActivityForResult(intent, 31415);
    }

    // 在当前位置添加切割点
    public void cutImageViewonClick(View v)
    {
        // Splits the segment under the seek position in two at that time, updates the markers,
        // list and cache names, then re-extracts thumbnails for the left half.
        Log.v("EditorActivity", "cutImageViewonClick onClick");

        if (!checkReadyState()) {
            return;
        }

        // Percent to milliseconds, e.g. seekProgress 40 of a 60000 ms video gives 24000; indexOf
        // returns the segment containing it.
        int pos = seekProgress * mFFDurationInMs / 100;        //当前的位置
        int segmentIndex = manager.indexOf(pos);

        //添加一个剪切点
        int result;
        // A duplicate point, the start of the video or its end is refused with the matching toast;
        // otherwise the point is inserted and the list re-sorted.
        if (manager.points.contains(pos)) {
            Log.v("CutPointManager", "addCutPoint : exist same cut point");
            result = -1;
        } else if (pos == manager.startMs) {
            Log.v("CutPointManager", "addCutPoint : can not create start cut point");
            result = -3;
        } else if (pos == manager.endMs) {
            Log.v("CutPointManager", "addCutPoint : can not create end cut point");
            result = -4;
        } else {
            manager.points.add(Integer.valueOf(pos));
            Collections.sort(manager.points);
            result = 0;
        }
        if (-1 == result) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_cut_point_exist_toast_text, Toast.LENGTH_SHORT);
            return;
        } else if (-2 == result) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_cut_point_near_toast_text, Toast.LENGTH_SHORT);
            return;
        } else if (-3 == result) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_cut_point_start_toast_text, Toast.LENGTH_SHORT);
            return;
        } else if (-4 == result) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_cut_point_end_toast_text, Toast.LENGTH_SHORT);
            return;
        }

        // The marker view keeps percents while the manager keeps milliseconds; each percent maps
        // to one millisecond value, and both lists are re-sorted after insertion.
        mCutPointView.points.add(Integer.valueOf(seekProgress));
        Collections.sort(mCutPointView.points);
        mCutPointView.invalidate();

        // State 101 makes checkReadyState refuse other actions while the split is processed.
        taskState = 101;
        transcodingText.setText(cn.calvitec.pro.huawei.R.string.main_activity_video_cutting_text);
        Map<String, Integer> ListItem_old = listItems.get(segmentIndex);

        //得到原始值
        int s1 = ListItem_old.get("list_start_time");
        int s2 = ListItem_old.get("list_end_time");
        int p1 = ListItem_old.get("list_cut_start_time");
        int p2 = ListItem_old.get("list_cut_end_time");

        //设置切割后的新参数
        if (pos > s1 && pos <= p1) {
            ListItem_old.put("list_start_time", s1);
            ListItem_old.put("list_end_time", pos);
            ListItem_old.put("list_cut_start_time", s1);
            ListItem_old.put("list_cut_end_time", pos);
        } else if (pos > p1 && pos <= p2) {
            ListItem_old.put("list_start_time", s1);
            ListItem_old.put("list_end_time", pos);
            ListItem_old.put("list_cut_start_time", p1);
            ListItem_old.put("list_cut_end_time", pos);
        } else if (pos > p2 && pos <= s2) {
            ListItem_old.put("list_start_time", s1);
            ListItem_old.put("list_end_time", pos);
            ListItem_old.put("list_cut_start_time", p1);
            ListItem_old.put("list_cut_end_time", p2);
        } else {
            ListItem_old.put("list_start_time", s1);
            ListItem_old.put("list_end_time", pos);
            ListItem_old.put("list_cut_start_time", s1);
            ListItem_old.put("list_cut_end_time", pos);
        }

        //更新原数据
        int start = ListItem_old.get("list_start_time");
        int end = ListItem_old.get("list_end_time");
        int cutStart = ListItem_old.get("list_cut_start_time");
        int cutEnd = ListItem_old.get("list_cut_end_time");

        // Percents are recomputed for the new bounds: in that example low = 5000*100/24000 = 20
        // and high = 100, with integer division rounding down.
        int duration = end - start;
        ListItem_old.put("list_progress_low", ((cutStart - start) * 100) / duration);
        ListItem_old.put("list_progress_high", ((cutEnd - start) * 100) / duration);

        // Both halves are recorded in ranges with count set to the split segment's index.
        FrameRange range_old = new FrameRange();
        range_old.startMs = ListItem_old.get("list_start_time");
        range_old.endMs = ListItem_old.get("list_end_time");
        range_old.count = segmentIndex;
        ranges.add(range_old);

        //增加新参数
        HashMap<String, Integer> ListItem_new = new HashMap<>();

        // The right half starts at pos and ends at the old end; in the example it covers 24000 to
        // 60000 keeping 24000 to 50000, so low 0 and high 26000*100/36000 = 72.
        if (pos > s1 && pos <= p1) {
            ListItem_new.put("list_start_time", pos);
            ListItem_new.put("list_end_time", s2);
            ListItem_new.put("list_cut_start_time", p1);
            ListItem_new.put("list_cut_end_time", p2);
        } else if (pos > p1 && pos <= p2) {
            ListItem_new.put("list_start_time", pos);
            ListItem_new.put("list_end_time", s2);
            ListItem_new.put("list_cut_start_time", pos);
            ListItem_new.put("list_cut_end_time", p2);
        } else if (pos > p2 && pos <= s2) {
            ListItem_new.put("list_start_time", pos);
            ListItem_new.put("list_end_time", s2);
            ListItem_new.put("list_cut_start_time", pos);
            ListItem_new.put("list_cut_end_time", s2);
        } else {
            ListItem_new.put("list_start_time", pos);
            ListItem_new.put("list_end_time", s2);
            ListItem_new.put("list_cut_start_time", pos);
            ListItem_new.put("list_cut_end_time", s2);
        }

        //更新新数据
        start = ListItem_new.get("list_start_time");
        end = ListItem_new.get("list_end_time");
        cutStart = ListItem_new.get("list_cut_start_time");
        cutEnd = ListItem_new.get("list_cut_end_time");

        duration = end - start;
        ListItem_new.put("list_progress_low", ((cutStart - start) * 100) / duration);
        ListItem_new.put("list_progress_high", ((cutEnd - start) * 100) / duration);

        // Inserting right after the split row shifts every later segment's index by one.
        listItems.add(segmentIndex + 1, ListItem_new);

        FrameRange range_new = new FrameRange();
        range_new.startMs = ListItem_new.get("list_start_time");
        range_new.endMs = ListItem_new.get("list_end_time");
        range_new.count = segmentIndex;
        ranges.add(range_new);

        showProgressBar();

        //更改缓存帧文件名, 后面分段的序号加一
        String saveDir = FileUtils.getSegmentCacheDir();
        File[] files = new File(saveDir).listFiles();
        for (int j = 0; j < files.length; j++) {
            String srcPath = files[j].toString();
            String srcName = FileUtils.getBaseName(srcPath);
            String name1 = srcName.substring(0, srcName.indexOf("-"));
            String name2 = srcName.substring(srcName.indexOf("-"));
            int num = Integer.valueOf(name1);
            if (num > segmentIndex) {
                num++;
                String dstPath = num + name2 + ".temp";
                FileUtils.copyFile(srcPath, saveDir + "/" + dstPath);
            }
        }

        FileUtils.renameSuffix(FileUtils.getSegmentCacheDir(), "temp", "cache");

        cutIndex = 0;
        // Extracts 9 frames over the left half only, s1 to pos, at the thumbnail factor; the
        // callback gets the split index, the split point and the old end.
        frameExtractor.extractFrames(s1, pos, 9, thumbSampleSize, new FrameCutCallback(this, segmentIndex, pos, s2));
    }

    // 显示文件信息
    public void detailImageViewonClick(View v)
    {
        // Shows the output's details in a dialog once an output file exists; the fields are filled
        // 100 ms later by the -100 message to progressHandler.
        Log.v("EditorActivity", "detailImageViewonClick onClick");

        if (!checkReadyState()) {
            return;
        }

        if (outfilePath == null)
        {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT);
            return;
        }
        File file = new File(outfilePath);
        if (!file.exists())
        {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT);
            return;
        }
        AlertDialog dlg = new AlertDialog.Builder(EditorActivity.this, cn.calvitec.pro.huawei.R.style.MyAlertDialog).show();
        videoName_tv = (TextView) AppUtils.findViewInDialog(dlg, cn.calvitec.pro.huawei.R.layout.transcode_activity_video_info, true, cn.calvitec.pro.huawei.R.id.video_info_popup_file_name_text_view_id);
        videoSize_tv = (TextView) dlg.getWindow().findViewById(cn.calvitec.pro.huawei.R.id.video_info_popup_file_size_text_view_id);
        videoResolution_tv = (TextView) dlg.getWindow().findViewById(cn.calvitec.pro.huawei.R.id.video_info_popup_reduce_rate_text_view_id);
        // The reduce-rate and frame-rate views are passed to hideAndFindView with View.GONE, and
        // the fields then hold the views it returns for the resolution and duration ids.
        videoResolution_tv = (TextView) AppUtils.hideAndFindView(videoResolution_tv, View.GONE, dlg, cn.calvitec.pro.huawei.R.id.video_info_popup_resolution_text_view_id);
        videoDuration_tv = (TextView) dlg.getWindow().findViewById(cn.calvitec.pro.huawei.R.id.video_info_popup_framerate_text_view_id);
        videoDuration_tv = (TextView) AppUtils.hideAndFindView(videoDuration_tv, View.GONE, dlg, cn.calvitec.pro.huawei.R.id.video_info_popup_duration_text_view_id);
        videoBps_tv = (TextView) dlg.getWindow().findViewById(cn.calvitec.pro.huawei.R.id.video_info_popup_bps_text_view_id);
        videoDate_tv = (TextView) dlg.getWindow().findViewById(cn.calvitec.pro.huawei.R.id.video_info_popup_file_date_text_view_id);
        infilePath_tv = (TextView) dlg.getWindow().findViewById(cn.calvitec.pro.huawei.R.id.video_info_popup_file_path_text_view_id);

        progressHandler.sendEmptyMessageDelayed(-100, 100L);
    }

    public void doTranscodeBtnonClick(View v)
    {
        // Checks that the edit differs from the source, then offers output sizes in a popup
        // anchored to the export button; the chosen option's listener continues the export.
        Log.v("EditorActivity", "doTranscodeBtnonClick onClick");

        if (!permissionGranted) {
            Toast.makeText(getApplicationContext(), getString(cn.calvitec.pro.huawei.R.string.main_activity_permission_deny_toast), Toast.LENGTH_LONG).show();
            return;
        }

        if (!checkReadyState()) {
            return;
        }

        // A single pair covering 0 to the full duration means nothing was cut, e.g. one segment
        // kept from 0 to 60000 of a 60000 ms video.
        List<IntPair> pairs = buildMergeList();
        if (pairs.size() == 1) {
            int cutStart = pairs.get(0).first;
            int cutEnd = pairs.get(0).second;
            if ((cutStart == 0) && (cutEnd == mFFDurationInMs)) {
                AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_same_as_original_toast_text, Toast.LENGTH_LONG);
                return;
            }
        } else if (listItems.size() == 1) {
            // Reached only when the ranges list is not exactly one pair; a single row whose kept
            // part equals its bounds is likewise refused.
            int s1 = listItems.get(0).get("list_cut_start_time");
            int s2 = listItems.get(0).get("list_cut_end_time");
            int p1 = listItems.get(0).get("list_start_time");
            int p2 = listItems.get(0).get("list_end_time");
            if ((s1 == p1) && (s2 == p2)) {
                AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_same_as_original_toast_text, Toast.LENGTH_LONG);
                return;
            }
        }

        View popupWindow_view = LayoutInflater.from(this).inflate(cn.calvitec.pro.huawei.R.layout.edit_resolution_popup_window_layout, null);
        PopupWindow mPopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setContentView(popupWindow_view);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        int mWidth = CalviTec.mVideoWidth;
        int mHeight = CalviTec.mVideoHeight;
        // Only sizes below the source's short side are offered. For 1280x720, ow is 720, so 240,
        // 360, 480 and 576 become visible, while 720 and above stay hidden.
        int ow = (mWidth > mHeight) ? mHeight : mWidth;

        TextView resolution_240p = (TextView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_240p_text_view_id);
        ImageView blank_image240 = (ImageView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_blank_image240_view_id);
        if (ow > 240) {
            resolution_240p.setVisibility(View.VISIBLE);
            blank_image240.setVisibility(View.VISIBLE);
        }

        TextView resolution_360p = (TextView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_360p_text_view_id);
        ImageView blank_image360 = (ImageView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_blank_image360_view_id);
        if (ow > 360) {
            resolution_360p.setVisibility(View.VISIBLE);
            blank_image360.setVisibility(View.VISIBLE);
        }

        TextView resolution_480p = (TextView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_480p_text_view_id);
        ImageView blank_image480 = (ImageView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_blank_image480_view_id);
        if (ow > 480) {
            resolution_480p.setVisibility(View.VISIBLE);
            blank_image480.setVisibility(View.VISIBLE);
        }

        TextView resolution_576p = (TextView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_576p_text_view_id);
        ImageView blank_image576 = (ImageView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_blank_image576_view_id);
        if (ow > 576) {
            resolution_576p.setVisibility(View.VISIBLE);
            blank_image576.setVisibility(View.VISIBLE);
        }

        TextView resolution_720p = (TextView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_720p_text_view_id);
        ImageView blank_image720 = (ImageView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_blank_image720_view_id);
        if (ow > 720) {
            resolution_720p.setVisibility(View.VISIBLE);
            blank_image720.setVisibility(View.VISIBLE);
        }

        TextView resolution_960p = (TextView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_960p_text_view_id);
        ImageView blank_image960 = (ImageView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_blank_image960_view_id);
        if (ow > 960) {
            resolution_960p.setVisibility(View.VISIBLE);
            blank_image960.setVisibility(View.VISIBLE);
        }

        TextView resolution_1080p = (TextView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_1080p_text_view_id);
        ImageView blank_image1080 = (ImageView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_blank_image1080_view_id);
        if (ow > 1080) {
            resolution_1080p.setVisibility(View.VISIBLE);
            blank_image1080.setVisibility(View.VISIBLE);
        }

        TextView resolution_original = (TextView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_original_text_view_id);

        TextView resolution_fast_copy = (TextView) popupWindow_view.findViewById(cn.calvitec.pro.huawei.R.id.resolution_popup_window_original_fast_copy_text_view_id);
        // Reset each time the popup opens, so only the option chosen in this popup can switch fast
        // copy on.
        fastCopyMode = false;

        resolution_original.setText(getString(cn.calvitec.pro.huawei.R.string.main_activity_original_res_text) + "(" + CalviTec.mVideoResolution + ")");

        resolution_240p.setOnClickListener(new EditorSize240Listener(this, mPopupWindow));
        resolution_360p.setOnClickListener(new EditorSize360Listener(this, mPopupWindow));
        resolution_480p.setOnClickListener(new EditorSize480Listener(this, mPopupWindow));
        resolution_576p.setOnClickListener(new SetResolution576Listener(this, mPopupWindow));
        resolution_720p.setOnClickListener(new SetResolution720Listener(this, mPopupWindow));
        resolution_960p.setOnClickListener(new SetResolution960Listener(this, mPopupWindow));
        resolution_1080p.setOnClickListener(new SetResolution1080Listener(this, mPopupWindow));
        resolution_original.setOnClickListener(new SetResolutionOriginalListener(this, mPopupWindow));
        resolution_fast_copy.setOnClickListener(new SetResolutionFastCopyListener(this, mPopupWindow));

        // Placed at the bottom right, 55 dp above the screen edge.
        mPopupWindow.showAtLocation(doTranscodeButton, Gravity.BOTTOM | Gravity.RIGHT, 2, FileUtils.dpToPx(55.0F) + 0);
    }

    public final ProgressBar showProgressBar()
    {
        // The bar is looked up once and cached in the field.
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_progressbar_id);
        }
        progressBar.setVisibility(View.VISIBLE);

        return progressBar;
    }

    public final void updateCutDuration()
    {
        // Sums the kept lengths of all rows and adds 500 ms, clamped to 0 and the video duration.
        // Kept parts of 10000 and 10000 ms show 20500 ms; the total never exceeds mFFDurationInMs.
        if (cutDurationView != null) {
            int totalCutDuration = 0;
            for (int i = 0; i < listItems.size(); i++) {
                int mCutStartTime = listItems.get(i).get("list_cut_start_time");
                int mCutEndTime = listItems.get(i).get("list_cut_end_time");
                totalCutDuration += (mCutEndTime - mCutStartTime);
            }
            totalCutDuration += 500;
            if (totalCutDuration < 0) {
                totalCutDuration = 0;
            } else if (totalCutDuration > mFFDurationInMs) {
                totalCutDuration = mFFDurationInMs;
            }
            cutDurationView.updateText(getString(cn.calvitec.pro.huawei.R.string.main_activity_cut_duration_text) + FileUtils.formatDuration(totalCutDuration));
            if (cutDurationView.getVisibility() != View.VISIBLE) cutDurationView.setVisibility(View.VISIBLE);
        }
    }

    // 显示帮助文档
    public void helpTextViewonClick(View v)
    {
        Log.v("EditorActivity", "helpTextViewonClick onClick");
        Intent intent = new Intent(EditorActivity.this, EditorHelpActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("EditorActivity", "requestCode is " + requestCode + ",resultCode is " + resultCode);
        // Any returned data under request 31415 is loaded, whatever the resultCode.
        if (requestCode == 31415 && data != null) {
            loadVideo(data.getData());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        Log.v("EditorActivity", "onBackPressed");
        // Back during a join asks before interrupting it; in every other state the screen closes
        // normally.
        if (taskState == 103) {
            showInterruptDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CalviTec.mBackgroundTime = 0L;
        // The finish receiver and the service binding are set up first; the binder arrives later
        // in TranscodeServiceConnection, and probing and cutting do nothing until it does.
        registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));

        serviceConnection = new TranscodeServiceConnection();
        Intent serviceIntent = new Intent(this, Transcode.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // A custom title feature must be requested before setContentView, as the platform
        // requires.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(cn.calvitec.pro.huawei.R.layout.activity_editor);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, cn.calvitec.pro.huawei.R.layout.editor_activity_title_bar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSharedPreferences("CalviTecPreference", 0);

        LinearLayout root = (LinearLayout) findViewById(cn.calvitec.pro.huawei.R.id.traceroute_rootview);
        root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getId() == cn.calvitec.pro.huawei.R.id.traceroute_rootview)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        calviTec = CalviTec.instance;
        CalviTec.mPath = null;

        extractProgressBar = (ProgressBar) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_extract_progressbar_id);
        cutDurationView = new CutDurationView(this);

        previewImageView = (ImageView) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_video_image_view_id);
        ViewGroup.LayoutParams layoutParams = previewImageView.getLayoutParams();
        // The preview is as wide as the screen with a 16:9 height, e.g. 1080 px gives 607 px; the
        // player view reuses the same params.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = layoutParams.width * 9 / 16;
        previewImageView.setLayoutParams(layoutParams);

        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.v("EditorActivity", "mMoreImageView onClick");
                // A tap opens the picker only while the placeholder drawable is shown, detected by
                // comparing constant states.
                if (previewImageView.getDrawable().getConstantState().equals(getResources().getDrawable(cn.calvitec.pro.huawei.R.drawable.shipin).getConstantState())) {
                    chooseVidBtnonClick(v);
                }
            }
        });

        playerView = (PlayerView) findViewById(cn.calvitec.pro.huawei.R.id.play_view);
        playerView.setLayoutParams(layoutParams);
        playerView.setVisibility(View.INVISIBLE);
        player = new t1.b_2(this).a();

        //视频播放进度条
        seekBar = (SeekBar) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_video_time_seekbar_id);
        playImageView = (ImageView) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_tools_play_image_view_id);

        // 进度条上的切割点标记view
        mCutPointView = (CutPointView) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_draw_point_view_id);
        mCutPointView.setMinimumHeight(seekBar.getHeight());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // Only user drags are handled; programmatic changes such as the reset in loadVideo
                // are ignored.
                if (fromUser) {
                    seekProgress = progress;//缓存seek进度值
                    int ms;
                    if (progressText != null && mFFDurationInMs >= 0) {
                        ms = mFFDurationInMs * progress / 100;
                        progressText.setText(FileUtils.formatTimeMs(ms));
                    } else {
                        ms = 0;
                    }

                    int segment = manager != null ? manager.indexOf(ms) : -1;
                    // Segment indexes run from 0 to the number of cut points, one segment more
                    // than points; a valid new index highlights that row and scrolls it to the
                    // top.
                    if (segment >= 0 && segment < manager.points.size() + 1) {
                        if (selectedSegment != segment && segmentListView != null) {
                            if (segmentAdapter != null) {
                                selectedSegment = segment;
                                segmentAdapter.mSelectedIndex = segment;
                                segmentAdapter.notifyDataSetChanged();
                                if (segmentListView != null) segmentListView.smoothScrollToPositionFromTop(segment, 0);
                            }
                        }
                    }

                    // Shows the frame cached for this exact percent, if one exists.
                    String framePath = FileUtils.getFrameCacheDir() + "/" + progress + ".cache";
                    if (new File(framePath).exists()) {
                        showFrameOnUi(EditorActivity.this, BitmapFactory.decodeFile(framePath));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}

        });

        startTimeText = (TextView) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_start_time_text_view_id);
        stopTimeText = (TextView) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_end_time_text_view_id);
        progressText = (TextView) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_current_time_text_view_id);
        transcodingText = (TextView) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_transcoding_text_view_id);

        moreImageView = (ImageView) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_more_image_view);
        Button prevButton = (Button) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_prev_btn_id);
        doTranscodeButton = (Button) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_do_transcode_btn_id);
        segmentListView = (ListView) findViewById(cn.calvitec.pro.huawei.R.id.main_activity_list_view_id);
        segmentAdapter = new SegmentAdapter(this, listItems, cn.calvitec.pro.huawei.R.layout.activity_list_item);
        segmentListView.setAdapter(segmentAdapter);

        // 显示编辑菜单
        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.v("EditorActivity", "mMoreImageView onClick");
                RightPopupMenu setting = new RightPopupMenu(EditorActivity.this, moreImageView);
                setting.showPopup();
            }
        });

        // The initial state lets checkReadyState pass once a video is loaded and probed.
        taskState = 100;

        //清空缓存
        clearCacheDirs();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unbinds and unregisters before clearing the caches, so no binder or broadcast callback
        // touches this activity afterwards.
        if (serviceConnection != null) unbindService(serviceConnection);
        if (finishReceiver != null) unregisterReceiver(finishReceiver);
        clearCacheDirs();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        String action = intent.getAction();
        String type = intent.getType();
        AppUtils.logMessage("onNewIntent ：action is ", action, ",type is ", type, "EditorActivity");
        // Only share intents with a type are handled; the stream extra must be present, since its
        // path is logged before loading.
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.d("EditorActivity", AppUtils.logBuild("onNewIntent ：uri is ").append(uri.getPath().toString()).toString());
            loadVideo(uri);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
        // During a join the service is moved to the foreground with this activity's class;
        // onResume moves it back.
        if (taskState == 103) {
            if (transcodeBinder != null) {
                transcodeBinder.startServiceForeground(EditorActivity.class);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
        if (transcodeBinder != null) {
            transcodeBinder.stopServiceForeground();
        }
        // A visible but idle player view is hidden again, showing the still preview.
        if (player != null && playerView != null && !player.isPlaying() && playerView.getVisibility() == View.VISIBLE) {
            playerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 播放按钮监听
     */
    public void playImageViewonClick(View view)
    {
        Log.v("EditorActivity", "playImageViewonClick onClick");
        if (!checkReadyState()) {
            return;
        }

        // The popup offers playing the edited output or the source, each through a listener
        // holding the popup holder.
        VideoPopupHolder popupHolder = new VideoPopupHolder(this, playImageView, videoUrlPath, outfilePath);
        View popupView = LayoutInflater.from(popupHolder.context).inflate(cn.calvitec.pro.huawei.R.layout.editor_play_popup_window_layout, null);
        (popupHolder.popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)).setContentView(popupView);
        popupHolder.popup.setTouchable(true);
        popupHolder.popup.setOutsideTouchable(true);
        TextView playEditText = (TextView) AppUtils.findInPopup(popupHolder.popup, popupView, cn.calvitec.pro.huawei.R.id.popup_window_play_edit_text_view_id);
        TextView playNoEditText = (TextView) popupView.findViewById(cn.calvitec.pro.huawei.R.id.popup_window_play_noedit_text_view_id);
        playEditText.setOnClickListener(new PlayFileClickListener(popupHolder));
        playNoEditText.setOnClickListener(new PlayInputFileClickListener(popupHolder));
        popupHolder.popup.showAsDropDown(popupHolder.anchor, -FileUtils.dpToPx(25.0F), -FileUtils.dpToPx(115.0F));
    }

    // 重做动作
    public void redoImageViewonClick(View v)
    {
        Log.v("EditorActivity", "redoImageViewonClick onClick");

        if (!checkReadyState()) {
            return;
        }

        if (stack.size() <= 0) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_no_redo_text, Toast.LENGTH_SHORT);
        } else {
            // Redo moves one step forward but never past the stack size. With 3 snapshots and
            // index 1, redo shows snapshot 2; a further redo makes index 3, which only toasts.
            index = Math.min(index + 1, stack.size());
            if (index < 0) {
                AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_no_redo_text, Toast.LENGTH_SHORT);
            } else if (index >= stack.size()) {
                AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_no_redo_text, Toast.LENGTH_SHORT);
            } else {
                showActionLog(index);
            }
        }

        updateCutDuration();
    }

    public void shareImageViewonClick(View v)
    {
        Log.v("EditorActivity", "shareImageViewonClick onClick");
        if (!checkReadyState()) {
            return;
        }
        // Sharing needs an existing output; it is sent as a file uri with a generic video type.
        String outFile = outfilePath;
        if (outFile == null) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT);
        } else if (!FileUtils.fileExists(outFile)) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.transcode_activity_edit_first_toast_text, Toast.LENGTH_LONG);
        } else {
            // 分享的意图
            Intent intent = AppUtils.newIntent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(outFile)));
            // 分享的类型
            intent.setType("video/*");
            // 开启分享的页面
            startActivity(Intent.createChooser(
                    intent,
                    getResources().getText(cn.calvitec.pro.huawei.R.string.transcode_activity_result_share_btn_text)));
        }
    }

    // 撤销动作
    public void undoImageViewonClick(View v)
    {
        Log.v("EditorActivity", "undoImageViewonClick onClick");

        if (!checkReadyState()) {
            return;
        }

        if (stack.size() <= 0) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_no_undo_text, Toast.LENGTH_SHORT);
        } else {
            // Undo moves one step back but never below -1. At index 0 an undo makes index -1,
            // which only toasts; at index 2 it restores snapshot 1.
            index = Math.max(index - 1, -1);
            if (index < 0) {
                AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_no_undo_text, Toast.LENGTH_SHORT);
            } else if (index >= stack.size()) {
                AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_no_undo_text, Toast.LENGTH_SHORT);
            } else {
                showActionLog(index);
            }
        }

        updateCutDuration();
    }

    public void voutImageViewonClick(View v)
    {
        Log.v("EditorActivity", "voutImageViewonClick onClick");
        // Opens the output manager screen, telling it the request came from here.
        Intent intent = new Intent(EditorActivity.this, ManageVoutActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("from", "EditorActivity");
        startActivity(intent);
    }

    /**
     * 获取视频编辑列表, 首尾相连的片段合并为一段
     * @return merge list params
     */
    public final List<IntPair> buildMergeList()
    {
        // Rows whose kept part starts exactly where the previous row's ended are joined into one
        // pair. Rows kept 5000 to 24000 and 24000 to 50000 give one pair 5000 to 50000; rows with
        // start not below end are skipped.
        List<IntPair> mergeList = new ArrayList<>();
        int preEndPositionMs = -1;

        for (int i = 0; i < listItems.size(); i++) {
            IntPair mIntPair = new IntPair();

            int cutStartPositionMs = listItems.get(i).get("list_cut_start_time");

            boolean isMerge = false;
            if (cutStartPositionMs >= 0 && preEndPositionMs >= 0 && cutStartPositionMs == preEndPositionMs) {
                isMerge = true;
            }

            preEndPositionMs = listItems.get(i).get("list_cut_end_time");
            if (isMerge && mergeList.size() > 0) { //末尾时间点相连
                IntPair last = mergeList.get(mergeList.size() - 1);
                last.second = preEndPositionMs;
                mergeList.set(mergeList.size() - 1, last);
            } else if (cutStartPositionMs >= 0 && cutStartPositionMs < preEndPositionMs) {
                mIntPair.first = cutStartPositionMs;
                mIntPair.second = preEndPositionMs;
                mergeList.add(mIntPair);
            } else {
                Log.v("EditorActivity", "mergeVideoFragments exception , skip, cutStartPositionMs " + cutStartPositionMs + " endPositionMs " + preEndPositionMs);
            }
        }
        return mergeList;
    }

    /**
     * The kept range of every segment, in list order; deleted segments give empty ranges.
     */
    public final List<FrameRange> getFragmentRanges()
    {
        // One range per row, so index i matches listItems row i.
        List<FrameRange> fragmentRanges = new ArrayList<>();
        for (Map<String, Integer> item : listItems) {
            FrameRange range = new FrameRange();
            range.startMs = item.get("list_cut_start_time");
            range.endMs = item.get("list_cut_end_time");
            fragmentRanges.add(range);
        }
        return fragmentRanges;
    }

    /**
     * 切割视频并按所选分辨率重新编码
     *
     * @param inFile String
     * @param startPositionMs 单位毫秒ms
     * @param endPositionMs 单位毫秒ms
     * @param outFile String
     */
    public static void cutVideoScaled(EditorActivity activity, String inFile, int startPositionMs, int endPositionMs, String outFile)
    {
        String videoFilter;
        // Builds a re-encode cut of one range into outFile. -ss before -i with -accurate_seek
        // seeks the input, and -copyts keeps source timestamps, which is why -to takes the
        // absolute end position.
        Log.v("EditorActivity", "doCutVideo startTimeMs " + startPositionMs + ", endTimeMs " + endPositionMs);
        activity.ffmpegArgCount = 0;
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "ffmpeg";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-y";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-ss";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = FileUtils.toFfmpegTime(startPositionMs);
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-accurate_seek";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-i";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = inFile;
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-to"; //绝对时间, 而不是相对时间
        activity.ffmpegArgs[activity.ffmpegArgCount++] = FileUtils.toFfmpegTime(endPositionMs);
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-vf";

        String rotation = CalviTec.mRotation;
        // With a 90 or 270 rotation the scale filter gets height first, then width, e.g.
        // scale=720:1280 for a 1280x720 output size.
        if (rotation != null && rotation.length() > 0 && (rotation.contains("90") || rotation.contains("270")))
        {
            videoFilter = AppUtils.logBuild("scale=").append(CalviTec.mOutHeight).append(":")
                    .append(CalviTec.mOutWidth).toString();
        }
        else videoFilter = AppUtils.logBuild("scale=").append(CalviTec.mOutWidth).append(":")
                .append(CalviTec.mOutHeight).toString();

        activity.ffmpegArgs[activity.ffmpegArgCount++] = videoFilter;
        // Video is encoded with libx264 at the medium preset and CRF 23, audio as AAC.
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-c:v";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "libx264";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-preset";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "medium";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-crf";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "23";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-c:a";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "aac";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-avoid_negative_ts";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "1";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-copyts";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = outFile;

        AppUtils.logJoined(AppUtils.logBuild("doSlowCutVideo : command line : "), Arrays.toString(activity.ffmpegArgs), "EditorActivity");
        // The progress callback is set before starting, so onIndex receives this cut's progress;
        // without a binder nothing runs.
        if (activity.transcodeBinder != null)
        {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.ffmpegArgs, activity.ffmpegArgCount);
        }
    }

    public final void showInterruptDialog()
    {
        // Confirming asks the service to stop the running ffmpeg and marks the export cancelled;
        // cancelling only closes the dialog.
        final CustomDialog mCustomDialog = new CustomDialog(this);
        mCustomDialog.show();
        TextView mDialogTitle, mDialogMessage;
        mDialogTitle = (TextView) mCustomDialog.findViewById(cn.calvitec.pro.huawei.R.id.custom_dialog_title_text_view_id);
        mDialogMessage = (TextView) mCustomDialog.findViewById(cn.calvitec.pro.huawei.R.id.custom_dialog_message_text_view_id);
        Button mDialogButtonCancel = (Button) mCustomDialog.findViewById(cn.calvitec.pro.huawei.R.id.custom_dialog_cancel_button_id);
        Button mDialogButtonConfirm = (Button) mCustomDialog.findViewById(cn.calvitec.pro.huawei.R.id.custom_dialog_confirm_button_id);
        mDialogTitle.setText(getString(cn.calvitec.pro.huawei.R.string.activity_dialog_alert_title));
        mDialogMessage.setText(getString(cn.calvitec.pro.huawei.R.string.transcode_activity_dialog_interrupt_transcode));
        mDialogButtonCancel.setText(getString(cn.calvitec.pro.huawei.R.string.activity_dialog_cancel));
        mDialogButtonConfirm.setText(getString(cn.calvitec.pro.huawei.R.string.activity_dialog_confirm));

        mDialogButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("EditorActivity", "mDialogButtonCancel onClick");
                mCustomDialog.dismiss();
            }
        });
        mDialogButtonConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v("EditorActivity", "mDialogButtonConfirm onClick");
                if (transcodeBinder != null)
                {
                    transcodeBinder.exitFFmpegTranscode();
                    isTranscodeCancel = true;
                }
                mCustomDialog.dismiss();
            }
        });
    }

    public final void startTranscode()
    {
        // An empty list shows a toast and leaves the state unchanged.
        if (listItems.size() <= 0) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_transcode_note_text, Toast.LENGTH_SHORT);
            return;
        }

        transcodingText.setText(cn.calvitec.pro.huawei.R.string.transcode_activity_transcoding_text);

        // 102 must be set before message 1 runs, because onIndex routes progress by this state.
        taskState = 102;
        Message message = new Message();
        message.what = 1;
        taskHandler.sendMessage(message);

        showProgressBar();//加载动画
    }

    public final boolean checkReadyState()
    {
        // Work is allowed only when idle, a video is loaded and its duration was probed as
        // positive; each failure shows its own toast.
        if (taskState != 100) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT);
            return false;
        } else if (isInfileEmpty) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT);
            return false;
        } else if (mFFDurationInMs <= 0) {
            AppUtils.showToast(this, cn.calvitec.pro.huawei.R.string.main_activity_parse_failure_toast, Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    /**
     * 读取缓存的缩略图帧, 没有缓存时返回视频封面
     */
    public static Bitmap loadFrameBitmap(EditorActivity mainActivity, boolean isSegmentMode, int segmentIndex, int headOrTail)
    {
        // When the flag is true (getView passes it for a one-row list), slots read the whole-video
        // frames, slot n using n*9, e.g. slot 3 reads 27.cache. Otherwise slot n of row i reads
        // i-n.cache from the segment cache. Unreadable files fall back to the poster frame.
        String cacheFile;
        if (isSegmentMode)//只有一个分段
        {
            cacheFile = FileUtils.getFrameCacheDir() + "/" + headOrTail * 9 + ".cache";
            if (AppUtils.fileReadable(cacheFile))
            {
                return BitmapFactory.decodeFile(cacheFile);
            }
        }
        else//切割情况
        {
            cacheFile = FileUtils.getSegmentCacheDir() + "/" + segmentIndex + "-" + headOrTail + ".cache";
            if (AppUtils.fileReadable(cacheFile))
            {
                return BitmapFactory.decodeFile(cacheFile);
            }
        }

        return mainActivity.thumbnailBitmap;
    }

    /**
     * Progress and failure callback from the service; -200 signals failure and is mapped to -200
     * for a cut or -300 for a join.
     */
    @Override
    public void onIndex(int index)
    {
        //从传递的回调接口获取对应的状态
        if (index == -200) {
            Message message = new Message();
            if (taskState == 102) {
                message.what = -200;
            } else if (taskState == 103) {
                message.what = -300;//合并失败
            }
            progressHandler.sendMessage(message);
            return;
        }
        if (taskState == 102) {
            int progress = index;
            // Overall percent across ranges: with 3 ranges, concatIndex 1 and progress 50, (100 +
            // 50) / 3 = 50, capped at 100.
            int mProgress = (concatIndex * 100 + progress) / mergeList.size();
            if (mProgress > 100) mProgress = 100;
            extractProgressBar.setProgress(mProgress);
            // Posts message 2 only on the first report of 100 for a cut; log_flag then holds 100,
            // so repeated 100 reports are ignored.
            if (progress >= 100 && log_flag != 100) {
                Message msg = new Message();
                msg.what = 2;
                taskHandler.sendMessage(msg);
            }
            log_flag = progress;
        } else if (taskState == 103) {//合并时，通过回调接口获取转码进度
            // During the join the raw percent goes to progressHandler, which ends the export at
            // 100.
            progressHandler.sendEmptyMessage(index);
        }
    }

    public static void pushUndo(EditorActivity activity)
    {
        // Pushing after some undos drops the redo branch: with 5 snapshots and index 2, snapshots
        // 3 and 4 are removed first.
        if (activity.stack.size() > 0 && activity.index < activity.stack.size() - 1)
        {
            int tempIndex = 0;
            for (Iterator<ExtractParams> iterator = activity.stack.iterator(); iterator.hasNext();) {
                ExtractParams tempParam = iterator.next();
                if (tempIndex > activity.index) iterator.remove();
                tempIndex++;
            }
        }

        ExtractParams params = new ExtractParams();
        List<Map<String, Integer>> dataListItem = new ArrayList<>();

        // Row maps are copied entry by entry so later edits to listItems don't alter the snapshot;
        // entries with a null key or value are left out.
        for (Map<String, Integer> map : activity.listItems) {
            HashMap<String, Integer> tmpRecord = new HashMap<>();
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null && map.get(key) != null) {
                    tmpRecord.put(key.toString(), map.get(key));
                }
            }
            dataListItem.add(tmpRecord);
        }
        params.metadata = dataListItem;

        ArrayList<Integer> keyframes1 = activity.mCutPointView.getAllPoints();
        ArrayList<Integer> dataListItem2 = new ArrayList<>();
        for (Integer number : keyframes1) {
            dataListItem2.add(number);
        }
        Log.v("UndoRedoAction", "setCutPointView " + dataListItem2);
        params.keyFrames = dataListItem2;

        ArrayList<Integer> list2 = activity.manager.points;
        ArrayList<Integer> dataListItem3 = new ArrayList<>();
        for (Integer number : list2) {
            dataListItem3.add(number);
        }
        Log.v("UndoRedoAction", "setCutPointManager " + dataListItem3);
        params.timestamps = dataListItem3;

        // Only the list of ranges is new; the FrameRange objects are shared with the live ranges
        // list.
        ArrayList<FrameRange> dataListItem4 = new ArrayList<>();
        for (FrameRange frameRange : activity.ranges) {
            dataListItem4.add(frameRange);
        }
        params.ranges = dataListItem4;
        // The oldest snapshot is dropped once 50 are stored, and index then points at the newest.
        if (activity.stack.size() >= 50) activity.stack.remove(0);
        activity.stack.add(params);
        activity.index = activity.stack.size() - 1;
    }

    public final String buildOutputPath(String cutFileName, String selectedOutFormat)
    {
        // Fast copy keeps the source extension, e.g. name_123456.mkv; re-encoding always gives
        // name_123456.mp4.
        return fastCopyMode ? AppUtils.appendParts(cutFileName, ".", selectedOutFormat) : AppUtils.appendSuffix(cutFileName, ".mp4");
    }

    /**
     * 转码完成后隐藏ProgressBar
     */
    public static void hideProgressBar(EditorActivity activity)
    {
        // A failure to hide the bar is swallowed so completion handling continues.
        try {
            if (activity.progressBar != null) {
                activity.progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (IllegalArgumentException ipa) {
        }
    }

    @Override
    public void onNameResult(int index, String result)
    {
        // Reposts the service's field index and text to messageHandler, which was created on the
        // main thread, so UI work runs there.
        Message message = new Message();
        message.what = index;
        Bundle bundle = new Bundle();
        bundle.putString("value", result);
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    public final void loadVideo(Uri uri)
    {
        try {
            // Resolves the picked uri to a path; a null or empty result stops with a toast before
            // any state is touched.
            videoPath = FileUtils.getPathFromUri(this, uri);
            Log.d("EditorActivity", AppUtils.logBuild("getDataString is ").append(uri.getPath().toString()).toString());
            AppUtils.logJoined(new StringBuilder().append("videoUrlPath is "), videoPath, "EditorActivity");

            if (videoPath == null || videoPath.isEmpty() || videoPath.length() == 0)
            {
                Toast.makeText(this, cn.calvitec.pro.huawei.R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_SHORT).show();
                return;
            }

            taskState = 101;
            // The previous extractor is released and all per-video data cleared, so segments,
            // markers, caches and undo history from an old video can't mix with the new one.
            if (frameExtractor != null) frameExtractor.release();
            //清空数据，这里必须清空
            if (listItems != null) listItems.clear();
            if (segmentAdapter != null) segmentAdapter.notifyDataSetChanged();//更新适配器
            if (manager != null) manager.points.clear();
            if (mCutPointView != null) {
                mCutPointView.points.clear();
                mCutPointView.invalidate();
            }
            if (seekBar != null) seekBar.setProgress(0);
            if (cutDurationView != null) cutDurationView.setVisibility(View.GONE);

            clearCacheDirs();
            stack.clear();
            selectedSegment = -1;

            if (videoPath != null && !videoPath.isEmpty() && videoPath.length() > 0)
            {
                CalviTec.mRotation = "";
                // The path is stored both here and in the static state, and the rotation is reset
                // so it is probed afresh.
                videoUrlPath = CalviTec.mPath = videoPath;
                isInfileEmpty = false;

                //可用该类获取一些元数据
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                try
                {
                    FileInputStream inputStream = new FileInputStream(new File(videoPath).getCanonicalPath());
                    try
                    {
                        // The retriever reads through an open descriptor; the stream is closed
                        // right after setDataSource.
                        if (inputStream.getFD() != null) media.setDataSource(inputStream.getFD());
                        else media.setDataSource(videoPath);
                    }
                    finally
                    {
                        inputStream.close();
                    }

                    // 跳过开头的空白帧, 最多查找30秒
                    Bitmap bitmap = null;
                    // Tries seconds 0 to 29, one second apart. If second 0 is blank and second 1
                    // is not, the loop stops with searchTimestampSec 1.
                    int searchTimestampSec = 0;
                    for (int idx = 30; idx > 0; idx--) {
                        bitmap = media.getFrameAtTime(searchTimestampSec * 1000 * 1000);
                        if (bitmap != null && !FileUtils.isBlankBitmap(bitmap)) {
                            break;
                        }
                        searchTimestampSec++;
                    }

                    if (bitmap != null) {
                        Log.v("EditorActivity", "searchTimestampSec is " + searchTimestampSec);
                        // 长边超过720像素时缩小缩略图
                        int maxWidth = maxOf(bitmap.getWidth(), bitmap.getHeight());
                        if (maxWidth > 720)
                        {
                            thumbnailBitmap = FileUtils.scaleBitmap(bitmap, 720.0F / maxWidth);
                        } else
                        {
                            thumbnailBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            bitmap.recycle();
                        }
                        previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // The preview is set on the UI thread through PreviewImageUpdater.
                        runOnUiThread(new PreviewImageUpdater(this, thumbnailBitmap));
                    } else {
                        Toast.makeText(this, cn.calvitec.pro.huawei.R.string.main_activity_parse_failure_toast, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (IllegalArgumentException | IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    media.release();
                }

                //如果为Android10+，则需要通过文件描述符读取
                if (Build.VERSION.SDK_INT > 29 && supportAndroidR)
                {
                    int descriptor;
                    try {
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                        // detachFd hands the raw descriptor over, so the ParcelFileDescriptor no
                        // longer closes it; the number is then passed to ffprobe as a parcelFd
                        // path. A null descriptor object gives 0.
                        descriptor = parcelFileDescriptor != null ? parcelFileDescriptor.detachFd() : 0;
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, cn.calvitec.pro.huawei.R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    ffmpegArgCount = 0;
                    ffmpegArgs[ffmpegArgCount++] = "ffprobe";
                    ffmpegArgs[ffmpegArgCount++] = "-threads";
                    ffmpegArgs[ffmpegArgCount++] = String.valueOf(cpuCount);
                    ffmpegArgs[ffmpegArgCount++] = "-show_format"; // 显示格式/容器信息
                    ffmpegArgs[ffmpegArgCount++] = "-show_streams"; // 显示流信息
                    ffmpegArgs[ffmpegArgCount++] = "-i";
                    ffmpegArgs[ffmpegArgCount++] = AppUtils.buildParcelPath(descriptor, AppUtils.logBuild("file://parcelFd:"));

                    // Probing needs the binder; its callbacks return through onNameResult, ending
                    // with index 100.
                    if (transcodeBinder != null)
                    {
                        transcodeBinder.setMediaInfoCallback(this);
                        transcodeBinder.doFFmpegProbe(ffmpegArgs, ffmpegArgCount);
                    }
                } else {
                    String inFile = videoPath;
                    ffmpegArgCount = 0;
                    ffmpegArgs[ffmpegArgCount++] = "ffprobe";
                    ffmpegArgs[ffmpegArgCount++] = "-threads";
                    ffmpegArgs[ffmpegArgCount++] = String.valueOf(cpuCount);
                    ffmpegArgs[ffmpegArgCount++] = "-show_format"; // 显示格式/容器信息
                    ffmpegArgs[ffmpegArgCount++] = "-show_streams"; // 显示流信息
                    ffmpegArgs[ffmpegArgCount++] = "-i";
                    ffmpegArgs[ffmpegArgCount++] = inFile;

                    if (transcodeBinder != null)
                    {
                        transcodeBinder.setMediaInfoCallback(this);
                        transcodeBinder.doFFmpegProbe(ffmpegArgs, ffmpegArgCount);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged; sneakyThrow lets checked exceptions leave without
            // a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 恢复某一步操作时的数据
     */
    public final void showActionLog(int index)
    {
        // Restores snapshot index into the live lists: rows are copied again so later edits don't
        // reach the snapshot, markers and manager points are re-sorted, and ranges is replaced. An
        // index outside the stack does nothing.
        if (index >= 0 && index < stack.size()) {
            ExtractParams param = stack.get(index);

            //取得该操作时的数据
            List<Map<String, Integer>> toolsListItems = param.metadata;
            List<Map<String, Integer>> dataListItem1 = new ArrayList<>();
            for (Map<String, Integer> map : toolsListItems) {
                HashMap<String, Integer> tmpRecord = new HashMap<>();
                for (Map.Entry<String, Integer> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if (key != null && map.get(key) != null) {
                        tmpRecord.put(key.toString(), map.get(key));
                    }
                }
                dataListItem1.add(tmpRecord);
            }

            listItems.clear();
            listItems.addAll(dataListItem1);
            segmentAdapter.notifyDataSetChanged();

            //修改切点标记
            ArrayList<Integer> pts = param.keyFrames;
            List<Integer> dataListItem2 = new ArrayList<>();
            for (Integer number : pts) {
                dataListItem2.add(number);
            }
            mCutPointView.points.clear();
            mCutPointView.points.addAll(dataListItem2);
            Collections.sort(mCutPointView.points);
            mCutPointView.invalidate();

            //修改切点时间
            ArrayList<Integer> pts2 = param.timestamps;
            List<Integer> dataListItem3 = new ArrayList<>();
            for (Integer number : pts2) {
                dataListItem3.add(number);
            }
            manager.points.clear();
            for (Integer number : dataListItem3) {
                int value = number;
                manager.points.add(Integer.valueOf(value));
            }
            Collections.sort(manager.points);

            //修改帧范围
            List<FrameRange> pts3 = param.ranges;
            List<FrameRange> dataListItem4 = new ArrayList<>();
            for (FrameRange range : pts3) {
                dataListItem4.add(range);
            }
            ranges.clear();
            ranges.addAll(dataListItem4);
        }
    }

    /**
     * 直接复制流切割视频, 不做转码
     *
     * @param inFile 输入文件路径
     * @param startPositionMs 单位毫秒ms
     * @param endPositionMs 单位毫秒ms
     * @param outFile String
     */
    public static void cutVideoFast(EditorActivity activity, String inFile, int startPositionMs, int endPositionMs, String outFile)
    {
        // Same range and timestamp options as cutVideoScaled, but streams are copied without
        // re-encoding, so the size and format stay those of the source.
        Log.v("EditorActivity", "doCutVideo startTimeMs " + startPositionMs + ", endTimeMs " + endPositionMs);
        activity.ffmpegArgCount = 0;
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "ffmpeg";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-y";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-ss";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = FileUtils.toFfmpegTime(startPositionMs);
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-accurate_seek";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-i";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = inFile;
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-to"; //绝对时间, 而不是相对时间
        activity.ffmpegArgs[activity.ffmpegArgCount++] = FileUtils.toFfmpegTime(endPositionMs);
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-c";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "copy";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-avoid_negative_ts";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "1";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = "-copyts";
        activity.ffmpegArgs[activity.ffmpegArgCount++] = outFile;

        AppUtils.logJoined(AppUtils.logBuild("doFastCutVideo : command line : "), Arrays.toString(activity.ffmpegArgs), "EditorActivity");
        if (activity.transcodeBinder != null)
        {
            activity.transcodeBinder.setProgressCallback(activity);
            activity.transcodeBinder.doFFmpegTranscode(activity.ffmpegArgs, activity.ffmpegArgCount);
        }
    }

    public static void showFrameOnUi(EditorActivity mainActivity, Bitmap bitmap)
    {
        // Frame callbacks can arrive off the UI thread, so the preview update is posted to it.
        mainActivity.runOnUiThread(new PreviewImageUpdater(mainActivity, bitmap));
    }

    public final int maxOf(int i, int j)
    {
        // Ties return i.
        if (i >= j)
            return i;
        else
            return j;
    }

    private void doConcatVideo(String inFile, String outFile)
    {
        // Joins the listed cuts with ffmpeg's concat demuxer into outFile. -safe 0 allows the
        // absolute paths in the list, streams are copied, and the muxing queue is raised to 1024
        // packets.
        Log.v("EditorActivity", "doConcatVideo filelist " + inFile + ", fileOut " + outFile);
        ffmpegArgCount = 0;
        ffmpegArgs[ffmpegArgCount++] = "ffmpeg";
        ffmpegArgs[ffmpegArgCount++] = "-y";
        ffmpegArgs[ffmpegArgCount++] = "-f";
        ffmpegArgs[ffmpegArgCount++] = "concat";
        ffmpegArgs[ffmpegArgCount++] = "-safe";
        ffmpegArgs[ffmpegArgCount++] = "0";
        ffmpegArgs[ffmpegArgCount++] = "-i";
        ffmpegArgs[ffmpegArgCount++] = inFile;
        ffmpegArgs[ffmpegArgCount++] = "-max_muxing_queue_size";
        ffmpegArgs[ffmpegArgCount++] = "1024";
        ffmpegArgs[ffmpegArgCount++] = "-c";
        ffmpegArgs[ffmpegArgCount++] = "copy";
        ffmpegArgs[ffmpegArgCount++] = "-avoid_negative_ts";
        ffmpegArgs[ffmpegArgCount++] = "1";
        ffmpegArgs[ffmpegArgCount++] = outFile;

        AppUtils.logJoined(AppUtils.logBuild("doConcatVideo : command line : "), Arrays.toString(ffmpegArgs), "EditorActivity");
        // Progress and failure of the join reach onIndex, where state 103 routes them to
        // progressHandler.
        if (transcodeBinder != null)
        {
            transcodeBinder.setProgressCallback(this);
            transcodeBinder.doFFmpegTranscode(ffmpegArgs, ffmpegArgCount);
        }
    }

    // 获取输出视频的宽，高，时长和码率
    private void getVidInfoDuration(String inputFilePath)
    {
        // Reads duration, size and bitrate of the output file; a null path only logs.
        if (inputFilePath == null)
        {
            Log.v("EditorActivity", "getVidInfoDuration : mOutfilePath is null");
            return;
        }

        //可用该类获取一些元数据
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try
        {
            FileInputStream inputStream = new FileInputStream(new File(inputFilePath).getCanonicalPath());
            try
            {
                if (inputStream.getFD() != null) media.setDataSource(inputStream.getFD());
                else media.setDataSource(inputFilePath);
            }
            finally
            {
                inputStream.close();
            }
        }
        catch (IOException e)
        {
            // The file could not be opened: the duration becomes empty and the planned output size
            // is used.
            videoDuration = "";
            outWidth = CalviTec.mOutWidth;
            outHeight = CalviTec.mOutHeight;
            FileUtils.releaseRetriever(media, null);
            return;
        }

        videoDuration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String sWidth = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String sHeight = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        bitrate = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        FileUtils.releaseRetriever(media, null);
        AppUtils.logAppended(AppUtils.builderOf("getVidInfoDuration 1 :", sWidth, ",", sHeight, ", bps "), bitrate, "EditorActivity");

        // Metadata width and height are used only when both exist; otherwise the planned output
        // size is used.
        if (sWidth != null && sHeight != null)
        {
            outWidth = Integer.parseInt(sWidth);
            outHeight = Integer.parseInt(sHeight);
        }
        else
        {
            outWidth = CalviTec.mOutWidth;
            outHeight = CalviTec.mOutHeight;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Renders each segment row from the shared listItems list; mSelectedIndex is the row shown
     * highlighted, -1 for none.
     */
    public class SegmentAdapter extends SimpleAdapter {
        public int listItemLayout;
        public List<Map<String, Integer>> listItems;
        public int mSelectedIndex;

        public SegmentAdapter(Context context, List<Map<String, Integer>> listItems, int listItemLayout)
        {
            // Passing null for the from and to arrays leaves all binding to getView.
            super(context, listItems, listItemLayout, null, null);
            this.listItemLayout = listItemLayout;
            this.listItems = listItems;
            mSelectedIndex = -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            //装载Layout文件
            View itemView = getLayoutInflater().inflate(listItemLayout, null);
            // A single row uses the whole-video frame cache in loadFrameBitmap; several rows use
            // the per-segment cache.
            boolean isOnlyOne = (listItems.size() > 1) ? false : true;//是否只有一个分段

            //设置缩略图
            ImageView image0 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view0_id);
            // Ten thumbnail slots per row, 0 to 9, each from loadFrameBitmap.
            image0.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 0));
            ImageView image1 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view1_id);
            image1.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 1));
            ImageView image2 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view2_id);
            image2.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 2));
            ImageView image3 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view3_id);
            image3.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 3));
            ImageView image4 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view4_id);
            image4.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 4));
            ImageView image5 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view5_id);
            image5.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 5));
            ImageView image6 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view6_id);
            image6.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 6));
            ImageView image7 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view7_id);
            image7.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 7));
            ImageView image8 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view8_id);
            image8.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 8));
            ImageView image9 = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_frame_image_view9_id);
            image9.setImageBitmap(loadFrameBitmap(EditorActivity.this, isOnlyOne, position, 9));

            //更多按钮
            ImageView mItemMore = (ImageView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_more_image_view_id);
            mItemMore.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The menu is created on tap with the row's current kept range, and each
                    // option's listener receives the popup holder.
                    int p1 = listItems.get(position).get("list_cut_start_time");
                    int p2 = listItems.get(position).get("list_cut_end_time");

                    View anchorView = segmentListView.getChildAt(position - segmentListView.getFirstVisiblePosition());
                    ItemPopupHolder popup = new ItemPopupHolder(EditorActivity.this, anchorView, videoUrlPath, position, p1, p2);
                    View popupView = LayoutInflater.from(popup.context).inflate(cn.calvitec.pro.huawei.R.layout.fragment_popup_window_layout, null);
                    (popup.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)).setContentView(popupView);
                    popup.popupWindow.setClippingEnabled(false);
                    popup.popupWindow.setTouchable(true);
                    popup.popupWindow.setOutsideTouchable(true);
                    TextView playText = (TextView) AppUtils.findInPopup(popup.popupWindow, popupView, cn.calvitec.pro.huawei.R.id.fragment_popup_window_play_text_view_id);
                    TextView fastForwardText = (TextView) popupView.findViewById(cn.calvitec.pro.huawei.R.id.fragment_popup_window_fastforward_text_view_id);
                    TextView playAllText = (TextView) popupView.findViewById(cn.calvitec.pro.huawei.R.id.fragment_popup_window_playall_text_view_id);
                    TextView fastForwardAllText = (TextView) popupView.findViewById(cn.calvitec.pro.huawei.R.id.fragment_popup_window_fastforwardall_text_view_id);
                    TextView deleteText = (TextView) popupView.findViewById(cn.calvitec.pro.huawei.R.id.fragment_popup_window_delete_text_view_id);
                    TextView cancelText = (TextView) popupView.findViewById(cn.calvitec.pro.huawei.R.id.fragment_popup_window_cancel_text_view_id);
                    playText.setOnClickListener(new PlayFragmentClickListener(popup));
                    fastForwardText.setOnClickListener(new FastPlayFragmentClickListener(popup));
                    playAllText.setOnClickListener(new PlayAllFragmentsClickListener(popup));
                    fastForwardAllText.setOnClickListener(new FastPlayAllFragmentsClickListener(popup));
                    deleteText.setOnClickListener(new DeleteFragmentClickListener(popup));
                    cancelText.setOnClickListener(new SegmentMergeClickListener(popup));
                    int widthPixels = popup.context.getResources().getDisplayMetrics().widthPixels;
                    // Opened near the right edge: 165 dp in from the screen width and 250 dp above
                    // the row.
                    popup.popupWindow.showAsDropDown(popup.anchorView, widthPixels - FileUtils.dpToPx(165.0F),
                            0 - FileUtils.dpToPx(250.0F));
                }
            });

            DoubleSeekBar mDoubleSeekBar = (DoubleSeekBar) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_seekbar);
            mDoubleSeekBar.setCallBack(new DoubleSeekBar.CallBack() {
                @Override
                public void onSeek(int low, int high, int type)
                {
                    // Packs row and bar values into one message: arg1 = type << 16 | position,
                    // arg2 = high << 16 | low, unpacked by the -900 branch.
                    taskHandler.obtainMessage(-900, (type << 16) | position, (high << 16) | low).sendToTarget();
                }
            });

            //选中项加粗并标红
            TextView mVideoIndexText = (TextView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_fragment_text_view_id);
            mVideoIndexText.setText(getString(cn.calvitec.pro.huawei.R.string.activity_list_item_fragment_text) + "\n" + (position + 1) + "/" + listItems.size());

            // The selected row's label is bold and red; every other row is reset to normal dark
            // grey, since the row views are rebuilt.
            if (mSelectedIndex == position) {
                mVideoIndexText.getPaint().setFakeBoldText(true);//加粗显示
                mVideoIndexText.setTextColor(Color.parseColor("#FF0000"));
            } else {
                mVideoIndexText.getPaint().setFakeBoldText(false);
                mVideoIndexText.setTextColor(Color.parseColor("#333333"));
            }

            //开始时间
            TextView mStartTimeText = (TextView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_start_time_text_view_id);
            mStartTimeText.setText(FileUtils.formatDuration(listItems.get(position).get("list_start_time")));

            //结束时间
            TextView mEndTimeText = (TextView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_end_time_text_view_id);
            mEndTimeText.setText(FileUtils.formatDuration(listItems.get(position).get("list_end_time")));

            //切割开始时间
            TextView mCutStartTimeText = (TextView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_cut_start_time_text_view_id);
            mCutStartTimeText.setText(FileUtils.formatTimeMs(listItems.get(position).get("list_cut_start_time")));

            //切割结束时间
            TextView mCutEndTimeText = (TextView) itemView.findViewById(cn.calvitec.pro.huawei.R.id.list_item_cut_end_time_text_view_id);
            mCutEndTimeText.setText(FileUtils.formatTimeMs(listItems.get(position).get("list_cut_end_time")));

            //设置进度条的初始化值
            int progressLow = listItems.get(position).get("list_progress_low");
            int progressHigh = listItems.get(position).get("list_progress_high");
            mDoubleSeekBar.setMinValue(progressLow);
            mDoubleSeekBar.setMaxValue(progressHigh);

            return itemView;
        }

    }

    /**
     * Receives the transcode binder once the service binds; onServiceDisconnected does nothing, so
     * transcodeBinder keeps its last value.
     */
    public class TranscodeServiceConnection implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            transcodeBinder = (TranscodeBinderInterface) service;
            Log.v("EditorActivity",
                    AppUtils.logBuild("onServiceConnected , mTranscodeBinder is ").append(transcodeBinder).toString());
            // A video queued before the binder existed is loaded now that probing can run.
            Uri uri = pendingUri;
            if (uri != null) {
                loadVideo(uri);
                pendingUri = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

    }
}
