/*
 * Runs the GIF screen around a bound Transcode service. Picking a video resolves its path, sets
 * the output to <base>.gif in the gifout folder, shows a first frame and sends an ffprobe run.
 * Probe values arrive through onNameResult and progress through onIndex, and both are posted to
 * the handler. updateOutputSize stores the chosen scale in static CalviTec fields, startTranscode
 * checks for an existing output, and startFfmpegTranscode builds the ffmpeg arguments in a shared
 * array. While transcodeState is 101, new picks, new jobs, result actions and Back are refused
 * until the handler sees 100 or more, or -200.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.CustomDialog;
import app.dialogs.MediaScanHelper;
import app.ui.callback.IndexCallback;
import app.ui.callback.NameResultCallback;
import app.ui.listener.GifCancelClickListener;
import app.ui.listener.GifConfirmClickListener;
import app.ui.listener.GifFrameRunnable;
import app.ui.listener.GifPreset280Listener;
import app.ui.listener.GifPreset320Listener;
import app.ui.listener.GifPreset360Listener;
import app.ui.listener.GifRetryClickListener;
import app.ui.listener.GifSize1080Listener;
import app.ui.listener.GifSize480Listener;
import app.ui.listener.GifSize576Listener;
import app.ui.listener.GifSize720Listener;
import app.ui.listener.GifSize960Listener;
import app.ui.listener.OpenVoutFromGifListener;
import app.ui.listener.PopupHolder;
import app.util.FileUtils;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

import com.google.android.exoplayer2.ui.PlayerView;
import com.umeng.analytics.MobclickAgent;

import d.b.a.a.t1;

import java.io.File;

/**
 * Makes a GIF from a video: choose a video (probe and a still frame), choose a size, confirm or
 * rename when the output exists, then ffmpeg through the Transcode service writes
 * cn.calvitec/gifout/<name>.gif.
 */
public class GifActivity extends Activity implements IndexCallback, NameResultCallback {
    /**
     * Always at least 1; it is passed to ffprobe's -threads.
     */
    public static final int cpuCount = Math.max(1, Runtime.getRuntime().availableProcessors());
    /**
     * Null until onServiceConnected; every call through it is guarded, so a probe or job asked for
     * before then is not started.
     */
    public TranscodeBinderInterface transcodeBinder;
    public TranscodeServiceConnection serviceConnection;
    /**
     * sourcePath, outputBase and outputPath are null until a video is picked, and loadVideo sets
     * all three together.
     */
    public String sourcePath, outputBase, outputFormat = "gif", outputPath;
    public TextView statusText;
    // 100 idle, 101 making a GIF
    public int transcodeState = 100;
    public t1 player;
    public PlayerView playerView;
    public ImageView videoImageView;
    public ProgressBar progressBar;
    /**
     * One argument buffer is shared by the probe and the GIF job; only the first ffmpegArgCount
     * entries are passed, and each build restarts the count at 0.
     */
    public String[] ffmpegArgs = new String[256];
    public int ffmpegArgCount;

    /**
     * onIndex and onNameResult post here, so the fields and views below are changed on the main
     * thread, where the activity is built.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String value = msg.getData().getString("value");
            // Codes 21 and 22 carry the source width and height as decimal text; a null value
            // keeps the old number.
            if (msg.what == 21 && value != null) {
                CalviTec.width = Integer.parseInt(value);
            } else if (msg.what == 22 && value != null) {
                CalviTec.height = Integer.parseInt(value);
            } else if (msg.what == 33) {
                CalviTec.locale = value;
            } else if (msg.what == 1000) {
                // progress of the GIF job: 0..99, 100 done, -200 failed
                int progress = msg.arg1;
                // On failure the output file is deleted and the state returns to idle.
                if (progress == -200) {
                    transcodeState = 100;
                    statusText.setText(R.string.transcode_activity_transcode_failure_text);
                    FileUtils.deleteFile(outputPath);
                } else if (progress >= 100) {
                    transcodeState = 100;
                    progressBar.setProgress(100);
                    statusText.setText(R.string.transcode_activity_done_transcoding_text);
                    // Passes the GIF path and type to MediaScanHelper and connects its scanner.
                    MediaScanHelper helper = new MediaScanHelper(GifActivity.this);
                    helper.target = new File(outputPath);
                    helper.mimeType = "image/gif";
                    helper.scanner.connect();
                    // Vibrates for one second unless isVibrator was saved as false.
                    if (getSharedPreferences("CalviTecPreference", 0).getBoolean("isVibrator", true)) {
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000L);
                    }
                } else {
                    progressBar.setProgress(progress);
                }
            }
            // Returning false lets Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * Needs the probed size: a zero width, height or size only shows the source error toast and
     * changes nothing.
     */
    public static void updateOutputSize(GifActivity activity, int size) {
        if (CalviTec.width == 0 || CalviTec.height == 0 || size == 0) {
            Toast.makeText(activity, R.string.shortcut_activity_error_source_toast, Toast.LENGTH_LONG).show();
            return;
        }
        // The short side becomes size; the long side scales with it, rounded down to even.
        int longSide = Math.max(CalviTec.width, CalviTec.height) * size / Math.min(CalviTec.width, CalviTec.height) / 2 * 2;
        // A landscape source, or one whose stored value contains "90", puts the long side in
        // timeoutSeconds and size in retryLimit: 1920x1080 at 480 gives 852 and 480, while a
        // 1080x1920 portrait gives 480 and 852.
        if (CalviTec.width > CalviTec.height || (CalviTec.locale != null && CalviTec.locale.contains("90"))) {
            CalviTec.timeoutSeconds = longSide;
            CalviTec.retryLimit = size;
        } else {
            CalviTec.timeoutSeconds = size;
            CalviTec.retryLimit = longSide;
        }
    }

