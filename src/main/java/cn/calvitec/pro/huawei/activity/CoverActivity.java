/*
 * Lets the user load a video, pick a still frame from it or a separate picture, crop that image,
 * and build a new video by joining a cached cover clip in front of a rescaled copy of the source.
 * A bound transcode service runs ffprobe and ffmpeg, and its callbacks arrive through
 * onNameResult, onIndex and onAction. Those callbacks are moved onto the main thread by
 * messageHandler and progressHandler. Probe values are written into static fields on CalviTec,
 * such as size, duration and the output-name seed, and later steps read them back, so a video must
 * be loaded and probed before a job can start. The job is a chain tracked by transcodeStage:
 * cropPicture sets 103, and onAction advances 104 to 105 (scale the source into raw.mp4) and 105
 * to 106 (concatenate cover.mp4 and raw.mp4 into outputPath). The status field (100 idle, 101
 * running, 102 finished or failed) gates most buttons so that nothing else starts while a job
 * runs.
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
import android.graphics.BitmapFactory;
import android.graphics.RectF;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.crop.CropTask;
import app.dialogs.CustomDialog;
import app.dialogs.MediaScanHelper;
import app.ui.callback.ActionCallback;
import app.ui.callback.IndexCallback;
import app.ui.callback.NameResultCallback;
import app.ui.listener.CoverAutoListener;
import app.ui.listener.CoverCancelClickListener;
import app.ui.listener.CoverConfirmClickListener;
import app.ui.listener.CoverCropErrorListener;
import app.ui.listener.CoverSize1080Listener;
import app.ui.listener.CoverSize576Listener;
import app.ui.listener.CoverSize720Listener;
import app.ui.listener.CoverSize960Listener;
import app.ui.listener.Resolution240ClickListener;
import app.ui.listener.Resolution360ClickListener;
import app.ui.listener.Resolution480ClickListener;
import app.ui.listener.RightPopupMenu;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.crop.CropImageView;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;
import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * Acts as the callback target for the transcode service. Progress arrives in onIndex, keyed probe
 * values in onNameResult, and onAction is registered through setExitThreadCallback so that the end
 * of one ffmpeg run can start the next stage.
 */
public class CoverActivity extends Activity implements IndexCallback,NameResultCallback,ActionCallback {

	/**
	 * Math.max keeps this at 1 or more even if the runtime reports no processors; it is passed to
	 * ffprobe as the -threads value.
	 */
	public static final int cpuCount = Math.max(1,Runtime.getRuntime().availableProcessors());

	/**
	 * Created and bound in onCreate and unbound in onDestroy; one instance per activity.
	 */
	public TranscodeServiceConnection serviceConnection;

	/**
	 * Assigned in onServiceConnected and null until then. Each use in this class checks for null
	 * first, so a probe, transcode, interrupt or foreground request made before binding is
	 * skipped.
	 */
	public TranscodeBinderInterface transcodeBinder;

	/**
	 * Source video path, set by loadVideo; the scale stage in onAction uses it as the ffmpeg
	 * input, and message 14 passes it to buildOutputPath.
	 */
	public String inputPath;

	/**
	 * Final file written by the concat stage. It is rebuilt whenever probe message 14 arrives, and
	 * the play, info and share buttons check that it is non-null and exists before acting.
	 */
	public String outputPath;

	/**
	 * Real path resolved from the picked URI; messages 11, 21 and 22 read it again for the
	 * extension and as a metadata fallback.
	 */
	public String videoPath = null;

	/**
	 * Both are recorded by buildOutputPath as a side effect; outputName is the path without its
	 * extension.
	 */
	public String outputName;
	public String outputFormat;

	public boolean enabled = true;

	/**
	 * One shared argument buffer reused by every ffprobe and ffmpeg call. Only the first argCount
	 * entries belong to the current command, and each builder resets argCount to 0 before filling
	 * the buffer.
	 */
	public String[] commandArgs = new String[256];
	public int argCount;

	/**
	 * Starts true in onCreate and is cleared only in loadVideo after the retriever opens the file;
	 * while true, the transcode button only shows a toast.
	 */
	public boolean noInputFile = false;

	/**
	 * When false, the video and picture pickers and the transcode button only show a permission
	 * toast.
	 */
	public boolean hasPermission = true;

	/**
	 * Together with SDK_INT above 29, this selects the app-specific movies directory and
	 * descriptor-based probing, and skips the media scan; confirmOverwrite starts the crop only
	 * when this pair does not hold.
	 */
	public boolean scopedStorage=false;

	/**
	 * Set true when the user confirms the interrupt dialog and reset to false when progress
	 * reaches 100.
	 */
	public boolean transcodeCancelled;

	/**
	 * Filled from probe message 12; the transcode button refuses to start unless it is above 0, so
	 * it stays at 0 if the probe never ran.
	 */
	public int probeResult;

	/**
	 * If set before the service connects, onServiceConnected loads this URI once and then clears
	 * it.
	 */
	public Uri pendingUri;

	public CalviTec calviTec;

	public cn.calvitec.pro.huawei.crop.CropImageView cropImageView;

	/**
	 * Kept open while a video is loaded so that scrubbing can grab frames without reopening the
	 * file; replaced in loadVideo and released in onDestroy.
	 */
	public MediaMetadataRetriever frameRetriever;

	/**
	 * Set by the duration radio group; 0 means cover only and sends the transcode button straight
	 * to confirmOverwrite, and any other value opens the resolution popup first.
	 */
	public int intervalMs = 0;

	/**
	 * Snapshot of the crop frame, taken in seekToFrame just before a frame grab is posted, so the
	 * user's selection can be restored on the new frame.
	 */
	public RectF cropRect = null;

	public ImageView videoImageView;

	public SeekBar timeSeekBar;

	public RadioGroup fromRadioGroup;
	public RadioButton fromFrameRadio,fromPictureRadio;

	public RadioGroup durationRadioGroup;
	public RadioButton coverOnlyRadio,radio100ms,radio300ms,radio500ms,radio1s,radio3s,radio5s;

	/**
	 * Source duration from probe message 17; the seek bar maps its 0 to 100 percent onto this
	 * range.
	 */
	public int videoDurationMs = 0;

	/**
	 * Read by frameRunnable when it runs, not when it is posted, so the latest seek wins.
	 */
	public long seekTimeMs;

	/**
	 * A main-thread Handler created in loadVideo once the retriever opens the file, and set to
	 * null when opening fails; seekToFrame posts nothing while it is null.
	 */
	public Handler frameHandler;

	public Runnable frameRunnable;

	/**
	 * True for the first frame of a newly loaded video, when the crop ratio is refitted; false
	 * while scrubbing, when the user's crop frame is kept.
	 */
	private boolean seekApplyCrop;

	/**
	 * Mutable ARGB_8888 copy of the most recent grabbed frame. It is restored into the crop view
	 * when "from frame" is re-selected, and its width and height set the crop ratio in
	 * applyCropMode.
	 */
	public Bitmap frameBitmap = null;

	public TextView statusText;

	/**
	 * 100 after onCreate, 101 while a job runs (set by confirmOverwrite), 102 after success or
	 * failure (set by progressHandler).
	 */
	public int status;

	/**
	 * These views belong to the video info dialog and are reassigned each time that dialog opens;
	 * the -100 message fills them.
	 */
	public ProgressBar progressBar;
	public TextView fileNameText;
	public TextView fileSizeText;
	public TextView resolutionText;
	public TextView frameRateText;
	public TextView bpsText;
	public TextView dateText;
	public TextView pathText;

	public ImageView mBackImageView;
	public ImageView moreImageView;
	public Button chooseVideoButton;
	public Button doTranscodeButton;
	public Button playVideoButton;
	public Button videoInfoButton;
	public Button shareButton;
	public Button mResultManageVoutBtn;

	/**
	 * Raw width text from message 21, kept so that message 22 can build the "WxH" label.
	 */
	public String widthText;
	/**
	 * First holds the output duration in milliseconds as text, then is overwritten in the -100
	 * branch with the labelled display string.
	 */
	public String durationMs;
	public String bitrate;
	/**
	 * Source size parsed from probe messages 21 and 22; copied into CalviTec.width and
	 * CalviTec.height.
	 */
	public int videoWidth,videoHeight;
	/**
	 * Size of the finished output, read back from its metadata for the info dialog.
	 */
	public int outWidth, outHeight;

