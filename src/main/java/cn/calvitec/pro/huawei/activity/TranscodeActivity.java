/*
 * Runs one video transcode and shows its progress and result. The transcode settings come from
 * static CalviTec fields, and the work is done by a bound Transcode service. onCreate binds the
 * service, derives the output path and wires the buttons. Either start button calls startTranscode
 * or startTestTranscode. These fill commandArgs through the add*Args helpers and hand the array to
 * transcodeBinder, with this activity as the progress callback. The service reports back through
 * onIndex. onIndex posts each code to handler, which treats 0 and up as a percentage, -100 as
 * "fill the info dialog" and -200 as failure. transcodeState decides which buttons act while a run
 * is active.
 */
package cn.calvitec.pro.huawei.activity;

import android.annotation.SuppressLint;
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
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.listener.RightPopupMenu;
import app.ui.listener.ShareAppClickListener;
import app.ui.listener.ContactQqClickListener;
import app.ui.listener.WebsiteClickListener;
import app.ui.listener.OpenWebsiteClickListener;
import app.ui.listener.WebsitePopup;
import app.ui.listener.TranscodeRenameListener;
import app.ui.listener.TranscodeConfirmListener;
import app.ui.callback.IndexCallback;
import app.dialogs.MediaScanHelper;
import app.dialogs.CustomDialog;

import app.util.FileUtils;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;
import cn.calvitec.pro.huawei.util.CircularProgressView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Implements IndexCallback so that it can pass itself to the service in setProgressCallback and
 * receive codes through onIndex.
 */
public class TranscodeActivity extends Activity implements IndexCallback {

	private static final String TAG = "TranscodeActivity";
	public CalviTec mediaConfig;
	/**
	 * Copied from CalviTec.deviceModel in onCreate. When it is null, inputMissing is set and no
	 * output path is derived.
	 */
	public String inputPath;
	/**
	 * The output path without an extension. outputPath is this value after appendExtension, and
	 * that is the path passed to ffmpeg, the player, the share sheet and the info dialog.
	 */
	public String outputName;
	public String outputPath;
	public String fileType;

	public TextView transcodingTextView;

	/* 图标控件 头部 */
	public ImageView backImageView;
	public ImageView moreImageView;
	/* 导航控件 底部 */
	public Button prevButton;
	public Button testButton;
	public Button doTranscodeButton;
	/* 圆环进度条控件 */
	public CircularProgressView progressView;
	public TextView progressTextView;
	/* 底部结果控件 */
	public Button resultBackButton;
	public Button playVideoButton;
	public Button videoInfoButton;
	public Button shareButton;
	public Button manageVoutButton;
	public Button moreButton;

	/* 输出文件路径编辑框 */
	public EditText outfilePathEditText;

	/* 转码状态描述 */
	public int transcodeState;
	private static final int STATE_START = 100;
	private static final int STATE_TRANSING = 101;
	private static final int STATE_END = 102;

	/**
	 * These message codes are negative, so they never equal a progress value. Every other code
	 * falls into the handler's progress branch.
	 */
	private static final int handlerIndexVideoInfo = -100;
	private static final int handlerIndexTranscodeError = -200;
	/* 视频信息 */
	public TextView fileNameTextView;
	public TextView fileSizeTextView;
	public TextView reduceRateTextView;
	public TextView resolutionTextView;
	public TextView framerateTextView;
	public TextView durationTextView;
	public TextView bpsTextView;
	public TextView fileDateTextView;
	public TextView filePathTextView;

	public String duration;
	public String frameRate;
	public String bitrate;
	public int videoWidth;
	public int videoHeight;

	/* 服务 和 接口 */
	public TranscodeBinderInterface transcodeBinder;
	public Intent serviceIntent;
	public TranscodeServiceConnection serviceConnection;

	/* 命令行参数 */
	public String[] commandArgs = new String[256];
	public int argIndex;

	/**
	 * Set in onCreate when there is no input path. While it is true, both start buttons show a
	 * toast and return before touching the file system.
	 */
	public boolean inputMissing = false;
	/* 是否试转码 */
	public boolean testTranscode = false;

	public Handler handler;

	public boolean resumePending = false;

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset here. onResume then calls CalviTec.checkBackgroundTimeout.
		CalviTec.backgroundTimestamp = 0L;
		// The same action string is sent by finishActivte, so the result-back button closes this
		// screen through this receiver and not through a direct finish().
		registerReceiver(finishActivityBroadcastReceiver, new IntentFilter(
				"cn.calvitec.pro.huawei.finish.activity"));

		serviceConnection = new TranscodeServiceConnection();
		serviceIntent = new Intent(TranscodeActivity.this, Transcode.class);
		// BIND_AUTO_CREATE starts the service if needed. onServiceConnected fills transcodeBinder
		// later, and until then no transcode can start.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// Android requires window features to be requested before setContentView, and
		// setFeatureInt can only apply the custom title layout after the content is set, so these
		// three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_transcode);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.transcode_activity_title_bar);

		TextView titleTextView = (TextView) this
				.findViewById(R.id.transcode_activity_trascode_text_view);
		// CalviTec.batchSize picks the work mode shown in the title: 0 is auto, 1 is shortcut and
		// 2 is pro. Any other value is shown as auto, and the command builders also treat it as
		// auto.
		if (CalviTec.batchSize == 0) {
			titleTextView.setText(this
					.getString(R.string.transcode_activity_title_text)
					+ this.getString(R.string.auto_work_mode_string_text));
		} else if (CalviTec.batchSize == 1) {
			titleTextView.setText(this
					.getString(R.string.transcode_activity_title_text)
					+ this.getString(R.string.shortcut_work_mode_string_text));
		} else if (CalviTec.batchSize == 2) {
			titleTextView.setText(this
					.getString(R.string.transcode_activity_title_text)
					+ this.getString(R.string.pro_work_mode_string_text));
		} else {
			titleTextView.setText(this
					.getString(R.string.transcode_activity_title_text)
					+ this.getString(R.string.auto_work_mode_string_text));
		}

		// The screen stays on for the whole screen session. The handler clears this flag at
		// completion only when the isKeepScreenOn preference is false.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mediaConfig = CalviTec.instance;

		this.outfilePathEditText = (EditText) this
				.findViewById(R.id.transcode_activity_outfile_path_edit_text_id);