    // An existing output asks first: rename (cancel) or overwrite (confirm).
    public static void startTranscode(GifActivity activity) {
        // Any file already at outputPath opens the dialog and starts nothing; its two listeners
        // decide what follows.
        if (new File(activity.outputPath).exists()) {
            CustomDialog dialog = new CustomDialog(activity);
            dialog.show();
            ((TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id)).setText(R.string.activity_dialog_alert_title);
            ((TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id)).setText(R.string.transcode_activity_dialog_file_exist);
            Button cancel = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
            Button confirm = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);
            cancel.setText(R.string.transcode_activity_dialog_cancel);
            confirm.setText(R.string.transcode_activity_dialog_confirm);
            cancel.setOnClickListener(new GifCancelClickListener(activity, dialog));
            confirm.setOnClickListener(new GifConfirmClickListener(activity, dialog));
        } else {
            activity.statusText.setText(R.string.gif_activity_transcoding_text);
            // The state turns 101 before the job is sent, so the guards hold from the first
            // progress message on.
            activity.transcodeState = 101;
            activity.startFfmpegTranscode(activity.sourcePath, activity.outputPath);
        }
    }

    public void startFfmpegTranscode(String inFile, String outFile) {
        // Progress restarts from zero for each job.
        progressBar.setProgress(0);
        // A rotated source is scaled after ffmpeg turns it upright, so the pair is swapped.
        boolean rotated = CalviTec.locale != null && (CalviTec.locale.contains("90") || CalviTec.locale.contains("270"));
        // Resets the shared buffer and drops the probe's arguments.
        ffmpegArgCount = 0;
        ffmpegArgs[ffmpegArgCount++] = "ffmpeg";
        // -y lets ffmpeg overwrite an existing file without asking.
        ffmpegArgs[ffmpegArgCount++] = "-y";
        ffmpegArgs[ffmpegArgCount++] = "-i";
        ffmpegArgs[ffmpegArgCount++] = inFile;
        ffmpegArgs[ffmpegArgCount++] = "-vf";
        ffmpegArgs[ffmpegArgCount++] = rotated ? "scale=" + CalviTec.retryLimit + ":" + CalviTec.timeoutSeconds
                : "scale=" + CalviTec.timeoutSeconds + ":" + CalviTec.retryLimit;
        ffmpegArgs[ffmpegArgCount++] = outFile;
        if (transcodeBinder != null) {
            // Registers this activity, whose onIndex posts progress to the handler, before the job
            // starts.
            transcodeBinder.setProgressCallback(this);
            transcodeBinder.doFFmpegTranscode(ffmpegArgs, ffmpegArgCount);
        }
    }

    @Override
    public void onIndex(int index) {
        // Progress travels in arg1 of message 1000, which the handler reads.
        handler.obtainMessage(1000, index, 0).sendToTarget();
    }

    @Override
    public void onNameResult(int code, String value) {
        // The code becomes the message's what; getData creates the bundle when the message has
        // none.
        Message message = handler.obtainMessage(code);
        message.getData().putString("value", value);
        message.sendToTarget();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceConnection = new TranscodeServiceConnection();
        // The binder arrives later through TranscodeServiceConnection; BIND_AUTO_CREATE starts the
        // service if it is not running.
        bindService(new Intent(this, Transcode.class), serviceConnection, BIND_AUTO_CREATE);
        // requestWindowFeature must come before setContentView, and the custom title layout is set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_gif);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.gif_activity_title_bar);

        statusText = (TextView) findViewById(R.id.gif_activity_transcoding_text_view_id);
        progressBar = (ProgressBar) findViewById(R.id.gif_activity_progressbar);
        playerView = (PlayerView) findViewById(R.id.gif_activity_play_view);
        player = new t1.b_2(this).a();
        playerView.setPlayer(player);
        videoImageView = (ImageView) findViewById(R.id.gif_activity_video_image_view_id);
        // Before a video is chosen the preview opens the chooser; after, it plays the video.
        videoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sourcePath == null) {
                    chooseVideo();
                } else {
                    playerView.setVisibility(View.VISIBLE);
                    player.a(new d.b.a.a.x0.c_2().a(sourcePath).a());
                    player.c();
                    player.a(true);
                }
            }
        });
        findViewById(R.id.gif_activity_back_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.gif_activity_prev_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseVideo();
            }
        });
        findViewById(R.id.gif_activity_do_transcode_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a running job, then no video, then no probed size.
                if (transcodeState == 101) {
                    Toast.makeText(GifActivity.this, R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
                } else if (sourcePath == null) {
                    Toast.makeText(GifActivity.this, R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                } else if (CalviTec.width == 0 || CalviTec.height == 0) {
                    Toast.makeText(GifActivity.this, R.string.main_activity_parse_failure_toast, Toast.LENGTH_SHORT).show();
                } else {
                    // Only sizes below the source's short side are offered, so a GIF is never
                    // scaled up; the original size always is.
                    LinearLayout list = newList();
                    PopupWindow popup = newPopup(list);
                    // These listeners line up by index with the values below; keep both arrays the
                    // same length and order.
                    View.OnClickListener[] sizes = {new GifPreset280Listener(GifActivity.this, popup), new GifPreset320Listener(GifActivity.this, popup),
                            new GifPreset360Listener(GifActivity.this, popup), new GifSize480Listener(GifActivity.this, popup),
                            new GifSize576Listener(GifActivity.this, popup), new GifSize720Listener(GifActivity.this, popup),
                            new GifSize960Listener(GifActivity.this, popup), new GifSize1080Listener(GifActivity.this, popup)};
                    int[] values = {280, 320, 360, 480, 576, 720, 960, 1080};
                    for (int i = 0; i < values.length; i++) {
                        // For a 1280x720 source the short side is 720, so 280 through 576 are
                        // listed and 720 is not.
                        if (values[i] < Math.min(CalviTec.width, CalviTec.height)) {
                            addItem(list, values[i] + "p", sizes[i]);
                        }
                    }
                    // This is the last row, labelled with the source's probed width and height.
                    addItem(list, getString(R.string.main_activity_original_res_text) + "(" + CalviTec.width + "x" + CalviTec.height + ")",
                            new GifRetryClickListener(GifActivity.this, popup));
                    // Placed at the bottom right of the window, 2 px in from the right and 55 dp
                    // up from the bottom.
                    popup.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, 2, FileUtils.dpToPx(55.0F));
                }
            }
        });
        // Results: play, share, and the GIF outputs screen.
        findViewById(R.id.gif_activity_result_image_view_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout list = newList();
                // final so the item listeners below can reach it; its popup is set on the next
                // line.
                final PopupHolder holder = new PopupHolder(GifActivity.this, v);
                holder.popup = newPopup(list);
                addItem(list, getString(R.string.gif_activity_result_gif_play_btn_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View item) {
                        holder.popup.dismiss();
                        if (checkOutput()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse("file://" + outputPath), "image/gif");
                            // The viewer is looked up first, so having no match shows a toast
                            // instead of failing to start.
                            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(GifActivity.this, R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                addItem(list, getString(R.string.gif_activity_result_share_gif_btn_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View item) {
                        holder.popup.dismiss();
                        if (checkOutput()) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(outputPath)));
                            intent.setType("image/gif");
                            startActivity(Intent.createChooser(intent, getString(R.string.gif_activity_result_share_gif_btn_text)));
                        }
                    }
                });
                // This row receives the whole holder, popup included.
                addItem(list, getString(R.string.gif_activity_result_my_gifs_btn_text), new OpenVoutFromGifListener(holder));
                holder.popup.showAsDropDown(v);
            }
        });
    }

    /**
     * Refused while a job runs; the pick comes back to onActivityResult under request 31415.
     */
    public final void chooseVideo() {
        if (transcodeState == 101) {
            Toast.makeText(this, R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, 31415);
    }

    /**
     * True only when no job is running and the output file exists; each failing case shows its own
     * toast.
     */
    public final boolean checkOutput() {
        if (transcodeState == 101) {
            Toast.makeText(this, R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
        } else if (outputPath == null || !new File(outputPath).exists()) {
            Toast.makeText(this, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Each menu gets a fresh white vertical list; nothing is reused between openings.
     */
    public final LinearLayout newList() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        return list;
    }

    /**
     * Wraps the list at its content size; the true argument makes the popup focusable.
     */
    public final PopupWindow newPopup(LinearLayout list) {
        PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        return popup;
    }

    /**
     * Each row is a padded TextView added below the rows before it.
     */
    public final void addItem(LinearLayout list, String text, View.OnClickListener listener) {
        TextView item = new TextView(this);
        item.setText(text);
        item.setTextColor(0xFF333333);
        // The padding is in raw pixels, not dp.
        item.setPadding(36, 24, 36, 24);
        item.setOnClickListener(listener);
        list.addView(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick that returns no data is ignored.
        if (requestCode == 31415 && data != null) {
            loadVideo(data.getData());
        }
    }

    public final void loadVideo(Uri uri) {
        // A Uri with no file path stops here and leaves the earlier video's paths and size in
        // place.
        String path = FileUtils.getPathFromUri(this, uri);
        if (path == null) {
            Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        sourcePath = path;
        // Output goes to the gifout folder on external storage, named after the source, so
        // /x/clip.mp4 gives gifout/clip.gif.
        File gifDir = new File(Environment.getExternalStorageDirectory(), "cn.calvitec/gifout");
        gifDir.mkdirs();
        outputBase = gifDir.getPath() + "/" + FileUtils.getBaseName(path);
        outputPath = outputBase + "." + outputFormat;
        // Clears the old probe values, so the make button refuses until a new width and height
        // arrive.
        CalviTec.width = CalviTec.height = 0;
        CalviTec.locale = "";
        progressBar.setProgress(0);
        statusText.setText("");

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(path);
                // The frame at time 0 is handed to GifFrameRunnable; runOnUiThread runs it at
                // once, because loadVideo is called on the main thread.
                Bitmap frame = retriever.getFrameAtTime(0);
                if (frame != null) {
                    runOnUiThread(new GifFrameRunnable(this, frame));
                }
            } finally {
                retriever.release();
            }
        } catch (RuntimeException | java.io.IOException e) {
            Log.v("GifActivity", "no preview frame: " + e);
        }

        ffmpegArgCount = 0;
        ffmpegArgs[ffmpegArgCount++] = "ffprobe";
        ffmpegArgs[ffmpegArgCount++] = "-threads";
        ffmpegArgs[ffmpegArgCount++] = String.valueOf(cpuCount);
        ffmpegArgs[ffmpegArgCount++] = "-show_format";
        ffmpegArgs[ffmpegArgCount++] = "-show_streams";
        ffmpegArgs[ffmpegArgCount++] = "-i";
        ffmpegArgs[ffmpegArgCount++] = path;
        // Without the binder no probe is sent, width and height stay 0, and the make button shows
        // the parse failure toast.
        if (transcodeBinder != null) {
            transcodeBinder.setMediaInfoCallback(this);
            transcodeBinder.doFFmpegProbe(ffmpegArgs, ffmpegArgCount);
        }
    }

    @Override
    public void onBackPressed() {
        if (transcodeState == 101) {
            Toast.makeText(this, R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
        // When the screen is visible the service leaves the foreground; onPause puts it back there
        // only while a job runs.
        if (transcodeBinder != null) {
            transcodeBinder.stopServiceForeground();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (transcodeState == 101 && transcodeBinder != null) {
            transcodeBinder.startServiceForeground(GifActivity.class);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    public class TranscodeServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder is cast directly; it must implement TranscodeBinderInterface,
            // or the cast throws ClassCastException.
            transcodeBinder = (TranscodeBinderInterface) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