	//103：裁剪封面；104：缩放原视频；105：拼接封面视频与原视频
	public int transcodeStage = 100;

	/**
	 * Frame rates from messages 51 and 52; loadVideo resets both to 0, and the scale stage uses
	 * the larger one, rounded, for -r.
	 */
	public Float frameRateValue = 0.0F;
	public int frameRateInt = 0;

	/**
	 * Closes this activity when the "cn.calvitec.pro.huawei.finish.activity" broadcast is
	 * received; registered in onCreate and unregistered in onDestroy.
	 */
	public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context p1, Intent p2) {
			AppUtils.logWithTag("onReceive: ",p2,"CoverActivity");
			finish();
		}
	};

	/**
	 * This stores the scaled output size for a chosen short-side target, such as 576 or 720, in
	 * CalviTec.timeoutSeconds and CalviTec.retryLimit.
	 */
	public static void updateOutVideoSize(final CoverActivity coverActivity, final int output_size) {
		// Needs both probed dimensions and a non-zero target; otherwise it only shows a toast and
		// leaves the earlier sizes unchanged.
		if (CalviTec.width == 0 || CalviTec.height == 0 || output_size == 0) {
			Toast.makeText(coverActivity.getApplicationContext(), coverActivity.getString(R.string.shortcut_activity_error_source_toast), Toast.LENGTH_LONG).show();
			return;
		}
		Log.d("CoverActivity", AppUtils.newBuilder("updateOutVidSize , w ").append(CalviTec.width).append(", h ").append(CalviTec.height).toString());

		// scale_target_size is the short side and current_size the long side; the long side is
		// scaled by the same ratio that takes the short side to output_size.
		int scale_target_size = CalviTec.width > CalviTec.height ?
			CalviTec.height		: CalviTec.width;
		int current_size = CalviTec.width < CalviTec.height ?
			CalviTec.height		: CalviTec.width;

		// Integer math, then halved and doubled to force an even value. Example: 1366x768 to 480
		// gives 1366*480/768 = 853, and 853/2*2 = 852.
		int current_size_endcode = (current_size * output_size / scale_target_size / 2) * 2;

		// Without "90" in CalviTec.locale, the pair follows orientation: 1920x1080 at 720 gives
		// 1280 and 720, and 1080x1920 gives 720 and 1280. With "90" it is always long side first,
		// then output_size.
		if (null == CalviTec.locale || CalviTec.locale.length() == 0 || !CalviTec.locale.contains("90")) {
			if (CalviTec.width > CalviTec.height) {
				CalviTec.timeoutSeconds = current_size_endcode;
				CalviTec.retryLimit = output_size;
			} else {
				CalviTec.timeoutSeconds = output_size;
				CalviTec.retryLimit = current_size_endcode;
			}
		} else {
			CalviTec.timeoutSeconds = current_size_endcode;
			CalviTec.retryLimit = output_size;
		}
	}

	/**
	 * Entry point once a job may start. Reached from the transcode button when intervalMs is 0;
	 * for other intervals the transcode button opens the resolution popup instead.
	 */
	public final void confirmOverwrite() {
		// An existing output is not overwritten silently; the dialog's buttons are handled by
		// CoverCancelClickListener and CoverConfirmClickListener.
		if (new File(outputPath).exists()) {
			final CustomDialog building_need_help_dialog_box = new CustomDialog(this);

			building_need_help_dialog_box.show();

			TextView titleText = (TextView) building_need_help_dialog_box.findViewById(R.id.custom_dialog_title_text_view_id);
			TextView messageText = (TextView) building_need_help_dialog_box.findViewById(R.id.custom_dialog_message_text_view_id);
			Button buttonCancel = (Button) building_need_help_dialog_box.findViewById(R.id.custom_dialog_cancel_button_id);
			Button buttonConfirm = (Button) building_need_help_dialog_box.findViewById(R.id.custom_dialog_confirm_button_id);

			titleText.setText(getString(R.string.activity_dialog_alert_title));
			messageText.setText(getString(R.string.transcode_activity_dialog_file_exist));
			buttonCancel.setText(getString(R.string.transcode_activity_dialog_cancel));
			buttonConfirm.setText(getString(R.string.transcode_activity_dialog_confirm));
			buttonCancel.setOnClickListener(new CoverCancelClickListener(this,building_need_help_dialog_box));
			buttonConfirm.setOnClickListener(new CoverConfirmClickListener(this,building_need_help_dialog_box));
		} else {
			// Status 101 is set before the crop starts, so the guards on the back key and the
			// buttons see a running job from this point.
			statusText.setText(R.string.cover_activity_transcoding_text);
			status = 101;
			if (Build.VERSION.SDK_INT <= 29||!scopedStorage) {
				cropPicture();
			}
		}
	}

	/**
	 * First stage of the chain. It sets transcodeStage to 103 and submits a CropTask on the crop
	 * view's executor, giving it the cache file cover.png as a file URI and reporting errors to
	 * CoverCropErrorListener. The same cover.png is deleted when a job finishes or fails.
	 */
	public final void cropPicture() {
		transcodeStage = 103;
		Log.d("CoverActivity","doCropPicture");
		File coverPngCacheFile = new File(FileUtils.getCacheDir(),"cover.png");
		Uri cacheFileUrl = Uri.fromFile(coverPngCacheFile);

		cropImageView.executor.submit(new CropTask(cropImageView, null, cacheFileUrl, new CoverCropErrorListener(this)));
	}

	/**
	 * Runs on the main thread and decodes what: -100 fills the video info dialog, -200 reports a
	 * failed job, and any other value is a progress percentage, where 100 or more completes the
	 * job.
	 */
	public Handler progressHandler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message p1) {
				int what = p1.what;
				if (what == -100) {
					// Relies on the dialog views that the info button assigned just before sending
					// this message with a 100 ms delay.
					fileNameText.setText(getString(R.string.video_info_popup_file_name_text)+FileUtils.getFileName(outputPath));
					File videoFilePointer = new File(outputPath);
					if (videoFilePointer.exists()) {
						String formattedFileSize = FileUtils.formatSize(videoFilePointer.length());
						fileSizeText.setText(getString(R.string.main_activity_filesize_text)+formattedFileSize);

						long modTimestamp = videoFilePointer.lastModified();
						SimpleDateFormat timeFormatObj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date modifiedTime = new Date(modTimestamp);
						String formattedDate = timeFormatObj.format(modifiedTime);

						dateText.setText(getString(R.string.video_info_popup_file_date_text)+formattedDate);
					}
					pathText.setText(getString(R.string.video_info_popup_file_path_text)+outputPath);

					if (outputPath==null){
						Log.v("CoverActivity", "getVidInfoDuration : mOutfilePath is null");
					} else {
						// Reads the output through a FileInputStream descriptor and closes both in
						// releaseRetriever. When width or height is missing, or on IOException,
						// the planned scale size in CalviTec.timeoutSeconds and retryLimit is
						// shown instead.
						MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						File file=null;
						FileInputStream fis=null;
						try {
							file = new File(outputPath);
							fis = new FileInputStream(file.getCanonicalPath());
							if (fis.getFD()!=null){
								mmr.setDataSource(fis.getFD());
							}else {
								mmr.setDataSource(outputPath);
							}
							durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
							String width_= mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
							String height_= mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
							mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
							bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
							AppUtils.logValue(AppUtils.concatAll("getVidInfoDuration 1 :", width_, ",", height_, ", bps "), bitrate, "CoverActivity");
							if (width_!=null&&height_!=null){
								outWidth=Integer.parseInt(width_);
								outHeight=Integer.parseInt(height_);
							}else {
								outWidth=CalviTec.timeoutSeconds;
								outHeight=CalviTec.retryLimit;
							}
						} catch (IOException e) {
							durationMs="";
							outWidth=CalviTec.timeoutSeconds;
							outHeight=CalviTec.retryLimit;
						} finally {
							FileUtils.releaseRetriever(mmr, fis);
						}

					}

					// Example: "3725000" ms is 3725 s, which becomes 1 hour, 2 minutes and 5
					// seconds and shows as 01:02:05; hours, minutes and seconds are the parts
					// printed.
					String durationText = "00:00:00";
					if (durationMs != null && durationMs.length() > 0) {
						int durationSeconds = Integer.parseInt(durationMs) / 1000;
						int days = durationSeconds / (24 * 60 * 60);
						int remSeconds = durationSeconds % (24 * 60 * 60);
						long hours = remSeconds / (60 * 60);
						remSeconds = remSeconds % (60 * 60);
						long minutes = remSeconds /60;
						remSeconds = remSeconds % 60;
						StringBuilder sb = new StringBuilder();
						AppUtils.appendFormat("%02d", new Object[]{hours}, sb, ":");
						AppUtils.appendFormat("%02d", new Object[]{minutes}, sb, ":");
						durationText = AppUtils.appendFormat("%02d", new Object[]{remSeconds}, sb);
					}
					durationMs = getString(R.string.video_info_popup_duration_text) + durationText;
					resolutionText.setText(AppUtils.labelBuilder(frameRateText,durationMs).append(getString(R.string.video_info_popup_resolution_text)).append(outWidth).append("x").append(outHeight).toString());

					// "%,d" adds grouping separators, so 2500000 shows as 2,500,000 in an English
					// locale; an empty or missing bitrate prints nothing before " bit/s".
					String bps = (bitrate != null && bitrate.length() > 0) ? String.format("%,d", Integer.parseInt(bitrate)) : "";
					bpsText.setText(getString(R.string.video_info_popup_bps_text)+bps+" bit/s");
				}
				else if (what == -200) {
					// Failure ends the job as well: status 102 unlocks the buttons and
					// transcodeStage returns to 100 so that a new chain can start.
					statusText.setText(R.string.cover_activity_transcode_failure_text);
					status = 102;
					transcodeStage = 100;
					// The four intermediate cache files are removed after a failed run too.
					FileUtils.fileVoutScan(CoverActivity.this,outputPath);
					FileUtils.deleteFile(FileUtils.getCacheDir()+"/cover.png");
					FileUtils.deleteFile(FileUtils.getCacheDir()+"/cover.mp4");
					FileUtils.deleteFile(FileUtils.getCacheDir()+"/raw.mp4");
					FileUtils.deleteFile(FileUtils.getCacheDir()+"/filelist.txt");
				} else {
					String progressString = String.valueOf(what);
					progressBar.setProgress(p1.what);

					// Values above 100 are clamped to a full bar, and the job is marked done.
					if (p1.what >= 100) {
						transcodeCancelled = false;
						progressBar.setProgress(100);
						status = 102;
						statusText.setText(R.string.cover_activity_done_transcoding_text);

						String pathToRescan = outputPath;
						// The MediaScanHelper scan runs only outside the scoped-storage case, and
						// only if the output file exists.
						if (!(Build.VERSION.SDK_INT>29&&scopedStorage)){
							final File finalTarget = new File(pathToRescan);
							if (finalTarget.exists()) {
								MediaScanHelper scannerHelper = new MediaScanHelper(CoverActivity.this);
								scannerHelper.target = finalTarget;
								scannerHelper.mimeType = "video/*";
								scannerHelper.scanner.connect();
							}
						}
						transcodeStage = 100;
						FileUtils.fileVoutScan(CoverActivity.this,outputPath);
						FileUtils.deleteFile(FileUtils.getCacheDir()+"/cover.png");
						FileUtils.deleteFile(FileUtils.getCacheDir()+"/cover.mp4");
						FileUtils.deleteFile(FileUtils.getCacheDir()+"/raw.mp4");
						FileUtils.deleteFile(FileUtils.getCacheDir()+"/filelist.txt");
						
						// Mode 0 is MODE_PRIVATE; both preferences default to true when they have
						// never been stored.
						SharedPreferences prefs = CoverActivity.this.getSharedPreferences("CalviTecPreference", 0);
						boolean isVibrator = prefs.getBoolean("isVibrator", true);
						boolean isKeepScreenOn = prefs.getBoolean("isKeepScreenOn", true);

						if (isVibrator == true) {
							Vibrator vibrator = (Vibrator) CoverActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(1000L);
						}
						// Drops the keep-screen-on flag that onCreate set, but only once the job
						// has finished.
						if (!isKeepScreenOn) {
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
				}
				return false;
			}
		});

	/**
	 * Same guards as the choose button: a permission toast, the interrupt dialog while a job runs,
	 * otherwise the video picker with request code 31415, handled in onActivityResult. Also used
	 * by a tap on the placeholder image.
	 */
	public void chooseVidBtnonClick(View v) {
		Log.v("CoverActivity", "chooseVidBtnonClick onClick");
		if (!hasPermission) {
			Toast.makeText(getApplicationContext(), getString(R.string.main_activity_permission_deny_toast), Toast.LENGTH_LONG).show();
		} else {
			if (status == 101) {
				showInterruptDialog();
			} else {
				Intent intent = new Intent("android.intent.action.GET_CONTENT");
				intent.setType("video/*");
				startActivityForResult(intent, 31415);
			}
		}
	}

	/**
	 * Lets the user stop a running job. Cancel only closes the dialog. Confirm asks the service to
	 * stop ffmpeg and sets transcodeCancelled, but status is not changed here; it stays 101 until
	 * a progress or failure message arrives.
	 */
	public final void showInterruptDialog() {
		final CustomDialog building_need_help_dialog_box = new CustomDialog(this);

		building_need_help_dialog_box.show();

		TextView titleText = (TextView) building_need_help_dialog_box.findViewById(R.id.custom_dialog_title_text_view_id);
		TextView messageText = (TextView) building_need_help_dialog_box.findViewById(R.id.custom_dialog_message_text_view_id);
		Button buttonCancel = (Button) building_need_help_dialog_box.findViewById(R.id.custom_dialog_cancel_button_id);
		Button buttonConfirm = (Button) building_need_help_dialog_box.findViewById(R.id.custom_dialog_confirm_button_id);

		titleText.setText(getString(R.string.activity_dialog_alert_title));
		messageText.setText(getString(R.string.cover_activity_dialog_interrupt_transcode));
		buttonCancel.setText(getString(R.string.activity_dialog_cancel));
		buttonConfirm.setText(getString(R.string.activity_dialog_confirm));
		buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v("CoverActivity", "mDialogButtonCancel onClick");
					building_need_help_dialog_box.dismiss();
				}
			});
		buttonConfirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v("CoverActivity", "mDialogButtonConfirm onClick");
					if (transcodeBinder!=null){
						transcodeBinder.exitFFmpegTranscode();
						transcodeCancelled = true;
					}
					building_need_help_dialog_box.dismiss();
				}
			});

	}

	/**
	 * With a grabbed frame, the crop ratio is fixed to that frame's width and height, for example
	 * 1920x1080 gives 16:9; with no frame yet, the crop frame is free-form.
	 */
	public final void applyCropMode() {
		if (frameBitmap != null) {
			cropImageView.setCustomRatio(frameBitmap.getWidth(), frameBitmap.getHeight());
		} else {
			cropImageView.setCropMode(CropImageView.CropMode.FREE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CoverActivity", "requestCode is " + requestCode + "," + "resultCode is " + resultCode);
		// 31415 is the video picker; a null result, such as a cancelled picker, is ignored.
		if (requestCode == 31415) {
			if (data != null) {
				Uri inputVidUri = data.getData();
				loadVideo(inputVidUri);
			}
		}
		else if (requestCode == 3141593) {
			// 3141593 is the picture picker. The decoded image replaces the crop source, and the
			// stream is closed in finally even when decoding throws.
			if (data!=null){
				Uri inputImgUri = data.getData();
				cropImageView.setInitialFrameScale(1.0f);

				Bitmap source = null;
				try {
					InputStream imgStream = getContentResolver().openInputStream(inputImgUri);
					try {
						source = BitmapFactory.decodeStream(imgStream);
					} finally {
						if (imgStream != null) {
							try {
								imgStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					cropImageView.setImageBitmap(source);
					applyCropMode();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Log.v("CoverActivity", "onBackPressed");
		// While a job runs, back opens the interrupt dialog instead of leaving the activity.
		if (status == 101) {
			showInterruptDialog();
		} else {
			super.onBackPressed();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Reset on each creation before onResume calls CalviTec.checkBackgroundTimeout.
		CalviTec.backgroundTimestamp = 0L;


		IntentFilter finishFilter = new IntentFilter("cn.calvitec.pro.huawei.finish.activity");
		registerReceiver(finishReceiver, finishFilter);

		serviceConnection = new TranscodeServiceConnection();
		Intent startServicesIntent = new Intent(this,Transcode.class);
		// BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
		// onServiceConnected, so transcodeBinder is still null for the rest of onCreate.
		bindService(startServicesIntent,serviceConnection,BIND_AUTO_CREATE);
		// Window features must be requested before setContentView, and the custom title layout can
		// only be set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_cover);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.cover_activity_title_bar);
		// Keeps the display awake for long jobs; progressHandler clears this at completion if the
		// isKeepScreenOn preference is false.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		calviTec = CalviTec.instance;
		CalviTec.deviceModel = null;
		inputPath = null;

		// inputPath was just set to null, so the activity starts with noInputFile true; loadVideo
		// fills in the input path and clears the flag later.
		if (inputPath == null) {
			noInputFile = true;
		} else {
			noInputFile = false;
			outputPath = buildOutputPath(inputPath);
		}

		//编辑图片
		cropImageView = (cn.calvitec.pro.huawei.crop.CropImageView) findViewById(R.id.cropImageView);
		cropImageView.setDebug(false);
		cropImageView.setGuideShowMode(CropImageView.GuideShowMode.SHOW_ON_TOUCH);
		ViewGroup.LayoutParams cropParams = cropImageView.getLayoutParams();
		cropParams.width = getResources().getDisplayMetrics().widthPixels;
		// Fixed 16:12 box across the screen width; for example, 1080 px wide gives 810 px high.
		cropParams.height = cropParams.width * 12 / 16;
		cropImageView.setLayoutParams(cropParams);

		videoImageView = (ImageView) findViewById(R.id.cover_activity_video_image_view_id);
		// Shares the same params so that the placeholder image and the crop view occupy the same
		// box.
		videoImageView.setLayoutParams(cropParams);
		videoImageView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "mMoreImageView onClick");
					// The picker opens only while the image still shows the R.drawable.shipin
					// placeholder, compared through the drawable's constant state; loadVideo hides
					// this view after a video loads.
					if (videoImageView.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.shipin).getConstantState())) {
						chooseVidBtnonClick(v);
					}
				}
			});

		//视频总时长
        timeSeekBar = (SeekBar) findViewById(R.id.cover_activity_video_time_seekbar_id);
		timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
					// Only user drags seek, so loadVideo's setProgress(0) does not trigger a grab.
					// Example: at 25 on a 60000 ms video, the frame is taken at 15000 ms.
					if (fromUser) {
						//progress是百分比
						seekToFrame(false, videoDurationMs * progress / 100);
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar s) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar s) {
				}
			});

		//来源
        fromRadioGroup = (RadioGroup) findViewById(R.id.cover_activity_from_radiogroup_id);
		fromFrameRadio = (RadioButton) findViewById(R.id.cover_activity_from_frame_radiobutton_id);
		fromPictureRadio = (RadioButton) findViewById(R.id.cover_activity_from_picture_radiobutton_id);
		
        fromRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup g, int checkedId) {
					// Switching back to "from frame" shows the last grabbed frame again and refits
					// the crop ratio to it; selecting the picture option does nothing here because
					// its click listener opens the picker.
					if (fromFrameRadio.getId() == fromRadioGroup.getCheckedRadioButtonId()) {
						cropImageView.setInitialFrameScale(1.0f);
						cropImageView.setImageBitmap(frameBitmap);
						applyCropMode();
					}
					else if (fromPictureRadio.getId() == fromRadioGroup.getCheckedRadioButtonId()) {
					}
				}
			});
		fromPictureRadio.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "choosePicOnClick onClick");
					if (!hasPermission) {
						Toast.makeText(getApplicationContext(), getString(R.string.main_activity_permission_deny_toast), Toast.LENGTH_LONG).show();
					} else {
						if (status == 101) {
							showInterruptDialog();
						} else {
							Intent intent =new Intent("android.intent.action.GET_CONTENT");
							intent.setType("image/*");
							// The result returns in onActivityResult under request code 3141593.
							startActivityForResult(intent, 3141593);
						}
					}
				}
			});
			
		//持续时长
        durationRadioGroup = (RadioGroup) findViewById(R.id.cover_activity_radiogroup_id);
		coverOnlyRadio = (RadioButton) findViewById(R.id.cover_activity_only_cover_radiobutton_id);
		radio100ms = (RadioButton) findViewById(R.id.cover_activity_100ms_radiobutton_id);
		radio300ms = (RadioButton) findViewById(R.id.cover_activity_300ms_radiobutton_id);
		radio500ms = (RadioButton) findViewById(R.id.cover_activity_500ms_radiobutton_id);
		radio1s = (RadioButton) findViewById(R.id.cover_activity_1s_radiobutton_id);
		radio3s = (RadioButton) findViewById(R.id.cover_activity_3s_radiobutton_id);
		radio5s = (RadioButton) findViewById(R.id.cover_activity_5s_radiobutton_id);

        durationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup g, int checkedId) {
					// Any id outside the listed buttons, including the group being cleared, falls
					// back to 0, which means cover only.
					if (coverOnlyRadio.getId() == durationRadioGroup.getCheckedRadioButtonId()) {
						intervalMs = 0;
					}
					else if (radio100ms.getId() == durationRadioGroup.getCheckedRadioButtonId()) {
						intervalMs = 100;
					}
					else if (radio300ms.getId() == durationRadioGroup.getCheckedRadioButtonId()) {
						intervalMs = 300;
					}
					else if (radio500ms.getId() == durationRadioGroup.getCheckedRadioButtonId()) {
						intervalMs = 500;
					}
					else if (radio1s.getId() == durationRadioGroup.getCheckedRadioButtonId()) {
						intervalMs = 1000;
					}
					else if (radio3s.getId() == durationRadioGroup.getCheckedRadioButtonId()) {
						intervalMs = 3000;
					}
					else if (radio5s.getId() == durationRadioGroup.getCheckedRadioButtonId()) {
						intervalMs = 5000;
					} else {
						intervalMs = 0;
					}
				}
			});

		statusText = (TextView) findViewById(R.id.cover_activity_transcoding_text_view_id);

		progressBar = (ProgressBar) findViewById(R.id.cover_activity_progressbar);
		// Progress is on a 0 to 100 scale, matching the percentages that onIndex forwards.
		progressBar.setProgress(0);

		mBackImageView = (ImageView) findViewById(R.id.cover_activity_back_image_view);
		moreImageView = (ImageView) findViewById(R.id.cover_activity_more_image_view);
		chooseVideoButton = (Button) findViewById(R.id.cover_activity_prev_btn_id);
		doTranscodeButton = (Button) findViewById(R.id.cover_activity_do_transcode_btn_id);
		playVideoButton = (Button) findViewById(R.id.cover_activity_result_play_video_btn_id);
		videoInfoButton = (Button) findViewById(R.id.cover_activity_result_video_info_btn_id);
		shareButton = (Button) findViewById(R.id.cover_activity_result_share_btn_id);
		mResultManageVoutBtn = (Button) findViewById(R.id.cover_activity_manage_vout_btn_id);

		mBackImageView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "mBackImageView onClick");
					// The back arrow follows the same rule as the back key: the interrupt dialog
					// while a job runs, otherwise finish.
					if (status == 101) {
						showInterruptDialog();
					} else {
						finish();
					}
				}
			});
		moreImageView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "mMoreImageView onClick");
					// RightPopupMenu is built again on each tap, anchored to the more icon.
					RightPopupMenu rightMenu = new RightPopupMenu(CoverActivity.this, moreImageView);
					rightMenu.showPopup();
				}
			});
		chooseVideoButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "mChooseVidBtn onClick");
					if (!hasPermission) {
						Toast.makeText(getApplicationContext(), getString(R.string.main_activity_permission_deny_toast), Toast.LENGTH_LONG).show();
					} else {
						// The same checks as chooseVidBtnonClick.
						if (status == 101) {
							showInterruptDialog();
						} else {
							Intent intent = new Intent("android.intent.action.GET_CONTENT");
							intent.setType("video/*");
							startActivityForResult(intent, 31415);
						}
					}
				}
			});
		doTranscodeButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "mDoTranscodeBtn onClick");
					if (!hasPermission) {
						Toast.makeText(getApplicationContext(), getString(R.string.main_activity_permission_deny_toast), Toast.LENGTH_LONG).show();
					} else {
						// Checks run in order: a running job, then a missing input, then the probe
						// result, which must be above 0 for the job to start.
						int canStart = 1;
						if (status == 101) {
							AppUtils.showToast(CoverActivity.this,R.string.cover_activity_doing_toast_text,0);
							canStart = 0;
						} else if (noInputFile) {
							AppUtils.showToast(CoverActivity.this,R.string.transcode_activity_infile_null_toast_text,0);
							canStart = 0;
						} else if (probeResult > 0) {
							canStart = 1;
						} else {
							AppUtils.showToast(CoverActivity.this,R.string.main_activity_parse_failure_toast,0);
							canStart = 0;
						}

						if (canStart != 0) {
							// Cover only goes straight to the overwrite check; other intervals
							// first ask for an output size.
							if (intervalMs == 0) {
								confirmOverwrite();
							} else {
								LayoutInflater inflater = LayoutInflater.from(CoverActivity.this);
								View resolutionPopupView = inflater.inflate(R.layout.resolution_popup_window_layout, null);
								// -2 is WRAP_CONTENT for both sides, and true makes the popup
								// focusable; the BitmapDrawable background together with
								// outside-touchable lets a tap outside dismiss it.
								PopupWindow resolutionPopupWindow = new PopupWindow(resolutionPopupView, -2, -2, true);
								resolutionPopupWindow.setContentView(resolutionPopupView);
								resolutionPopupWindow.setTouchable(true);
								resolutionPopupWindow.setOutsideTouchable(true);
								resolutionPopupWindow.setBackgroundDrawable(new BitmapDrawable());

								// cur is the source's short side. Each size row is made visible (0
								// is View.VISIBLE) only when that side is strictly larger, so a
								// 1280x720 source offers 240, 360, 480 and 576 but not 720.
								int cur = (CalviTec.width > CalviTec.height ? CalviTec.height : CalviTec.width);

								TextView res240Text = (TextView) resolutionPopupView.findViewById(R.id.resolution_popup_window_240p_text_view_id);
								ImageView res240Image = (ImageView) resolutionPopupView.findViewById(R.id.resolution_popup_window_blank_image240_view_id);
								if (cur > 240) {
									res240Text.setVisibility(0);
									res240Image.setVisibility(0);
								}

								TextView res360Text = (TextView) resolutionPopupView.findViewById(R.id.resolution_popup_window_360p_text_view_id);
								ImageView res360Image = (ImageView) resolutionPopupView.findViewById(R.id.resolution_popup_window_blank_image360_view_id);
								if (cur > 360) {
									res360Text.setVisibility(0);
									res360Image.setVisibility(0);
								}

								TextView res480Text = (TextView) resolutionPopupView.findViewById(R.id.resolution_popup_window_480p_text_view_id);
								ImageView res480Image = (ImageView) resolutionPopupView.findViewById(R.id.resolution_popup_window_blank_image480_view_id);
								if (cur > 480) {
									res480Text.setVisibility(0);
									res480Image.setVisibility(0);
								}

								TextView res576Text = (TextView) resolutionPopupView.findViewById(R.id.resolution_popup_576p_text_view_id);
								ImageView res576Image = (ImageView) resolutionPopupView.findViewById(R.id.resolution_popup_window_blank_image576_view_id);
								if (cur > 576) {
									res576Text.setVisibility(0);
									res576Image.setVisibility(0);
								}

								TextView res720Text = (TextView) resolutionPopupView.findViewById(R.id.resolution_popup_window_720p_text_view_id);
								ImageView res720Image = (ImageView) resolutionPopupView.findViewById(R.id.resolution_popup_window_blank_image720_view_id);
								if (cur > 720) {
									res720Text.setVisibility(0);
									res720Image.setVisibility(0);
								}

								TextView res960Text = (TextView) resolutionPopupView.findViewById(R.id.resolution_popup_window_960p_text_view_id);
								ImageView res960Image = (ImageView) resolutionPopupView.findViewById(R.id.resolution_popup_window_blank_image960_view_id);
								if (cur > 960) {
									res960Text.setVisibility(0);
									res960Image.setVisibility(0);
								}

								TextView res1080Text = (TextView) resolutionPopupView.findViewById(R.id.resolution_popup_window_1080p_text_view_id);
								ImageView res1080Image = (ImageView) resolutionPopupView.findViewById(R.id.resolution_popup_window_blank_image1080_view_id);
								if (cur > 1080) {
									res1080Text.setVisibility(0);
									res1080Image.setVisibility(0);
								}

								TextView resOrigText = (TextView) resolutionPopupView.findViewById(R.id.resolution_popup_window_original_text_view_id);
								// CalviTec.sourcePath holds the "WxH" text built in message 22,
								// for example "(1920x1080)".
								resOrigText.setText(getString(R.string.cover_activity_original_res_text)+"("+CalviTec.sourcePath+")");

								res240Text.setOnClickListener(new Resolution240ClickListener(CoverActivity.this, resolutionPopupWindow));
								res360Text.setOnClickListener(new Resolution360ClickListener(CoverActivity.this, resolutionPopupWindow));
								res480Text.setOnClickListener(new Resolution480ClickListener(CoverActivity.this, resolutionPopupWindow));
								res576Text.setOnClickListener(new CoverSize576Listener(CoverActivity.this, resolutionPopupWindow));
								res720Text.setOnClickListener(new CoverSize720Listener(CoverActivity.this, resolutionPopupWindow));
								res960Text.setOnClickListener(new CoverSize960Listener(CoverActivity.this, resolutionPopupWindow));
								res1080Text.setOnClickListener(new CoverSize1080Listener(CoverActivity.this, resolutionPopupWindow));
								resOrigText.setOnClickListener(new CoverAutoListener(CoverActivity.this, resolutionPopupWindow));

								// Gravity 85 is BOTTOM|RIGHT, placing the popup 2 px from the
								// right edge and 55 dp from the bottom of the window.
								resolutionPopupWindow.showAtLocation(doTranscodeButton, 85, 2, FileUtils.dpToPx(55.0f));
							}
						}
					}
				}
			});
		playVideoButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "mResultPlayVideoBtn onClick");
					if (status == 101) {
						AppUtils.showToast(CoverActivity.this,R.string.cover_activity_doing_toast_text,0);
					} else {
						if (outputPath == null) {
							AppUtils.showToast(CoverActivity.this,R.string.transcode_activity_infile_null_toast_text,0);
						} else if (!(FileUtils.fileExists(outputPath))) {
							AppUtils.showToast(CoverActivity.this,R.string.cover_activity_transcode_first_toast_text,1);
						} else {
							Intent VideoActionIntent = new Intent("android.intent.action.VIEW");
							VideoActionIntent.setDataAndType(Uri.parse(AppUtils.newBuilder("file://").append(outputPath).toString()), "video/*");
							Intent resolveIntent = VideoActionIntent;
							if (getPackageManager().resolveActivity(resolveIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
								startActivity(VideoActionIntent);
							} else {
								AppUtils.showToast(CoverActivity.this,R.string.transcode_activity_not_found_player_toast_text,0);
							}
						}
					}
				}
			});
		videoInfoButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "mResultVideoInfoBtn onClick");
					if (status == 101) {
						AppUtils.showToast(CoverActivity.this,R.string.transcode_activity_doing_toast_text,0);
					} else {
						if (outputPath == null) {
							AppUtils.showToast(CoverActivity.this,R.string.transcode_activity_infile_null_toast_text,0);
						} else if (!(FileUtils.fileExists(outputPath))) {
							AppUtils.showToast(CoverActivity.this,R.string.cover_activity_transcode_first_toast_text,1);
						} else {

							// The dialog is shown first so that its views exist, and the handler
							// fills them after a 100 ms delay through message -100.
							AlertDialog videoInfoDialog = new AlertDialog.Builder(CoverActivity.this, R.style.MyAlertDialog).show();

							fileNameText = (TextView) AppUtils.inflateInto(videoInfoDialog,R.layout.transcode_activity_video_info,true,R.id.video_info_popup_file_name_text_view_id);
							fileSizeText = (TextView) videoInfoDialog.getWindow().findViewById(R.id.video_info_popup_file_size_text_view_id);

							TextView averageRateText = (TextView) videoInfoDialog.getWindow().findViewById(R.id.video_info_popup_reduce_rate_text_view_id);
							resolutionText = (TextView) AppUtils.findInDialog(averageRateText, 8, videoInfoDialog, R.id.video_info_popup_resolution_text_view_id);
							frameRateText = (TextView) AppUtils.findInDialog((TextView) videoInfoDialog.getWindow().findViewById(R.id.video_info_popup_framerate_text_view_id), 8, videoInfoDialog, R.id.video_info_popup_duration_text_view_id);
							bpsText = (TextView) videoInfoDialog.getWindow().findViewById(R.id.video_info_popup_bps_text_view_id);
							dateText = (TextView) videoInfoDialog.getWindow().findViewById(R.id.video_info_popup_file_date_text_view_id);
							pathText = (TextView) videoInfoDialog.getWindow().findViewById(R.id.video_info_popup_file_path_text_view_id);

							progressHandler.sendEmptyMessageDelayed(-100, 100);
						}
					}
				}
			});
		shareButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "mResultShareVideoBtn onClick");
					if (status == 101) {
						AppUtils.showToast(CoverActivity.this,R.string.cover_activity_doing_toast_text,0);
					} else {
						if (outputPath == null) {
							AppUtils.showToast(CoverActivity.this,R.string.transcode_activity_infile_null_toast_text,0);
						} else if (!(FileUtils.fileExists(outputPath))) {
							AppUtils.showToast(CoverActivity.this,R.string.cover_activity_transcode_first_toast_text,1);
						} else {
							Intent shareVidIntent = AppUtils.newIntent("android.intent.action.SEND");
							// Shares the output as a file URI in EXTRA_STREAM through the system
							// chooser.
							shareVidIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(outputPath)));
							shareVidIntent.setType("video/*");
							startActivity(Intent.createChooser(shareVidIntent, getResources().getText(R.string.transcode_activity_result_share_btn_text)));
						}
					}
				}
			});

		mResultManageVoutBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Log.v("CoverActivity", "mResultManageVoutBtn onClick");
					if (status == 101) {
						AppUtils.showToast(CoverActivity.this,R.string.cover_activity_doing_toast_text,0);
					} else {
						startActivity(new Intent(CoverActivity.this,ManageVoutActivity.class).setAction("android.intent.action.MAIN").putExtra("from", "CoverActivity"));
					}
				}
			});
		// Set last, once every view and listener is in place; it marks the activity as idle.
		status = 100;
	}

	@Override
	public void onDestroy() {
		// Releases the binding, the receiver, any pending frame grab and the open retriever, each
		// only if present.
		super.onDestroy();
		if (serviceConnection!=null){
			unbindService(serviceConnection);
		}
		if (finishReceiver!=null){
			unregisterReceiver(finishReceiver);
		}
		if (frameHandler != null) {
			frameHandler.removeCallbacks(frameRunnable);
		}
		if (frameRetriever != null) {
			FileUtils.releaseRetriever(frameRetriever, null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// A running job asks the service to go foreground so it can continue while this activity
		// is in the background; onResume reverses this.
		if (status==101){
			if (transcodeBinder!=null){
				transcodeBinder.startServiceForeground(CoverActivity.class);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CalviTec.checkBackgroundTimeout();
		MobclickAgent.onResume(this);
		// Called on every resume when the binder is available, even if no job moved the service to
		// the foreground.
		if (null != transcodeBinder) {
			transcodeBinder.stopServiceForeground();
		}

	}


	/**
	 * Receives the binder from the service bind started in onCreate.
	 */
	public class TranscodeServiceConnection implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			transcodeBinder = (TranscodeBinderInterface) service;
			Log.v("CoverActivity","onServiceConnected , mTranscodeBinder is "+transcodeBinder);
			// A URI saved before binding is loaded now, because loadVideo needs the binder to run
			// its probe.
			if (pendingUri!=null){
				loadVideo(pendingUri);
				pendingUri=null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	/**
	 * Builds the output path in a "cn.calvitec/covervout/" folder named after the input's base
	 * name, records outputName and outputFormat as fields, and returns the path with an extension
	 * from addFormatExtension.
	 */
	public final String buildOutputPath(String mInFilePath) {
		File docDir;
		// The app-specific movies directory is used only with scoped storage on SDK above 29;
		// otherwise the shared external storage root is used.
		if (Build.VERSION.SDK_INT > 29 &&  scopedStorage){
			docDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		}else{
			docDir = Environment.getExternalStorageDirectory();
		}

		File v_out_dir = new File(docDir, "cn.calvitec/covervout/");
		// Created on demand; the result of mkdirs is not checked.
		if (!v_out_dir.exists()) {
			v_out_dir.mkdirs();
		}
		String baseName =FileUtils.getBaseName(mInFilePath);
		String outPath = AppUtils.appendPath(v_out_dir, new StringBuilder(),"/", baseName);
		// An empty appLabel gives the suffix "_MIO". Example: clip.mov becomes
		// .../cn.calvitec/covervout/clip_MIO plus the extension.
		String outputName = CalviTec.appLabel != null && CalviTec.appLabel.length() > 0 ? AppUtils.substringInto(CalviTec.appLabel, 0, 6, AppUtils.newBuilder(outPath,"_")) : AppUtils.concat(outPath, "_MIO");

		// outputFormat stores the input's extension, while the returned file's suffix comes from
		// CalviTec.viewCount.
		String type = FileUtils.getExtension(mInFilePath);
		String selectedOutFormat = type;

		AppUtils.logValue(AppUtils.concatAll("type is ", type, ",outfileName is ", outputName, ",selectedOutFormat is "), CalviTec.viewCount, "CoverActivity");

		this.outputName = outputName;
		this.outputFormat =selectedOutFormat;

		return addFormatExtension(outputName);
	}

	/**
	 * Maps CalviTec.viewCount to a container suffix; 106 and any unlisted value fall back to
	 * ".mp4".
	 */
	public final String addFormatExtension(String outPath) {
		switch (CalviTec.viewCount) {
			case 101:return AppUtils.concat(outPath, ".mp4");
			case 102:return AppUtils.concat(outPath, ".flv");
			case 103:return AppUtils.concat(outPath, ".ts");
			case 104:return AppUtils.concat(outPath, ".3gp");
			case 105:return AppUtils.concat(outPath, ".mkv");
			case 107:return AppUtils.concat(outPath, ".webm");
			default:return AppUtils.concat(outPath, ".mp4");
		}
	}

	/**
	 * Called by the service with a progress value. It forwards that value to progressHandler so
	 * the UI changes run on the main thread.
	 */
	@Override
	public void onIndex(int progress){
		AppUtils.logValue(new StringBuilder().append("onListener progress is ").append(progress).append(",mStatus "), transcodeStage,"CoverActivity");
		// -200 always passes through as a failure, whatever the stage.
		if (progress == -200){
			Message stopMessage = new Message();
			stopMessage.what = -200;
			progressHandler.sendMessage(stopMessage);
			return;
		}
		if (progress >= 100) {
			// Completion of the middle stages is held back. Example: while stage 105 scales
			// raw.mp4, a progress of 100 is dropped; onAction then moves to 106, and the concat
			// run's 100 reaches the handler and finishes the job.
			if (transcodeStage != 104 && transcodeStage != 105) {
				progressHandler.sendEmptyMessage(progress);
			}
		} else {
			progressHandler.sendEmptyMessage(progress);
		}
	}

	/**
	 * Called when an ffmpeg run exits and advances the chain by one stage; at stage 106 or any
	 * other value it does nothing.
	 */
	@Override
	public void onAction(){
		AppUtils.logValue(AppUtils.newBuilder("onExit mStatus "), transcodeStage,"CoverActivity");

		if (transcodeStage == 104) {
			// The stage is advanced before the next run starts, so that this run's own exit is
			// seen as the end of scaling.
			transcodeStage = 105;
			String infilePath = inputPath;
			Log.v("CoverActivity", "doScaleRawVideo");

			argCount = 0;
			commandArgs[argCount++] = "ffmpeg";
			commandArgs[argCount++] = "-y";
			commandArgs[argCount++] = "-i";
			commandArgs[argCount++] = infilePath;
			commandArgs[argCount++] = "-vf";

			String outSizeString = null;
			// With "90" or "270" in CalviTec.locale, the two sizes are swapped in the scale
			// filter; otherwise timeoutSeconds is the width and retryLimit the height, for example
			// scale=1280:720.
			if (null != CalviTec.locale && CalviTec.locale.length() > 0
					&& (CalviTec.locale.contains("90") || CalviTec.locale.contains("270"))) {
				outSizeString = AppUtils.newBuilder("scale=").append(CalviTec.retryLimit).append(":").append(CalviTec.timeoutSeconds).toString();
			} else {
				outSizeString = AppUtils.newBuilder("scale=").append(CalviTec.timeoutSeconds).append(":").append(CalviTec.retryLimit).toString();
			}

			commandArgs[argCount++] = outSizeString;
			commandArgs[argCount++] = "-c:v";
			commandArgs[argCount++] = "libx264";
			commandArgs[argCount++] = "-preset";
			commandArgs[argCount++] = "medium";
			commandArgs[argCount++] = "-crf";
			commandArgs[argCount++] = "23";
			commandArgs[argCount++] = "-c:a";
			commandArgs[argCount++] = "aac";
			commandArgs[argCount++] = "-r";
			// The larger of the two probed rates, rounded; 29.97 and 0 give "30".
			commandArgs[argCount++] = String.valueOf(Math.round(Math.max(frameRateValue.floatValue(),(float)frameRateInt)));
			// Written to the cache directory, where the concat stage expects it.
			commandArgs[argCount++] = FileUtils.getCacheDir()+"/raw.mp4";
			AppUtils.logWithTag(AppUtils.newBuilder("doScaleRawVideo : command line : "), Arrays.toString(commandArgs), "CoverActivity");
			if (transcodeBinder!=null){
				// The exit callback is set here so that the end of this run calls onAction again
				// with stage 105.
				transcodeBinder.setExitThreadCallback(this);
				transcodeBinder.setProgressCallback(this);
				transcodeBinder.doFFmpegTranscode(commandArgs, argCount);
			}

		} else if (transcodeStage == 105){
			// Set before starting, so the progress of 100 from this final run is no longer
			// filtered by onIndex.
			transcodeStage = 106;
			String output = outputPath;
			Log.d("CoverActivity","doConcatVideo");
			String coverEncodedVideo = FileUtils.getCacheDir()+"/cover.mp4";
			String croppedVideo = FileUtils.getCacheDir()+"/raw.mp4";
			String filePath = FileUtils.getCacheDir()+"/filelist.txt";
					
			// The list is rebuilt each run. The concat demuxer reads one "file '<path>'" line per
			// input, in order, so cover.mp4 plays before raw.mp4.
			FileUtils.deleteFile(filePath);
			FileUtils.appendToFile(filePath, "file '"+coverEncodedVideo+"'\r\n");
			FileUtils.appendToFile(filePath, "file '"+croppedVideo+"'\r\n");
			
			argCount = 0;
			commandArgs[argCount++] = "ffmpeg";
			commandArgs[argCount++] = "-y";
			commandArgs[argCount++] = "-f";
			commandArgs[argCount++] = "concat";
			commandArgs[argCount++] = "-safe";
			// "-safe 0" lets the list use absolute cache paths.
			commandArgs[argCount++] = "0";
			commandArgs[argCount++] = "-i";
			commandArgs[argCount++] = filePath;
			commandArgs[argCount++] = "-max_muxing_queue_size";
			commandArgs[argCount++] = "1024";
			commandArgs[argCount++] = "-c";
			// Stream copy joins the inputs without re-encoding; raw.mp4 was encoded with libx264
			// and aac in the previous stage.
			commandArgs[argCount++] = "copy";
			commandArgs[argCount++] = "-fflags";
			// +genpts regenerates missing timestamps, and avoid_negative_ts 1 shifts them to start
			// at zero so the joined parts line up.
			commandArgs[argCount++] = "+genpts";
			commandArgs[argCount++] = "-avoid_negative_ts";
			commandArgs[argCount++] = "1";

			commandArgs[argCount++] = output;
			AppUtils.logWithTag(AppUtils.newBuilder("doConcatVideo : command line : "), Arrays.toString(commandArgs), "CoverActivity");
			if (transcodeBinder!=null){
				// Only the progress callback is set; the exit callback from the scale stage stays
				// registered, and its next onAction call sees stage 106 and does nothing.
				transcodeBinder.setProgressCallback(this);
				transcodeBinder.doFFmpegTranscode(commandArgs, argCount);
			}
		}
	}

	/**
	 * Probe results can arrive off the main thread, so the code and value are wrapped in a Message
	 * with the value under "value" and handled by messageHandler.
	 */
	@Override
	public void onNameResult(int CALLBACK_METHOD_NAME,String name){
        Message mMessage = new Message();
        mMessage.what = CALLBACK_METHOD_NAME;
        Bundle mBundle = new Bundle();
        mBundle.putString("value",name);
        mMessage.setData(mBundle);
        messageHandler.sendMessage(mMessage);
	}

	/**
	 * Applies one probe field per message code. Several codes write static CalviTec fields that
	 * later steps read: width and height for sizing, locale for the scale order, appLabel for the
	 * output name.
	 */
	public Handler messageHandler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message pMessage) {
				int miCode = pMessage.what;
				String strValue = pMessage.getData().getString("value");
				switch (pMessage.what){
					case 11:
						// Copies videoPath's extension into CalviTec.appChannel, but only if it is
						// non-empty.
						String executeApkName = FileUtils.getExtension(videoPath);
						if (executeApkName != null && executeApkName.length() > 0) {
							CalviTec.appChannel = executeApkName;
						}
						break;
					case 12:
						// Read by the transcode button, which starts only when this is above 0.
						probeResult = Integer.parseInt(strValue);
						break;
						
					case 14:
						if (strValue != null && strValue.length() > 0) {
							// The value is a byte count. appLabel becomes the decimal CRC32 of the
							// localized "file size" label plus the formatted size, so files of
							// equal size get the same suffix; outputPath is rebuilt with it.
							long _lastCheckTime = Long.parseLong(strValue);
							CalviTec.lastCheckTime = _lastCheckTime;

							String fi = getString(R.string.main_activity_filesize_text)+FileUtils.formatSize(_lastCheckTime);
							CRC32 csc = new CRC32();
							csc.update(fi.getBytes());   
							CalviTec.appLabel = String.valueOf(csc.getValue());

							outputPath = buildOutputPath(inputPath);
							// The status view may not exist yet, hence the null check.
							if (statusText!=null){
								statusText.setText(getString(R.string.cover_activity_do_transcode_note_text));
							}
						}
						break;

					case 17:
						if (strValue != null && strValue.length() > 0) {
							// Also passed to CalviTec.setLayoutMode, and used by the seek bar to
							// turn a percentage into milliseconds.
							videoDurationMs = Integer.parseInt(strValue);
							CalviTec.setLayoutMode(videoDurationMs);
							AppUtils.logValue(new StringBuilder().append("mFFDurationInMs is "), videoDurationMs,"CoverActivity");
						}
						break;

					case 20:
						if (strValue != null && strValue.length() > 0) {
							CalviTec.outputDirectory = strValue;
						}
						break;

					case 21:
						// When the probe reports no width, the file is read directly with
						// MediaMetadataRetriever. If both fail, CalviTec.width keeps its earlier
						// value.
						if (strValue == null || strValue.length() == 0) {
							MediaMetadataRetriever mmrw = new MediaMetadataRetriever();
							try {
								mmrw.setDataSource(videoPath);
								strValue = mmrw.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
							}catch (IllegalArgumentException med){
								AppUtils.logWithTag("handleMessage : 21 , mmr IllegalArgumentException", med,"CoverActivity");
							}finally {
								FileUtils.releaseRetriever(mmrw, null);
							}
						}
						// Stored before parsing, so the "WxH" label in message 22 uses the text
						// even when it is not a number.
						widthText=strValue;
						try {
							videoWidth = Integer.parseInt(strValue);
						//保存视频实际宽度
							CalviTec.width = videoWidth;
						}catch (NumberFormatException nfe){
							AppUtils.logWithTag("handleMessage : 21 , parseInt NumberFormatException", nfe,"CoverActivity");
						}
						break;

					case 22:
						// Mirrors message 21 for the height, with the same MediaMetadataRetriever
						// fallback.
						if (strValue == null || strValue.length() == 0) {
							MediaMetadataRetriever mmrh = new MediaMetadataRetriever();
							try {
								mmrh.setDataSource(videoPath);
								strValue = mmrh.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
							}catch (IllegalArgumentException med){
								AppUtils.logWithTag("handleMessage : 22 , mmr IllegalArgumentException", med,"CoverActivity");
							}finally {
								FileUtils.releaseRetriever(mmrh, null);
							}
						}
						try {
							videoHeight = Integer.parseInt(strValue);
						//保存视频实际高度
							CalviTec.height = videoHeight;
						}catch (NumberFormatException nfe){
							AppUtils.logWithTag("handleMessage : 22 , parseInt NumberFormatException", nfe,"CoverActivity");
						}

						// Combines with widthText from message 21, for example "1920" and "1080"
						// give "1920x1080"; this relies on message 21 being handled first.
						if (strValue != null && strValue.length() > 0) {
							CalviTec.sourcePath = AppUtils.buildString(new StringBuilder(), widthText, "x", strValue);
						}
						break;

					case 24:
						if (strValue != null && strValue.length() > 0) {
							// Stored only when non-empty, so an empty value keeps the earlier one;
							// the same rule holds for 30, 33, 51 and 52.
							CalviTec.targetPath = strValue;
						}
						break;

					case 30:
						if (strValue != null && strValue.length() > 0) {
							CalviTec.cachePath = strValue;
						}
						break;
					case 33:
						if (strValue != null && strValue.length() > 0) {
							// loadVideo resets this to "" before probing, so a file without this
							// value does not inherit the previous file's.
							CalviTec.locale = strValue;
						}
						break;
					case 51:
						if (strValue != null && strValue.length() > 0) {
							frameRateValue = Float.valueOf(strValue);
						}
						break;	
					case 52:
						if (strValue != null && strValue.length() > 0) {
							// Integer.valueOf throws NumberFormatException on text that is not a
							// whole number, such as "29.97".
							frameRateInt = Integer.valueOf(strValue);
						}
						break;	
					default:break;
				}
				return false;
			}
		});

		
	
	/**
	 * Grabs the frame at timeMs and shows it in the crop view. applyCrop true refits the crop
	 * ratio, as after loading; false keeps the user's crop frame, as while scrubbing.
	 */
	public final void seekToFrame(final boolean applyCrop, long timeMs) {
		// Captured on the calling thread before the grab is posted, so the frame the user
		// currently sees is what gets restored.
		cropRect = cropImageView.getActualCropRect();

		// The runnable is built once and kept. It reads seekTimeMs and seekApplyCrop when it runs,
		// so when several seeks are posted, each run uses the latest values.
		if (frameRunnable == null) {
			frameRunnable = new Runnable(){
				public void run() {
					if (!seekApplyCrop) {
						cropImageView.initialFrameRect = cropRect;
					}
					// getFrameAtTime takes microseconds, hence the factor of 1000; OPTION_CLOSEST
					// asks for the exact frame rather than the nearest sync frame.
					Bitmap bitmap = frameRetriever.getFrameAtTime(seekTimeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
					if (bitmap != null) {
						// A mutable ARGB_8888 copy is kept and the retriever's bitmap is recycled
						// right away, so only one full frame is held.
						frameBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
						bitmap.recycle();
						//如果用户当前选则的是从界面裁剪
						if (fromFrameRadio.getId() == fromRadioGroup.getCheckedRadioButtonId()) {
							cropImageView.setImageBitmap(frameBitmap);
						}

						if (seekApplyCrop) {
							applyCropMode();
						}
					}
				}
			};
		}
		seekTimeMs = timeMs;
		seekApplyCrop = applyCrop;
		// With no opened video the request is dropped, but seekTimeMs and seekApplyCrop are still
		// updated.
		if (frameHandler != null) {
			frameHandler.post(frameRunnable);
		}
	}

	/**
	 * Opens a picked video: it resolves the real path, opens a frame retriever, resets the
	 * per-video state and controls, shows frame 0, then starts ffprobe through the service. The
	 * probe output comes back through onNameResult.
	 */
	public final void loadVideo(Uri inputVidUri){
		videoPath = FileUtils.getRealPath(this, inputVidUri);
		Log.d("CoverActivity", AppUtils.newBuilder("getDataString is ").append(inputVidUri.getPath().toString()).toString());
		AppUtils.logWithTag(new StringBuilder().append("videoUrlPath is "), videoPath,"CoverActivity");
		// An unresolvable URI shows a toast and leaves the previous video's state unchanged.
		if (videoPath == null || videoPath.isEmpty() || videoPath.length() == 0) {
			Toast.makeText(CoverActivity.this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_SHORT).show();
			return;
		}
		videoImageView.setVisibility(View.INVISIBLE);

		// The previous retriever is released before opening a new one; an IOException from close
		// is rethrown unchecked through sneakyThrow.
		if (frameRetriever != null) {
			try {
				frameRetriever.release();
				frameRetriever.close();
			} catch (IOException e) {
				throw CoverActivity.<RuntimeException>sneakyThrow(e);
			}
		}
		frameRetriever = new MediaMetadataRetriever();
		try {
			frameRetriever.setDataSource(videoPath);
		} catch (IllegalArgumentException e) {
			// Clearing the handler keeps seekToFrame from posting grabs against the retriever that
			// failed to open.
			frameHandler = null;
			Toast.makeText(CoverActivity.this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_SHORT).show();
			return;
		}
		frameHandler =new Handler();

		if (videoPath == null || videoPath.isEmpty() || videoPath.length() == 0) {
			return;
		}
		// Probe-derived values are cleared so that fields the new file's probe does not report
		// start from a known value.
		CalviTec.locale = "";
		inputPath = videoPath;
		CalviTec.deviceModel = inputPath;
		noInputFile = false;
		frameRateValue = 0.0f;
		frameRateInt = 0;

		cropImageView.setMinFrameSizeInPx(120);
		cropImageView.setHandleSizeInDp(12);
		cropImageView.setInitialFrameScale(1.0f);
		// Checking these radios fires their listeners, which resets the crop source to frame mode
		// and the interval to cover only.
		fromRadioGroup.check(fromFrameRadio.getId());
		durationRadioGroup.check(coverOnlyRadio.getId());
		intervalMs = 0;
		timeSeekBar.setProgress(0);
		// Grabs the first frame with applyCrop true, so the crop ratio is fitted to the new
		// video's frame size.
		seekToFrame(true, 0);

		if (Build.VERSION.SDK_INT > 29&&scopedStorage)  {
						int vfd = 0;
						ParcelFileDescriptor openFileDescriptorInput = null;
						try {
							// detachFd takes the descriptor out of the ParcelFileDescriptor, so
							// its number stays open for ffprobe after the wrapper is gone.
							openFileDescriptorInput = getContentResolver().openFileDescriptor(inputVidUri, "r");
							if (openFileDescriptorInput != null) {
								vfd = openFileDescriptorInput.detachFd();
							}
						} catch (FileNotFoundException e) {
							Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_LONG).show();
							return;
						}
						argCount = 0;
						commandArgs[argCount++] = "ffprobe";
						commandArgs[argCount++] = "-threads";
						commandArgs[argCount++] = String.valueOf(cpuCount);
						commandArgs[argCount++] = "-show_format";
						commandArgs[argCount++] = "-show_streams";
						commandArgs[argCount++] = "-i";
						commandArgs[argCount++] = AppUtils.appendFd(vfd, AppUtils.newBuilder("file://parcelFd:"));
						if (transcodeBinder!=null){
							// The media info callback is set before the probe starts so that
							// results reach onNameResult; without a bound service no probe runs,
							// and probeResult keeps its earlier value.
							transcodeBinder.setMediaInfoCallback(this);
							transcodeBinder.doFFmpegProbe(commandArgs, argCount);
						}
					} else {
						// Outside scoped storage the probe reads the resolved path directly.
						String localString2 = videoPath;
						argCount = 0;
						commandArgs[argCount++] = "ffprobe";
						commandArgs[argCount++] = "-threads";
						commandArgs[argCount++] = String.valueOf(cpuCount);
						commandArgs[argCount++] = "-show_format";
						commandArgs[argCount++] = "-show_streams";
						commandArgs[argCount++] = "-i";
						commandArgs[argCount++] = localString2;
						if (transcodeBinder!=null){
							transcodeBinder.setMediaInfoCallback(this);
							transcodeBinder.doFFmpegProbe(commandArgs, argCount);
						}
					}	
	}

	//将受检异常原样抛出，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, and the cast is erased at runtime,
		// so the original checked exception is thrown unchanged while javac treats it as
		// unchecked; the method never returns normally.
		throw (T) thrown;
	}

}