		inputPath = CalviTec.deviceModel;
		if (inputPath == null) {
			inputMissing = true;
		} else {
			inputMissing = false;

			// Output always goes under cn.calvitec/vout on external storage. The directory is
			// created here so that ffmpeg can write into it.
			File path = new File(Environment.getExternalStorageDirectory(),
					"cn.calvitec/vout/");
			if (!path.exists()) {
				path.mkdirs();
			}

			String srcFileName = FileUtils.getSrcPath(inputPath);

			// The output name is <external storage>/cn.calvitec/vout/<source name>, followed by "_"
			// and up to the first six characters of appLabel, or "_MIO" when appLabel is empty.
			// appendExtension then adds the extension.
			outputName = path + "/" + srcFileName;
			if (CalviTec.appLabel != null
					&& CalviTec.appLabel.length() > 0) {
				StringBuilder sb = new StringBuilder(outputName);
				sb.append("_");
				sb.append(CalviTec.appLabel.substring(0,
						Math.min(6, CalviTec.appLabel.length())));
				outputName = sb.toString();
			} else {
				outputName += "_MIO";
			}

			// Used only in the log line below.
			fileType = FileUtils.getVideoType(inputPath);
			Log.v(TAG, "type is " + fileType + ",outfileName is " + outputName
					+ ",selectedOutFormat is " + CalviTec.viewCount);

			// For example, outputName ".../vout/clip_MIO" with batchSize 2 and viewCount 102 gives
			// ".../vout/clip_MIO.flv". In any other mode it gives ".../vout/clip_MIO.mp4".
			outputPath = appendExtension(outputName);
			String voutPathEdit = Environment.getExternalStorageDirectory()
					.toString();
			// Shows the path relative to the storage root. For example,
			// "/storage/emulated/0/cn.calvitec/vout/x_MIO.mp4" is shown as
			// "/cn.calvitec/vout/x_MIO.mp4".
			outfilePathEditText.setText(outputPath.replace(voutPathEdit, ""));

		}

		this.transcodingTextView = (TextView) this
				.findViewById(R.id.transcode_activity_transcoding_text_view_id);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		LinearLayout linearLayout = (LinearLayout) this
				.findViewById(R.id.transcode_activity_ads_id);

		backImageView = (ImageView) this
				.findViewById(R.id.transcode_activity_back_image_view);
		moreImageView = (ImageView) this
				.findViewById(R.id.transcode_activity_more_image_view);
		prevButton = (Button) this
				.findViewById(R.id.transcode_activity_prev_btn_id);
		testButton = (Button) this
				.findViewById(R.id.transcode_activity_test_btn_id);
		ImageView blankImageView = (ImageView) this
				.findViewById(R.id.main_activity_blank_image_view11_id);
		// Only pro mode shows the test button, along with the spacer image next to it.
		if (CalviTec.batchSize == 2) {
			testButton.setVisibility(View.VISIBLE);
			blankImageView.setVisibility(View.VISIBLE);
		}
		doTranscodeButton = (Button) this
				.findViewById(R.id.transcode_activity_do_transcode_btn_id);
		progressView = (CircularProgressView) this
				.findViewById(R.id.transcode_activity_progress_id);
		progressTextView = (TextView) this
				.findViewById(R.id.transcode_activity_progress_text_view_id);

		resultBackButton = (Button) this
				.findViewById(R.id.transcode_activity_result_back_main_activity_btn_id);
		playVideoButton = (Button) this
				.findViewById(R.id.transcode_activity_result_play_video_btn_id);
		videoInfoButton = (Button) this
				.findViewById(R.id.transcode_activity_result_video_info_btn_id);
		shareButton = (Button) this
				.findViewById(R.id.transcode_activity_result_share_btn_id);

		manageVoutButton = (Button) this
				.findViewById(R.id.transcode_activity_manage_vout_btn_id);
		moreButton = (Button) this
				.findViewById(R.id.transcode_activity_more_btn_id);
		Button gameButton = (Button) this
				.findViewById(R.id.transcode_activity_game_btn_id);
		Button shopButton = (Button) this
				.findViewById(R.id.transcode_activity_gift_btn_id);

		// Unlike the previous button and the back key, this icon finishes at once, even while a
		// transcode is running.
		backImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mBackImageView onClick");
				finish();
			}
		});

		moreImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mMoreImageView onClick");
				new RightPopupMenu(TranscodeActivity.this, moreImageView).showPopup();
			}
		});

		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mPrevStepBtn onClick");
				// While a run is active, leaving needs confirmation in the interrupt dialog.
				// Otherwise the screen simply finishes.
				if (transcodeState == STATE_TRANSING) {
					showInterruptDialog();
				} else {
					finish();
				}
			}
		});

		doTranscodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mDoTranscodeBtn onClick");
				testTranscode = false;
				if (transcodeState == STATE_TRANSING) {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_doing_toast_text,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Both cases refuse to start. The length of the path box only decides which toast
				// is shown: a length over 5 gives the null-input message and anything shorter
				// gives the invalid-input message.
				if (inputMissing) {
					if (outfilePathEditText != null
							&& outfilePathEditText.getText() != null
							&& outfilePathEditText.getText().length() > 5) {

						Toast.makeText(
								getApplicationContext(),
								R.string.transcode_activity_infile_null_toast_text,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								getApplicationContext(),
								R.string.transcode_activity_infile_invalid_toast_text,
								Toast.LENGTH_LONG).show();
					}
					return;
				}

				// When the target already exists, the overwrite dialog takes over. Its rename and
				// confirm listeners decide what happens next, and the state is not changed here.
				File f = new File(outputPath);
				if (f.exists()) {
					showOverwriteDialog(TranscodeActivity.this);
				} else {
					// The state is set before the call so that a second tap is refused.
					// startTranscode puts it back to STATE_START when the service is not bound
					// yet.
					transcodingTextView
							.setText(R.string.transcode_activity_transcoding_text);
					transcodeState = STATE_TRANSING;
					progressTextView.setText("0%");
					progressView.setProgress(0);
					startTranscode(TranscodeActivity.this, inputPath, outputPath);
				}

			}
		});

		testButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mTestTranscodeBtn onClick");
				testTranscode = true;
				if (transcodeState == STATE_TRANSING) {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_doing_toast_text,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (inputMissing) {
					if (outfilePathEditText != null
							&& outfilePathEditText.getText() != null
							&& outfilePathEditText.getText().length() > 5) {

						Toast.makeText(
								getApplicationContext(),
								R.string.transcode_activity_infile_null_toast_text,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								getApplicationContext(),
								R.string.transcode_activity_infile_invalid_toast_text,
								Toast.LENGTH_LONG).show();
					}
					return;
				}

				// Same checks and overwrite path as the transcode button. Only the start call
				// differs: the test run limits the output to five seconds.
				File f = new File(outputPath);
				if (f.exists()) {
					showOverwriteDialog(TranscodeActivity.this);
				} else {
					transcodingTextView
							.setText(R.string.transcode_activity_transcoding_text);
					transcodeState = STATE_TRANSING;
					progressTextView.setText("0%");
					progressView.setProgress(0);
					startTestTranscode(TranscodeActivity.this, inputPath, outputPath);
				}

			}
		});

		resultBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mResultBackMainActivityBtn onClick");
				// Returning is refused during a run. Otherwise finishActivte sends the finish
				// broadcast, and the receiver registered in onCreate ends this screen.
				if (transcodeState == STATE_TRANSING) {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_doing_toast_text,
							Toast.LENGTH_SHORT).show();
					return;
				}

				finishActivte();
			}
		});

		playVideoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mResultPlayVideoBtn onClick");
				if (transcodeState == STATE_TRANSING) {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_doing_toast_text,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (TranscodeActivity.this.outputPath == null) {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_infile_null_toast_text,
							Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.parse("file://" + TranscodeActivity.this.outputPath),
						"video/*");

				if (TranscodeActivity.this.getPackageManager().resolveActivity(
						intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_not_found_player_toast_text,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		videoInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mResultVideoInfoBtn onClick");
				if (transcodeState == STATE_TRANSING) {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_doing_toast_text,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (TranscodeActivity.this.outputPath == null) {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_infile_null_toast_text,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// The info dialog reads metadata from the output file, so it only opens once that
				// file exists.
				if (!new File(TranscodeActivity.this.outputPath).exists()) {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_file_not_exist_toast_text,
							Toast.LENGTH_SHORT).show();
					return;
				}

				/* 显示视频信息 */
				showVideoInfo();
			}
		});

		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mResultShareVideoBtn onClick");
				if (transcodeState == STATE_TRANSING) {
					Toast.makeText(
							getApplicationContext(),
							R.string.transcode_activity_doing_toast_text,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// shareVideo handles a null path with a toast. If the file does not exist, it does
				// nothing.
				shareVideo(TranscodeActivity.this.outputPath);
			}
		});

		manageVoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mResultManageVoutBtn onClick");
				// This is the only result action without a transcodeState check, so it also works
				// during a run.
				openManageVout(TranscodeActivity.this);
			}
		});

		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "mResultMoreFuncBtn onClick");
				// The popup is built afresh on each tap. The layout is inflated, each entry gets
				// its listener, and every listener shares the same WebsitePopup.
				WebsitePopup popup = new WebsitePopup(TranscodeActivity.this, moreButton);
				View contentView = LayoutInflater.from(popup.context).inflate(
						R.layout.more_popup_window_layout, null);
				popup.popupWindow = new PopupWindow(contentView,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				popup.popupWindow.setContentView(contentView);
				popup.popupWindow.setTouchable(true);
				popup.popupWindow.setOutsideTouchable(true);
				// The background is a fully transparent color. On older Android releases a
				// PopupWindow only dismisses on an outside touch when some background drawable is
				// set.
				popup.popupWindow.setBackgroundDrawable(new ColorDrawable(0));
				TextView shareAppTextView = (TextView) contentView
						.findViewById(R.id.more_popup_window_share_app_text_view_id);
				TextView contactQqTextView = (TextView) contentView
						.findViewById(R.id.more_popup_window_contackqq_text_view_id);
				TextView windowsTextView = (TextView) contentView
						.findViewById(R.id.more_popup_window_windows_text_view_id);
				TextView iosTextView = (TextView) contentView
						.findViewById(R.id.more_popup_window_ios_text_view_id);
				shareAppTextView.setOnClickListener(new ShareAppClickListener(popup));
				contactQqTextView.setOnClickListener(new ContactQqClickListener(popup));
				windowsTextView.setOnClickListener(new WebsiteClickListener(popup));
				iosTextView.setOnClickListener(new OpenWebsiteClickListener(popup));
				// The offsets are in pixels from the anchor's lower-left corner: 80 to the right
				// and 750 upward.
				popup.popupWindow.showAsDropDown(popup.anchorView, 80, -750);
			}
		});

		transcodeState = STATE_START;

		// Built on the main thread in onCreate, so messages posted by onIndex from any thread are
		// handled on the main thread. The callback returns false, so Handler's own default
		// handleMessage also runs afterwards.
		this.handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Sent by showVideoInfo 50 ms after the info dialog opens. It fills the text views
				// that showVideoInfo stored in fields.
				if (msg.what == handlerIndexVideoInfo) {

					StringBuilder sb = new StringBuilder();
					sb.append(
							TranscodeActivity.this
									.getString(R.string.video_info_popup_file_name_text))
							.append(FileUtils
									.getFileName(TranscodeActivity.this.outputPath));
					fileNameTextView.setText(sb.toString());

					File outFile = new File(TranscodeActivity.this.outputPath);
					// File size, ratio and date are only filled in when the output still exists.
					// If it does not, those views keep their layout text.
					if (outFile.exists()) {

						String fileSizeText = FileUtils.formatFileSize(outFile
								.length());
						sb = new StringBuilder();
						sb.append(
								TranscodeActivity.this
										.getString(R.string.main_activity_filesize_text))
								.append(fileSizeText);
						fileSizeTextView.setText(sb.toString());

						// The ratio of CalviTec.lastCheckTime to the output length in bytes, shown
						// with two decimals. For example, 1000000 / 250000 shows "4.00".
						double reduceRate = (double) CalviTec.lastCheckTime
								/ outFile.length();
						sb = new StringBuilder();
						sb.append(
								TranscodeActivity.this
										.getString(R.string.video_info_popup_reduce_rate_text))
								.append(String.format("%.2f", reduceRate));
						reduceRateTextView.setText(sb.toString());

						long fileLastModified = outFile.lastModified();
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String outFileDate = formatter
								.format(new Date(fileLastModified));
						sb = new StringBuilder();
						sb.append(
								TranscodeActivity.this
										.getString(R.string.video_info_popup_file_date_text))
								.append(outFileDate);
						fileDateTextView.setText(sb.toString());
					}

					sb = new StringBuilder();
					sb.append(
							TranscodeActivity.this
									.getString(R.string.video_info_popup_file_path_text))
							.append(TranscodeActivity.this.outputPath);
					filePathTextView.setText(sb.toString());

					// Fills duration, videoWidth, videoHeight, frameRate and bitrate from the
					// output file before they are formatted below.
					getVidInfoDuration();

					if (TranscodeActivity.this.duration == null
							|| TranscodeActivity.this.duration.length() <= 0) {
						TranscodeActivity.this.duration = "00:00:00";
					} else {
						// The duration is in milliseconds. For example, "3723500" becomes 3723
						// seconds, which is 1 hour, 2 minutes and 3 seconds, shown as "01:02:03".
						int vidDuration = Integer
								.parseInt(TranscodeActivity.this.duration);
						vidDuration /= 1000;
						long durDay = vidDuration / (24 * 3600);
						vidDuration %= (24 * 3600);
						long durHour = vidDuration / 3600;
						vidDuration %= 3600;
						long durMinute = vidDuration / 60;
						vidDuration %= 60;
						long durSecond = vidDuration;

						StringBuilder tsb = new StringBuilder();
						tsb.append(String.format("%02d", durHour));
						tsb.append(":");
						tsb.append(String.format("%02d", durMinute));
						tsb.append(":");
						tsb.append(String.format("%02d", durSecond));

						TranscodeActivity.this.duration = tsb.toString();
					}

					// After this line the field holds the labelled display text, not milliseconds.
					// getVidInfoDuration replaces it on the next opening.
					TranscodeActivity.this.duration = TranscodeActivity.this
							.getString(R.string.video_info_popup_duration_text)
							+ TranscodeActivity.this.duration;
					durationTextView.setText(TranscodeActivity.this.duration);

					sb = new StringBuilder();
					sb.append(
							TranscodeActivity.this
									.getString(R.string.video_info_popup_resolution_text))
							.append(TranscodeActivity.this.videoWidth)
							.append("x")
							.append(TranscodeActivity.this.videoHeight);
					resolutionTextView.setText(sb.toString());

					sb = new StringBuilder();
					sb.append(
							TranscodeActivity.this
									.getString(R.string.video_info_popup_framerate_text))
							.append(TranscodeActivity.this.frameRate);
					framerateTextView.setText(sb.toString());

					String bitrateText;
					if (TranscodeActivity.this.bitrate == null
							|| TranscodeActivity.this.bitrate.length() <= 0) {
						bitrateText = " ";
					} else {
						// Formatted with locale grouping. For example, 1234567 shows as "1,234,567
						// bps" in an English locale.
						int bitrateValue = Integer
								.parseInt(TranscodeActivity.this.bitrate);
						bitrateText = String.format("%,d", bitrateValue);
					}

					sb = new StringBuilder();
					sb.append(
							TranscodeActivity.this
									.getString(R.string.video_info_popup_bps_text))
							.append(bitrateText)
							.append(" bps");
					bpsTextView.setText(sb.toString());

				} else if (msg.what == handlerIndexTranscodeError) {

					// A failure ends the run, so the result buttons work again.
					// FileUtils.notifyFailure receives the intended output path.
					TranscodeActivity.this.transcodingTextView
							.setText(R.string.transcode_activity_transcode_failure_text);
					TranscodeActivity.this.transcodeState = STATE_END;

					FileUtils.notifyFailure(TranscodeActivity.this,
							TranscodeActivity.this.outputPath);

				} else {
					// The displayed value is capped at 100, so 105 shows "100%". Completion is
					// still checked against the raw code below.
					int progress = msg.what;
					if (progress >= 100) {
						progress = 100;
					}
					TranscodeActivity.this.progressTextView
							.setText(String.valueOf(progress) + "%");
					TranscodeActivity.this.progressView.setProgress(progress);
					if (msg.what >= 100) {
						TranscodeActivity.this.transcodeState = STATE_END;
						TranscodeActivity.this.transcodingTextView
								.setText(R.string.transcode_activity_done_transcoding_text);

						// Registers the finished file with the media scanner so that gallery and
						// player apps can list it.
						File outputFile = new File(outputPath);

						if (outputFile.exists()) {
							buildMediaScanner(outputFile);
						}

						// Both preferences default to true when never set: vibrate on completion
						// and keep the screen on.
						SharedPreferences prefs = getSharedPreferences(
								"CalviTecPreference",
								Context.MODE_PRIVATE);
						boolean isVibrator = prefs.getBoolean(
								"isVibrator", true);
						boolean isKeepScreenOn = prefs.getBoolean(
								"isKeepScreenOn", true);

						if (isVibrator == true) {
							Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(1000L);
						}
						if (isKeepScreenOn == false) {
							getWindow()
									.clearFlags(
											WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}

					}
				}
				return false;
			}
		});

	}

	/**
	 * Asks whether to overwrite an existing output. The rename listener is on cancel and the
	 * confirm listener is on confirm, and both receive the activity and this dialog.
	 */
	public static void showOverwriteDialog(TranscodeActivity activity) {
		CustomDialog dialog = new CustomDialog(activity);
		dialog.show();

		TextView titleTextView = (TextView) dialog
				.findViewById(R.id.custom_dialog_title_text_view_id);
		TextView messageTextView = (TextView) dialog
				.findViewById(R.id.custom_dialog_message_text_view_id);
		Button cancelButton = (Button) dialog
				.findViewById(R.id.custom_dialog_cancel_button_id);
		Button confirmButton = (Button) dialog
				.findViewById(R.id.custom_dialog_confirm_button_id);

		titleTextView
				.setText(activity.getString(R.string.activity_dialog_alert_title));
		messageTextView
				.setText(activity.getString(R.string.transcode_activity_dialog_file_exist));
		cancelButton
				.setText(activity.getString(R.string.transcode_activity_dialog_cancel));
		confirmButton
				.setText(activity.getString(R.string.transcode_activity_dialog_confirm));
		cancelButton.setOnClickListener(new TranscodeRenameListener(activity, dialog));
		confirmButton.setOnClickListener(new TranscodeConfirmListener(activity, dialog));
	}

	/**
	 * Outside pro mode the extension is always .mp4. In pro mode CalviTec.viewCount selects it:
	 * 101 mp4, 102 flv, 103 ts, 104 3gp, 105 mkv and 107 webm. Any other code, 106 included, gives
	 * mp4.
	 */
	public final String appendExtension(String str) {
		if (CalviTec.batchSize != 2) {
			return str + ".mp4";
		}
		
		switch (CalviTec.viewCount) {
		case 101:
			str += ".mp4";
			break;
		case 102:
			str += ".flv";
			break;
		case 103:
			str += ".ts";
			break;
		case 104:
			str += ".3gp";
			break;
		case 105:
			str += ".mkv";
			break;
		case 107:
			str += ".webm";
			break;
		default:
			str += ".mp4";
			break;
		}

		return str;
	}

	/**
	 * Builds the same command as startTranscode but adds "-t 5" after the input, so only the first
	 * five seconds are written. Unlike startTranscode it shows a toast, even when the service is
	 * not bound and nothing starts.
	 */
	public static void startTestTranscode(TranscodeActivity activity, String fileIn, String fileOut) {

		Log.v(TAG, "fileIn is " + fileIn + ", fileOut is " + fileOut);
		activity.argIndex = 0;
		activity.commandArgs[activity.argIndex++] = "ffmpeg";
		// "-y" lets ffmpeg overwrite an existing output without asking. This is why the overwrite
		// question is asked by the overwrite dialog instead.
		activity.commandArgs[activity.argIndex++] = "-y";
		activity.commandArgs[activity.argIndex++] = "-threads";
		activity.commandArgs[activity.argIndex++] = String.valueOf(THREAD_COUNT);
		activity.commandArgs[activity.argIndex++] = "-i";
		activity.commandArgs[activity.argIndex++] = fileIn;

		// Placed after the input, so it acts as an output option and stops writing after five
		// seconds of output.
		activity.commandArgs[activity.argIndex++] = "-t";
		activity.commandArgs[activity.argIndex++] = "5";

		activity.commandArgs[activity.argIndex++] = "-max_muxing_queue_size";
		activity.commandArgs[activity.argIndex++] = "1024";

		// Auto and shortcut modes always encode H.264 with AAC audio and differ only in how the
		// frame size is chosen. Pro mode uses each pro setting: scale, video codec, audio and
		// frame rate.
		int workMode = CalviTec.batchSize;
		if (workMode == 1) {
			activity.addScaleArgs();
			activity.addX264Args();
			activity.addAacArgs();
		} else if (workMode == 2) {
			activity.addRotatedScaleArgs();
			activity.addVideoCodecArgs();
			activity.addAudioArgs();
			activity.addFrameRateArgs();
		} else {
			activity.addAutoScaleArgs();
			activity.addX264Args();
			activity.addAacArgs();
		}

		// ffmpeg treats the last argument as the output file, so this must be appended after every
		// option.
		activity.commandArgs[activity.argIndex++] = fileOut;
		Log.i(TAG,
				"doTranscode : command line : "
						+ Arrays.toString(activity.commandArgs));

		// bindService connects asynchronously. Until onServiceConnected runs, transcodeBinder is
		// null and nothing is started here, so the STATE_TRANSING set by the caller is reset.
		if (activity.transcodeBinder != null) {
			// The callback is registered before the transcode starts so that the first progress
			// report already reaches onIndex.
			activity.transcodeBinder.setProgressCallback(activity);

			activity.transcodeBinder.doFFmpegTranscode(activity.commandArgs, activity.argIndex);
		} else {
			activity.transcodeState = STATE_START;
		}

		Toast.makeText(
				activity.getApplicationContext(),
				activity.getString(R.string.anysizerate_activity_try_transcode_toast),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds the full-length command in commandArgs and passes it to the bound service. If the
	 * service is not connected yet, it only resets transcodeState so that the buttons work again.
	 */
	public static void startTranscode(TranscodeActivity activity, String fileIn, String fileOut) {

		Log.v(TAG, "fileIn is " + fileIn + ", fileOut is " + fileOut);
		activity.argIndex = 0;
		activity.commandArgs[activity.argIndex++] = "ffmpeg";
		activity.commandArgs[activity.argIndex++] = "-y";
		activity.commandArgs[activity.argIndex++] = "-threads";
		activity.commandArgs[activity.argIndex++] = String.valueOf(THREAD_COUNT);
		activity.commandArgs[activity.argIndex++] = "-i";
		activity.commandArgs[activity.argIndex++] = fileIn;

		activity.commandArgs[activity.argIndex++] = "-max_muxing_queue_size";
		activity.commandArgs[activity.argIndex++] = "1024";

		int workMode = CalviTec.batchSize;
		if (workMode == 1) {
			activity.addScaleArgs();
			activity.addX264Args();
			activity.addAacArgs();
		} else if (workMode == 2) {
			activity.addRotatedScaleArgs();
			activity.addVideoCodecArgs();
			activity.addAudioArgs();
			activity.addFrameRateArgs();
		} else {
			activity.addAutoScaleArgs();
			activity.addX264Args();
			activity.addAacArgs();
		}

		activity.commandArgs[activity.argIndex++] = fileOut;
		Log.i(TAG,
				"doTranscode : command line : "
						+ Arrays.toString(activity.commandArgs));

		if (activity.transcodeBinder != null) {
			activity.transcodeBinder.setProgressCallback(activity);

			activity.transcodeBinder.doFFmpegTranscode(activity.commandArgs, activity.argIndex);
		} else {
			activity.transcodeState = STATE_START;
		}
	}

	/**
	 * Used in shortcut mode. CalviTec.timeoutSeconds is the width and CalviTec.retryLimit the
	 * height, swapped when isRotated is true. For example, 1280 and 720 give "scale=1280:720", or
	 * "scale=720:1280" for a rotated source.
	 */
	public final void addScaleArgs() {
		commandArgs[argIndex++] = "-vf";
		if (isRotated()) {
			commandArgs[argIndex++] = "scale=" + CalviTec.retryLimit + ":"
					+ CalviTec.timeoutSeconds;
		} else {
			commandArgs[argIndex++] = "scale=" + CalviTec.timeoutSeconds + ":"
					+ CalviTec.retryLimit;
		}
	}

	/**
	 * Rotation is read from the CalviTec.locale string by substring. For example, "90" and "270"
	 * count as rotated, while "0", "180" and null do not.
	 */
	public final boolean isRotated() {
		// if video rotated 90 or 270 degree, it needs to swap width and height
		String videoRotated = CalviTec.locale;
		if (videoRotated != null && videoRotated.length() > 0) {
			if (videoRotated.contains("90")
					|| videoRotated.contains("270")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The size test takes priority. When CalviTec.lastCheckTime is above 419430400, CRF is 31
	 * whatever the preference says. Otherwise the isHighQualityForSmallFile preference, which
	 * defaults to true, gives 23, and false gives 31. In x264 a lower CRF means higher quality and
	 * a larger file.
	 */
	public final void addX264Args() {
		commandArgs[argIndex++] = "-c:v";
		commandArgs[argIndex++] = "libx264";
		commandArgs[argIndex++] = "-preset";
		commandArgs[argIndex++] = "medium";
		SharedPreferences prefs = getSharedPreferences(
				"CalviTecPreference", Context.MODE_PRIVATE);
		boolean isHiQuality = prefs.getBoolean(
				"isHighQualityForSmallFile", true);
		if (CalviTec.lastCheckTime > 419430400L) {
			commandArgs[argIndex++] = "-crf";
			commandArgs[argIndex++] = "31";
		} else if (isHiQuality) {
			commandArgs[argIndex++] = "-crf";
			commandArgs[argIndex++] = "23";
		} else {
			commandArgs[argIndex++] = "-crf";
			commandArgs[argIndex++] = "31";
		}
	}

	/**
	 * Sources with more than two channels are downmixed to stereo. For example, 6 channels get
	 * "-ac 2", while mono and stereo are left as they are.
	 */
	public final void addAacArgs() {
		commandArgs[argIndex++] = "-c:a";
		commandArgs[argIndex++] = "aac";
		if (CalviTec.audioChannel > 2) {
			commandArgs[argIndex++] = "-ac";
			commandArgs[argIndex++] = "2";
		}
	}

	/**
	 * Picks the first divisor that brings the longer side under 700, writes the even-rounded size
	 * into the shared CalviTec size fields, then adds the scale filter. For example, 1920x1080
	 * fails at 2/3 and at 1/2, then gives 640x360 at 1/3. A 640x480 source is already under 700
	 * but still becomes 426x320. A longer side of 4900 or more falls back to 640x360.
	 */
	public final void addAutoScaleArgs() {
		int width = CalviTec.width;
		int height = CalviTec.height;

		if (max(width, height) < 700) {
			roundSize(width * 2 / 3, height * 2 / 3);
		} else if (max(width * 2 / 3, height * 2 / 3) < 700) {
			roundSize(width * 2 / 3, height * 2 / 3);
		} else if (max(width / 2, height / 2) < 700) {
			roundSize(width / 2, height / 2);
		} else if (max(width / 3, height / 3) < 700) {
			roundSize(width / 3, height / 3);
		} else if (max(width / 4, height / 4) < 700) {
			roundSize(width / 4, height / 4);
		} else if (max(width / 5, height / 5) < 700) {
			roundSize(width / 5, height / 5);
		} else if (max(width / 6, height / 6) < 700) {
			roundSize(width / 6, height / 6);
		} else if (max(width / 7, height / 7) < 700) {
			roundSize(width / 7, height / 7);
		} else {
			roundSize(640, 360);
		}

		commandArgs[argIndex++] = "-vf";
		if (isRotated()) {
			commandArgs[argIndex++] = "scale=" + CalviTec.retryLimit + ":"
					+ CalviTec.timeoutSeconds;
		} else {
			commandArgs[argIndex++] = "scale=" + CalviTec.timeoutSeconds + ":"
					+ CalviTec.retryLimit;
		}
	}

	/**
	 * Returns the larger of two ints, or the second when they are equal.
	 */
	public final int max(int width, int height) {
		return width < height ? height : width;
	}

	/**
	 * Truncates each side to an even number, for example 427x241 becomes 426x240. The result is
	 * written into CalviTec.timeoutSeconds and CalviTec.retryLimit, which the scale filter that follows reads.
	 */
	public final void roundSize(int width, int height) {
		// round odd sizes down to even sizes
		width = width / 2;
		width = width * 2;
		height = height / 2;
		height = height * 2;

		CalviTec.timeoutSeconds = width;
		CalviTec.retryLimit = height;
	}

	/**
	 * Used in pro mode. It reads the target size already stored in the shared CalviTec fields and
	 * swaps width and height for a rotated source, as addScaleArgs does.
	 */
	public final void addRotatedScaleArgs() {
		// A rowHeight of 100 adds no scale filter, so the source size is kept.
		if (CalviTec.rowHeight != 100) {
			// add scale filter
			commandArgs[argIndex++] = "-vf";

			if (isRotated()) {
				StringBuilder sb = new StringBuilder();
				sb.append("scale=").append(CalviTec.retryLimit).append(":")
						.append(CalviTec.timeoutSeconds);
				commandArgs[argIndex++] = sb.toString();
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("scale=").append(CalviTec.timeoutSeconds).append(":")
						.append(CalviTec.retryLimit);
				commandArgs[argIndex++] = sb.toString();
			}
		}
	}

	public final void addFrameRateArgs() {
		int frameRateOption = CalviTec.retryCount;
		// A retryCount code of 100 keeps the source rate. Codes 101 to 108 map to 15, 24, 25, 30,
		// 50, 60, 100 and 120 fps.
		if (frameRateOption != 100) {
			// add frame rate args
			commandArgs[argIndex++] = "-r";
			if (frameRateOption == 101) {
				commandArgs[argIndex++] = "15";
			} else if (frameRateOption == 102) {
				commandArgs[argIndex++] = "24";
			} else if (frameRateOption == 103) {
				commandArgs[argIndex++] = "25";
			} else if (frameRateOption == 104) {
				commandArgs[argIndex++] = "30";
			} else if (frameRateOption == 105) {
				commandArgs[argIndex++] = "50";
			} else if (frameRateOption == 106) {
				commandArgs[argIndex++] = "60";
			} else if (frameRateOption == 107) {
				commandArgs[argIndex++] = "100";
			} else if (frameRateOption == 108) {
				commandArgs[argIndex++] = "120";
			}
		}
	}

	/**
	 * CalviTec.exportProgress selects the encoder: 101 is x264, 102 is x265, 103 is MPEG-2 and 104
	 * is MPEG-4. Any other code adds no "-c:v", which leaves the choice to ffmpeg's default for
	 * the output container. CalviTec.thumbnailSize codes 101, 102 and 103 go from lowest to
	 * highest quality.
	 */
	public final void addVideoCodecArgs() {
		int videoCodec = CalviTec.exportProgress;
		if (videoCodec == 101) {
			// add video codec args for h264
			commandArgs[argIndex++] = "-c:v";
			commandArgs[argIndex++] = "libx264";

			commandArgs[argIndex++] = "-preset";
			commandArgs[argIndex++] = "medium";

			// Codes 1, 2 and 3 pick the baseline, main or high profile. Any other value adds no
			// profile option, so the encoder's default is used.
			int videoProfile = CalviTec.maxFileCount;
			if (videoProfile == 1) {
				commandArgs[argIndex++] = "-profile:v";
				commandArgs[argIndex++] = "baseline";
			} else if (videoProfile == 2) {
				commandArgs[argIndex++] = "-profile:v";
				commandArgs[argIndex++] = "main";
			} else if (videoProfile == 3) {
				commandArgs[argIndex++] = "-profile:v";
				commandArgs[argIndex++] = "high";
			}

			int videoQuality = CalviTec.thumbnailSize;
			if (videoQuality == 101) {
				commandArgs[argIndex++] = "-crf";
				commandArgs[argIndex++] = "40";
			} else if (videoQuality == 102) {
				commandArgs[argIndex++] = "-crf";
				commandArgs[argIndex++] = "31";

			} else if (videoQuality == 103) {
				commandArgs[argIndex++] = "-crf";
				commandArgs[argIndex++] = "23";
			}
		} else if (videoCodec == 102) {
			// add video codec args for h265
			commandArgs[argIndex++] = "-c:v";
			commandArgs[argIndex++] = "libx265";

			commandArgs[argIndex++] = "-preset";
			commandArgs[argIndex++] = "medium";

			// x265 gets higher CRF numbers than x264 for the same quality code: 42, 35 and 28.
			int videoQuality = CalviTec.thumbnailSize;
			if (videoQuality == 101) {
				commandArgs[argIndex++] = "-crf";
				commandArgs[argIndex++] = "42";
			} else if (videoQuality == 102) {
				commandArgs[argIndex++] = "-crf";
				commandArgs[argIndex++] = "35";
			} else if (videoQuality == 103) {
				commandArgs[argIndex++] = "-crf";
				commandArgs[argIndex++] = "28";
			}
		} else if (videoCodec == 103) {
			// add video codec args for mpeg2
			int videoQuality = CalviTec.thumbnailSize;
			// MPEG-2 and MPEG-4 use a fixed quantizer ("-q:v") instead of CRF. Placing it before
			// "-c:v" is fine because all of these are output options read before the output file.
			if (videoQuality == 101) {
				commandArgs[argIndex++] = "-q:v";
				commandArgs[argIndex++] = "40";
			} else if (videoQuality == 102) {
				commandArgs[argIndex++] = "-q:v";
				commandArgs[argIndex++] = "30";
			} else if (videoQuality == 103) {
				commandArgs[argIndex++] = "-q:v";
				commandArgs[argIndex++] = "10";
			}
			commandArgs[argIndex++] = "-c:v";
			commandArgs[argIndex++] = "mpeg2video";
		} else if (videoCodec == 104) {
			// add video codec args for mpeg4
			int videoQuality = CalviTec.thumbnailSize;
			if (videoQuality == 101) {
				commandArgs[argIndex++] = "-q:v";
				commandArgs[argIndex++] = "40";
			} else if (videoQuality == 102) {
				commandArgs[argIndex++] = "-q:v";
				commandArgs[argIndex++] = "15";
			} else if (videoQuality == 103) {
				commandArgs[argIndex++] = "-q:v";
				commandArgs[argIndex++] = "10";
			}
			commandArgs[argIndex++] = "-c:v";
			commandArgs[argIndex++] = "mpeg4";
		}
	}

	/**
	 * When CalviTec.debugEnabled is true, the audio is dropped with "-an" and no codec or channel
	 * options are added. Otherwise CalviTec.transcodeQuality codes 101 to 104 select AAC, MP3,
	 * MPEG audio or Vorbis. Any other code leaves the encoder to ffmpeg's default.
	 */
	public final void addAudioArgs() {
		if (CalviTec.debugEnabled) {
			// add non audio args
			commandArgs[argIndex++] = "-an";
		} else {

			int audioCodec = CalviTec.transcodeQuality;
			if (audioCodec == 101) {
				// add audio codec args for aac
				commandArgs[argIndex++] = "-c:a";
				commandArgs[argIndex++] = "aac";
			} else if (audioCodec == 102) {
				// add audio codec args for mp3
				commandArgs[argIndex++] = "-c:a";
				commandArgs[argIndex++] = "libmp3lame";
			} else if (audioCodec == 103) {
				// add audio codec args for mpa
				commandArgs[argIndex++] = "-c:a";
				commandArgs[argIndex++] = "mp2";
			} else if (audioCodec == 104) {
				// add audio codec args for vorbis
				commandArgs[argIndex++] = "-c:a";
				commandArgs[argIndex++] = "libvorbis";
			}

			if (CalviTec.audioChannel > 2) {
				// downmix to 2 channels
				commandArgs[argIndex++] = "-ac";
				commandArgs[argIndex++] = "2";
			}
		}
	}

	/**
	 * Confirm asks the service to stop ffmpeg, and cancel only closes the dialog. Neither one
	 * changes transcodeState itself.
	 */
	public final void showInterruptDialog() {
		CustomDialog dialog = new CustomDialog(TranscodeActivity.this);
		dialog.show();

		TextView titleTextView = (TextView) dialog
				.findViewById(R.id.custom_dialog_title_text_view_id);
		TextView messageTextView = (TextView) dialog
				.findViewById(R.id.custom_dialog_message_text_view_id);
		Button cancelButton = (Button) dialog
				.findViewById(R.id.custom_dialog_cancel_button_id);
		Button confirmButton = (Button) dialog
				.findViewById(R.id.custom_dialog_confirm_button_id);

		titleTextView
				.setText(getString(R.string.activity_dialog_alert_title));
		messageTextView
				.setText(getString(R.string.transcode_activity_dialog_interrupt_transcode));
		cancelButton.setText(getString(R.string.activity_dialog_cancel));
		confirmButton.setText(getString(R.string.activity_dialog_confirm));
		cancelButton.setOnClickListener(new InterruptTranscodeClickListener(dialog));
		confirmButton.setOnClickListener(new ConfirmInterruptClickListener(dialog));
	}

	/**
	 * Fills duration, size, frame rate and bitrate for the output file. On IOException the
	 * duration becomes "" and the size falls back to CalviTec.timeoutSeconds and CalviTec.retryLimit, while
	 * frameRate and bitrate keep whatever they held before.
	 */
	private void getVidInfoDuration() {
		// Opening through a file descriptor of the canonical path is tried first. The plain path
		// is the other branch.
		MediaMetadataRetriever dataSource = new MediaMetadataRetriever();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(this.outputPath).getCanonicalPath());
			if (fis.getFD() != null) {
				dataSource.setDataSource(fis.getFD());
			} else {
				dataSource.setDataSource(this.outputPath);
			}
		} catch (IOException e) {
			this.duration = "";
			this.videoWidth = CalviTec.timeoutSeconds;
			this.videoHeight = CalviTec.retryLimit;
			FileUtils.releaseRetriever(dataSource, fis);
			return;
		}

		// The metadata values are strings or null. The duration is in milliseconds and is
		// formatted by the handler.
		this.duration = dataSource
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

		String videoWidthStr = dataSource
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String videoHeightStr = dataSource
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		this.frameRate = dataSource
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
		this.bitrate = dataSource
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		FileUtils.releaseRetriever(dataSource, fis);
		Log.d(TAG, "getVidInfoDuration 1 :" + videoWidthStr + ","
				+ videoHeightStr + ", bps " + this.bitrate + ", framerate "
				+ this.frameRate);

		// If either dimension is missing, both fall back to the shared CalviTec size. If an entry
		// is empty, the field keeps its previous value.
		if (videoWidthStr == null || videoHeightStr == null) {
			this.videoWidth = CalviTec.timeoutSeconds;
			this.videoHeight = CalviTec.retryLimit;
		} else {
			if (videoWidthStr.length() > 0) {
				this.videoWidth = Integer.parseInt(videoWidthStr);
			}
			if (videoHeightStr.length() > 0) {
				this.videoHeight = Integer.parseInt(videoHeightStr);
			}
		}

		// When the file has no frame-rate entry, the rate the command asked for is shown instead.
		// Outside pro mode that is CalviTec.targetPath. In pro mode the retryCount codes are
		// mapped the same way as in addFrameRateArgs, with 100 and unknown codes falling back to
		// CalviTec.targetPath.
		if (this.frameRate == null) {
			String defaultFr;
			if (CalviTec.batchSize != 2) {
				this.frameRate = CalviTec.targetPath;
				return;
			}

			int frameRateOption = CalviTec.retryCount;
			if (frameRateOption == 100) {
				defaultFr = CalviTec.targetPath;
			} else if (frameRateOption == 101) {
				defaultFr = "15";
			} else if (frameRateOption == 102) {
				defaultFr = "24";
			} else if (frameRateOption == 103) {
				defaultFr = "25";
			} else if (frameRateOption == 104) {
				defaultFr = "30";
			} else if (frameRateOption == 105) {
				defaultFr = "50";
			} else if (frameRateOption == 106) {
				defaultFr = "60";
			} else if (frameRateOption == 107) {
				defaultFr = "100";
			} else if (frameRateOption == 108) {
				defaultFr = "120";
			} else {
				defaultFr = CalviTec.targetPath;
			}

			this.frameRate = defaultFr;
		}

	}

	/**
	 * Opens the info dialog and keeps its text views in fields, because the handler's -100 branch
	 * writes to them. The branch is posted with a 50 ms delay instead of filling the views here.
	 */
	private void showVideoInfo() {

		AlertDialog d = new AlertDialog.Builder(TranscodeActivity.this, R.style.MyAlertDialog).show();
		Window window = d.getWindow();
		window.setContentView(R.layout.transcode_activity_video_info);
		d.setCanceledOnTouchOutside(true);
		this.fileNameTextView = (TextView) window.findViewById(R.id.video_info_popup_file_name_text_view_id);
		this.fileSizeTextView = (TextView) d.getWindow().findViewById(R.id.video_info_popup_file_size_text_view_id);
		this.reduceRateTextView = (TextView) d.getWindow().findViewById(R.id.video_info_popup_reduce_rate_text_view_id);
		this.resolutionTextView = (TextView) d.getWindow().findViewById(R.id.video_info_popup_resolution_text_view_id);
		this.framerateTextView = (TextView) d.getWindow().findViewById(R.id.video_info_popup_framerate_text_view_id);
		this.durationTextView = (TextView) d.getWindow().findViewById(R.id.video_info_popup_duration_text_view_id);
		this.bpsTextView = (TextView) d.getWindow().findViewById(R.id.video_info_popup_bps_text_view_id);
		this.fileDateTextView = (TextView) d.getWindow().findViewById(R.id.video_info_popup_file_date_text_view_id);
		this.filePathTextView = (TextView) d.getWindow().findViewById(R.id.video_info_popup_file_path_text_view_id);

		this.handler.sendEmptyMessageDelayed(handlerIndexVideoInfo, 50L);
	}

	private void shareVideo(String path) {

		if (path == null) {
			Toast.makeText(getApplicationContext(),
					R.string.transcode_activity_infile_null_toast_text,
					Toast.LENGTH_SHORT).show();
			return;
		}

		File file = new File(path);
		if (file.exists()) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			shareIntent.setType("video/*");
			shareIntent = Intent.createChooser(shareIntent, getResources()
					.getText(R.string.transcode_activity_result_share_btn_text));
			startActivity(shareIntent);
		}
	}

	/**
	 * Opens the output-folder manager with an explicit intent. ACTION_MAIN is only set as the
	 * action and does not change which activity opens.
	 */
	public static void openManageVout(TranscodeActivity activity) {
		Intent I = new Intent(activity, ManageVoutActivity.class);
		I.setAction(Intent.ACTION_MAIN);
		activity.startActivity(I);
	}
	
	/**
	 * The target file and MIME type are set on the helper before connect() is called on its
	 * scanner.
	 */
	private void buildMediaScanner(File file) {
		MediaScanHelper helper = new MediaScanHelper(TranscodeActivity.this);
		helper.target = file;
		helper.mimeType = "video/*";
		helper.scanner.connect();
	}

	/**
	 * Called by the service with a progress percentage or one of the negative codes. It only posts
	 * the code, so every UI change happens in the handler on the main thread.
	 */
	@Override
	public void onIndex(int index) {
		this.handler.sendEmptyMessage(index);
	}

	/**
	 * During a run, the back key opens the interrupt dialog instead of leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed");
		Log.v(TAG, "killBackgroundProcesses");
		if (transcodeState == STATE_TRANSING) {
			showInterruptDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Pairs with bindService and registerReceiver in onCreate. Both fields are assigned before
	 * this can run, so both calls are always made.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
		if (this.finishActivityBroadcastReceiver != null) {
			unregisterReceiver(this.finishActivityBroadcastReceiver);
		}
	}

	/**
	 * While a run is active, the service is moved to the foreground when the screen leaves view,
	 * and TranscodeActivity is passed to it. If the binder is not connected yet, this is skipped.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (transcodeState == STATE_TRANSING) {
			if (transcodeBinder != null) {
				transcodeBinder.startServiceForeground(TranscodeActivity.class);
			}
		}
	}

	/**
	 * Returning to the screen moves the service out of the foreground, matching onPause. Before
	 * that, CalviTec.checkBackgroundTimeout is called.
	 */
	@Override
	public void onResume() {
		super.onResume();

		CalviTec.checkBackgroundTimeout();

		Log.v(TAG, "onResume");
		if (this.resumePending == true) {
			this.resumePending = false;
		}
		MobclickAgent.onResume(this);
		if (transcodeBinder != null) {
			transcodeBinder.stopServiceForeground();
		}
	}

	/**
	 * Stores the service's binder on connection. The cast requires the service to return a
	 * TranscodeBinderInterface from onBind.
	 */
	public class TranscodeServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder transcodeServiceBinder) {
			transcodeBinder = (TranscodeBinderInterface) transcodeServiceBinder;
			Log.v(TAG, "onServiceConnected , mTranscodeBinder is "
					+ transcodeBinder);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	}

	/**
	 * Never below 1. For example, on an 8-core device the command gets "-threads 8". It is fixed
	 * once when the class loads.
	 */
	public static final int THREAD_COUNT = Math.max(1, Runtime.getRuntime()
			.availableProcessors());

	/**
	 * Finishes this screen when any sender broadcasts the action registered in onCreate, including
	 * finishActivte.
	 */
	public BroadcastReceiver finishActivityBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "onReceive: " + intent);

			finish();
		}

	};

	/**
	 * Asks the service to stop the running ffmpeg job, then closes the dialog. If the service is
	 * not bound, it only closes the dialog.
	 */
	private class ConfirmInterruptClickListener implements View.OnClickListener {
		private CustomDialog dialog;

		public ConfirmInterruptClickListener(CustomDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View arg0) {
			Log.v(TAG, "mDialogButtonConfirm onClick");
			if (transcodeBinder != null) {
				transcodeBinder.exitFFmpegTranscode();
			}
			dialog.dismiss();
		}
	}

	/**
	 * Closes the dialog only, so the transcode keeps running.
	 */
	private class InterruptTranscodeClickListener implements
			View.OnClickListener {

		private CustomDialog dialog;

		public InterruptTranscodeClickListener(CustomDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			Log.v(TAG, "mDialogButtonCancel onClick");
			this.dialog.dismiss();
		}
	}

	/**
	 * Does not finish directly. The broadcast reaches finishActivityBroadcastReceiver, which calls
	 * finish().
	 */
	private void finishActivte() {
		Intent intent = new Intent("cn.calvitec.pro.huawei.finish.activity");
		sendBroadcast(intent);
	}

}
