/*
 * Extracts the audio track of a user-picked video into an audio file by building an FFmpeg command
 * line and handing it to the bound Transcode service through TranscodeBinderInterface. The user
 * picks a video in onActivityResult, prepareOutPath derives the output path from the source name
 * and the checked format, and the transcode button starts either a path-based or a
 * descriptor-based job. Progress comes back through onIndex, which posts to mHandler; the handler
 * also handles the special codes -100 (fill the info dialog) and -200 (failure). mStatus is the
 * shared state that gates the buttons: 100 idle, 101 extracting, 102 finished or failed.
 */
package cn.calvitec.pro.huawei.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.listener.ExtractAudioCancelListener;
import app.ui.listener.ExtractAudioConfirmListener;
import app.ui.listener.RightPopupMenu;
import app.ui.callback.IndexCallback;
import app.dialogs.MediaScanHelper;
import app.dialogs.CustomDialog;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;
import cn.calvitec.pro.huawei.util.CircularProgressView;

import com.umeng.analytics.MobclickAgent;

import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ExtractAudioActivity extends Activity implements IndexCallback {
	
	private static final String Tag = "ExtractAudioActivity";
	private Context mContext;
	/**
	 * Finishes this activity on the custom finish broadcast; it is registered in onCreate and
	 * unregistered in onDestroy, so the two must stay paired.
	 */
	public BroadcastReceiver mFinishReceiver;
	public TranscodeConnection mConnection;
	/**
	 * Stays null until onServiceConnected runs, so any call made through it must first check for
	 * null.
	 */
	public TranscodeBinderInterface mTranscodeBinder;
	public Handler mHandler = null;
	/**
	 * Filesystem path resolved from the picked URI; null or empty means no source has been chosen,
	 * and prepareOutPath and the transcode button both refuse to act on it.
	 */
	public String videoPath = null;
	/**
	 * Full output path including the extension of the checked format; the play, info and share
	 * buttons all act on this value.
	 */
	public String mOutFilePath;	
	/**
	 * Output folder plus source base name, without an extension, so appendFormatExtension can add
	 * a new one whenever the format changes.
	 */
	public String mOutfileName;
	public String mFileType;

	/**
     * 为 FFmpeg 解码添加相应的选项命令
     */
	public static final int MAX_THREAD_COUNT = Math.max(1, Runtime.getRuntime().availableProcessors());
    /**
     * Fixed 256-slot buffer that is reused for every job; only the first mCommandIndex entries
     * make up the current command.
     */
    public String[] mCommand = new String[256];
    /**
     * Count of valid leading entries in mCommand; it is passed with the array so the receiver
     * knows where the command ends.
     */
    public int mCommandIndex;
    
	public EditText mFilePathEdit;
	public TextView mStatusTextView;
	public CircularProgressView mProgressView;
	public TextView mProgressTextView;
	public Button mResultPlayAudioBtn;
	public Button mResultAudioInfoBtn;
	public Button mResultShareAudioBtn;
	public Button mManageAudioBtn;
    /**
     * 100 = idle, 101 = extraction running, 102 = finished or failed; only 101 blocks opening a
     * file, starting a job and rebuilding the output path.
     */
    public int mStatus;
    
    // 用于音频转码时设置类型
    public RadioGroup transType;
    public RadioButton mp3Btn;
    public RadioButton m4aBtn;
    public RadioButton flacBtn;
    public RadioButton oggBtn;
    public RadioButton wavBtn;
    
    // 音频信息框控件
	public TextView filePathEdit;
	public TextView fileDateEdit;
	public TextView fileSizeEdit;
	public TextView fileNameEdit;
	public TextView durationEdit;
	public TextView bpsEdit;
	/**
	 * Raw metadata strings are replaced by formatted labels while the -100 message is handled;
	 * they are reset to null before each read.
	 */
	public String duration;
    public String bitrate;
    
	/**
	 * Read from preferences in onCreate; together with an API level above 29 it selects the
	 * app-private output folder and the descriptor-based input.
	 */
	public boolean supportsAndroidR = false;
    private static final int OPEN_VIDEO_REQUEST_CODE = 31415;
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

		// 重置 s_backgroundTimestamp
		CalviTec.backgroundTimestamp = 0L;
		
		mContext = this;

		/** 3.广播接收者,用于接收要结束自己的广播 */
    	mFinishReceiver = new BroadcastReceiver(){
    		@Override
    		public void onReceive(Context arg0, Intent arg1) {
    			Log.d(Tag, "onReceive: "+arg1);
    			finish();
    		}
    	};
    	// Any broadcast with this action closes the activity, whatever its extras.
    	registerReceiver(mFinishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
    	
    	/** 7.绑定服务 */
		mConnection = new TranscodeConnection();
		Intent intent = new Intent(mContext,Transcode.class);
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives asynchronously in
		// TranscodeConnection, so a tap made before that finds mTranscodeBinder still null.
		bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
		
		/** 8.配置视图 */
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// FEATURE_CUSTOM_TITLE is requested just before this call because Android only accepts
		// feature requests ahead of setContentView; the title layout can only be set on the window
		// afterwards.
		setContentView(R.layout.activity_extract_audio);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.extract_audio_activity_title_bar);
		SharedPreferences sPreferences = getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE);
		// Defaults to false, which keeps the legacy shared-storage folder and the path-based
		// input.
		supportsAndroidR = sPreferences.getBoolean("isSupportAndroidR", false);
		
		mFilePathEdit = (EditText) findViewById(R.id.extract_audio_activity_file_path_edit_text_id);
    	mStatusTextView = (TextView) findViewById(R.id.extract_audio_activity_status_text_view_id);
    	mProgressView = (CircularProgressView) findViewById(R.id.extract_audio_activity_progress_id);
    	mProgressTextView = (TextView) findViewById(R.id.extract_audio_activity_progress_text_view_id);    	
    	mResultPlayAudioBtn = (Button) findViewById(R.id.extract_audio_activity_result_play_btn_id);
    	mResultAudioInfoBtn = (Button) findViewById(R.id.extract_audio_activity_result_audio_info_btn_id);
    	mResultShareAudioBtn = (Button) findViewById(R.id.extract_audio_activity_result_share_btn_id);    	
    	mManageAudioBtn = (Button) findViewById(R.id.extract_audio_activity_manage_aout_btn_id);
    	
    	transType = (RadioGroup) findViewById(R.id.extract_audio_activity_radiogroup_id);
    	mp3Btn = (RadioButton) findViewById(R.id.extract_audio_activity_mp3_radiobutton_id);
    	m4aBtn = (RadioButton) findViewById(R.id.extract_audio_activity_m4a_radiobutton_id);
    	oggBtn = (RadioButton) findViewById(R.id.extract_audio_activity_ogg_radiobutton_id);
		wavBtn = (RadioButton) findViewById(R.id.extract_audio_activity_wav_radiobutton_id);
		flacBtn = (RadioButton) findViewById(R.id.extract_audio_activity_flac_radiobutton_id);		
		
    	transType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The output path is rebuilt on each format change made while no extraction runs,
				// so a running job keeps the path it started with. Start rebuilds it too.
				if (mStatus == 101) {
					return;
				}
				prepareOutPath();
			}
        });
    	
		/** 9.设置单击事件 */
		final ImageView mBackImageView = (ImageView) findViewById(R.id.pcaccl_activity_back_image_view);
		mBackImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.v(Tag, "mBackImageView onClick");
				finish();
			}
		});
		
		
		final ImageView mMoreImageView = (ImageView) findViewById(R.id.pcaccl_activity_more_image_view);
		mMoreImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.v(Tag, "mMoreImageView onClick");
				RightPopupMenu popup = new RightPopupMenu(ExtractAudioActivity.this, mMoreImageView);	
				popup.showPopup();
			}
		});
		
		
		final Button mOpenVideoBtn = (Button) findViewById(R.id.extract_audio_activity_open_btn_id);
		mOpenVideoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.v(Tag, "mOpenVideoBtn onClick");
				// 正在转码
				if (mStatus == 101) {
					// Picking a new source mid-extraction is refused so videoPath and mOutFilePath
					// stay those of the running job.
					Toast.makeText(ExtractAudioActivity.this.getApplicationContext(),
							R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// ACTION_GET_CONTENT with a video MIME filter opens any provider able to return a
				// video; the result comes back in onActivityResult under OPEN_VIDEO_REQUEST_CODE.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				startActivityForResult(intent, OPEN_VIDEO_REQUEST_CODE);
			}
		});
		
		
		final Button mDoTranscodeBtn = (Button) findViewById(R.id.extract_audio_activity_transfer_file_btn_id);
		mDoTranscodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(Tag, "mDoTranscodeBtn onClick");
				// 正在转码
				if (mStatus == 101) {
					Toast.makeText(ExtractAudioActivity.this.getApplicationContext(),
							R.string.transcode_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// No source has been chosen yet, so there is nothing to extract.
				if (videoPath == null || videoPath.isEmpty() || videoPath.length() == 0) {
					Toast.makeText(ExtractAudioActivity.this, R.string.main_activity_open_file_first_toast_text,
							Toast.LENGTH_SHORT).show();
				} else {
					// Rebuilt here so mOutFilePath matches the format checked right now, before
					// the existence test below.
					prepareOutPath();
					File file = new File(mOutFilePath);
					if (file.exists()) {					
						// An existing output shows a confirm/cancel dialog instead of starting the
						// job.
						postExtractAlert();
					} else {
						mStatusTextView.setText(R.string.transcode_activity_extracting_text);
						// Status is set to 101 before the job starts, so onPause and the other
						// buttons see a running job right away.
						mStatus = 101;
						mProgressTextView.setText("0%");
						mProgressView.setProgress(0);
						
						// Android 11 兼容, 路径需要为Content链接
						// 并且 输出路径为 /Android/data/files/...
						if (Build.VERSION.SDK_INT > 29  && supportsAndroidR) {
							// The content URI saved in CalviTec.shareUri is opened as a file
							// descriptor instead of using videoPath.
							transcodeFromDescriptor(CalviTec.shareUri, mOutFilePath);
						} else {
							// Plain-path route: FFmpeg reads videoPath directly.
							transcodeAudioFile(videoPath, mOutFilePath);
						}
					}
				}
			}
		});
		
		
		mResultPlayAudioBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(Tag, "mResultPlayAudioBtn onClick, mOutfilePath " + mOutFilePath);
				// mOutFilePath stays null until a source has been picked and prepareOutPath has
				// run.
				if (mOutFilePath == null) {
					Toast.makeText(ExtractAudioActivity.this.getApplicationContext(),
							R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse("file://" + mOutFilePath);
				intent.setDataAndType(uri, "video/*");

				// 确认是否有可播放的应用程序
				PackageManager pm = getPackageManager();
				// resolveActivity returns null when no app handles this URI and type, which avoids
				// an ActivityNotFoundException from startActivity.
				if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(ExtractAudioActivity.this.getApplicationContext(),
							R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT).show();
				}
			}			
		});
		
		
		mResultAudioInfoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.v(Tag, "mResultAudioInfoBtn onClick");
				if (mOutFilePath == null) {
					Toast.makeText(ExtractAudioActivity.this.getApplicationContext(),
							R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The path can be set while the file does not exist yet, for example before any
				// extraction has run.
				File file = new File(mOutFilePath);
				if (!file.exists()) {
					Toast.makeText(ExtractAudioActivity.this.getApplicationContext(),
							R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
				} else {
					postPopupFileInfo();
				}
			}
		});
			 
		
		mResultShareAudioBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(Tag, "mResultShareVideoBtn onClick");
				if (mOutFilePath == null) {
					Toast.makeText(ExtractAudioActivity.this.getApplicationContext(),
							R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
					return;
				}
				File file = new File(mOutFilePath);
				// When the output file does not exist the tap does nothing, with no message.
				if (file.exists()) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					Uri uri = Uri.fromFile(file);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType("audio/*");
					startActivity(Intent.createChooser(intent, getResources().getText(
							R.string.transcode_activity_result_share_btn_text)));
				}
			}
		});	
		
		
		mManageAudioBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.v(Tag, "mResultManageAoutBtn onClick");
				// Navigation is allowed in any status, including during an extraction.
				openAoutActivity();
			}
		});
		
				
		/** 10.处理Handler更新UI */
		mHandler = new Handler(new Handler.Callback() {

			// Handler on the main looper created in onCreate, so all view updates run there;
			// msg.what carries either a progress value or one of the special codes -100 and -200.
			@SuppressLint("SimpleDateFormat")
			@Override
			public boolean handleMessage(Message msg) {
				// -100 is posted by postPopupFileInfo after it has assigned the dialog's TextView
				// fields; handling it earlier would hit null fields.
				if (msg.what == -100) {
					
					/* 显示文件名 */
					String fileNameString = getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(mOutFilePath);
					fileNameEdit.setText(fileNameString);
					
					/* 文件日期和大小 */
					File file = new File(mOutFilePath);					
					if (file.exists()) {
						String sizeString = FileUtils.formatFileSize(file.length());
						sizeString = getString(R.string.main_activity_filesize_text) + sizeString;
						fileSizeEdit.setText(sizeString);
						
						long lastModified = file.lastModified();
						// Last-modified time in milliseconds, formatted in the device's default
						// time zone, e.g. 2024-style "yyyy-MM-dd HH:mm:ss".
						String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified));
						dateString = getString(R.string.video_info_popup_file_date_text) + dateString;
						fileDateEdit.setText(dateString);
					}
					
					/* 显示文件路径 */
					String pathString = getString(R.string.video_info_popup_file_path_text) + mOutFilePath;
					filePathEdit.setText(pathString);
					
					/** 设置时长 比特率 */
					duration = null;
					bitrate = null;
					// The file is opened as a stream and its descriptor is passed to the
					// retriever, so reading uses this process's own file access.
					MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
					FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(new File(mOutFilePath).getAbsolutePath());
                        mediaRetriever.setDataSource(fis.getFD());
                        duration = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        bitrate = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    } catch (IOException ioex) {
                        Log.w(Tag, "read audio info failed", ioex);
                    } catch (RuntimeException rex) {
                        Log.w(Tag, "read audio info failed", rex);
                    } finally {
                        // Releases the retriever and closes the stream on every path, including
                        // the two catch branches.
                        FileUtils.releaseRetriever(mediaRetriever, fis);
                    }
                    
                    // An unreadable or missing duration shows as zero.
                    if (duration == null || duration.length() <= 0) {
                    	duration = "00:00:00";
                    } else {
                    	String timeformat = "%02d";
                        // Milliseconds to h:m:s, e.g. "3725000" gives 3725 s, then 1 h, 2 min, 5
                        // s, shown as "01:02:05"; whole days are split off first and not shown, so
                        // 90000 s shows as "01:00:00".
                        long times = Integer.parseInt(duration) / 1000;
                        long day = times / 86400;
                        times %= 86400;
                        long hour = times / 3600;
                        times %= 3600;
                        long min = times / 60;
                        times %= 60;
                        long sec = times;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(String.format(timeformat, hour)).append(":");
                        stringBuilder.append(String.format(timeformat, min)).append(":");
                        stringBuilder.append(String.format(timeformat, sec));
                        duration = stringBuilder.toString();
                    }
                    
                    duration = getString(R.string.video_info_popup_duration_text) + duration;
                    durationEdit.setText(duration);                    
                    // Digits are grouped by the default locale, e.g. "128000" becomes "128,000"
                    // before " bps" is appended; a missing bitrate shows as "0".
                    String bpsString = (bitrate == null || bitrate.length() <= 0) ? "0" : String.format("%,d", Integer.parseInt(bitrate));
                    bpsString = getString(R.string.main_activity_aud_bitrate_text) + bpsString + " bps";
                    bpsEdit.setText(bpsString);
					
				} else if (msg.what == -200) {
					// -200 marks a failed job: status goes to 102 so a new job can start.
					mStatusTextView.setText(R.string.transcode_activity_extract_failure_text);
					mStatus = 102;
					// The partial output is deleted so a retry does not hit the file-exists
					// dialog.
					FileUtils.deleteFile(ExtractAudioActivity.this, mOutFilePath);
				} else {
					/* 更新进度条 */
					int progress = msg.what;
					// Values above 100 are shown as 100%; the completion check below still reads
					// the unclamped msg.what.
					if (progress >= 100) {
						progress = 100;
					}
					String progressString = String.valueOf(progress) + "%";
					mProgressTextView.setText(progressString);
					mProgressView.setProgress(progress);

					// Any value of 100 or more is treated as completion, and the steps below run
					// again for each such message.
					if (msg.what >= 100) {
						/* 转码完成 */
						mStatus = 102;
						mStatusTextView.setText(R.string.transcode_activity_done_extract_text);
						
						// On the app-private route scanMediaFile returns at once, so only
						// shared-storage outputs are scanned.
						scanMediaFile(mOutFilePath);
						
						/* 是否震动、保持屏幕 */
						SharedPreferences sp = getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE);
						// Both preferences default to true: vibrate on completion and keep the
						// screen on.
						boolean vibrator = sp.getBoolean("isVibrator", true);
						boolean keepScreen = sp.getBoolean("isKeepScreenOn", true);
						
						/* 提醒:震动 */
						if (vibrator) {
							Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
							vib.vibrate(1000);
						}
						
						/* 提醒:允许锁屏 */
						if (!keepScreen) {
							// The keep-screen flag is only cleared here and never set in this
							// activity.
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
				}
				// Returning false lets the Handler fall through to its own handleMessage.
				return false;
			}
		});

		// Set last, after the listeners and handler exist, marking the screen ready for a job.
		mStatus = 100;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onResume() {
		
		super.onResume();

		// 检查切换后台时间
		CalviTec.checkBackgroundTimeout();
		
		// Umeng session tracking, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(mContext);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		
		super.onPause();
		MobclickAgent.onPause(mContext);
		
		// Only a running job with a bound service is promoted to foreground when the activity
		// leaves the screen; this activity's class is passed to the service.
		if (mStatus == 101 && mTranscodeBinder != null) {
			mTranscodeBinder.startServiceForeground(ExtractAudioActivity.class);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		Log.d(Tag, "requestCode is " + requestCode + ",resultCode is " + resultCode);
		if (requestCode == OPEN_VIDEO_REQUEST_CODE) {		
			if (intent != null) {
				Uri uri = intent.getData();
				// The raw URI is stored in CalviTec.shareUri because the descriptor route opens it
				// again when the job starts.
				CalviTec.shareUri = uri;
				// May return null or empty for URIs that do not map to a file path, which leads to
				// the failure toast below.
				videoPath = FileUtils.getPathFromUri(ExtractAudioActivity.this, uri);
				String from = "ExtractAudioActivity";
				Log.d(from, "getDataString is " + uri.getPath());
				Log.d(from, "videoUrlPath is " + videoPath);
                
				if (videoPath == null || videoPath.isEmpty() || videoPath.length() == 0) {
					Toast.makeText(ExtractAudioActivity.this, R.string.main_activity_open_video_failure_toast_text,
							Toast.LENGTH_SHORT).show();
				} else {
					// The output path and the displayed text are set here so the user sees the
					// target before starting.
					prepareOutPath();
				}
			}			
		}
		// super is called after handling, for every request code.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		
		super.onDestroy();		
		if (mConnection != null) {
			// Both objects are always set in onCreate; this releases the binding and the receiver
			// registered there.
			unbindService(mConnection);
		}
		if (mFinishReceiver != null) {
			unregisterReceiver(mFinishReceiver);
		}
	}
	
	/**
	 * 跳转到音频文件列表界面
	 */
	public void openAoutActivity() {
		// The "from" extra names this screen as the caller of ManageAoutActivity.
		Intent intent = new Intent(this, ManageAoutActivity.class);
		intent.setAction("android.intent.action.MAIN");
		intent.putExtra("from", "ExtractAudioActivity");
		startActivity(intent);
	}
	
	/**
	 * 准备输出目录，自动添加通用后缀名
	 */
	public final void prepareOutPath() {
		// Without a source there is nothing to name the output after, so the fields keep their
		// previous values.
		if (videoPath == null || videoPath.isEmpty() || videoPath.length() <= 0) {
			return;
		}

		// On API above 29 with the preference set, output goes under the app-private Movies
		// folder; otherwise it goes to a fixed folder at the root of shared external storage.
		File folder = null;
		
		// 设备大于等于 Android 11 && 目标 Android 11 时
		if (Build.VERSION.SDK_INT > 29 && supportsAndroidR) {
			/* 设备如果为 安卓11 时，只能获取行程下的私有目录。 */
			folder = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "cn.calvitec/aout/");
		} else {
			folder = new File(Environment.getExternalStorageDirectory(), "cn.calvitec/aout/");
		}

		if (!folder.exists()) {
			// Parent folders are created too; the result of mkdirs is not checked.
			folder.mkdirs();
		}
		// 由源文件路径生成输出文件名
		String calvitec = folder + "/" + FileUtils.getFileBaseName(videoPath);
		String fileType = FileUtils.getFileType(videoPath);
		Log.v(Tag, "type is " + fileType + ",outfileName is " + calvitec);
		mOutfileName = calvitec;
		mFileType = fileType;
		mOutFilePath = appendFormatExtension(mOutfileName);

		// 显示时去掉存储根目录前缀
		String storagePath = Environment.getExternalStorageDirectory().toString();
		String filesPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
		String displayPath = mOutFilePath;
		// The app-private prefix is checked first because it lies inside shared storage and is
		// longer; e.g. "/storage/emulated/0/cn.calvitec/aout/clip.mp3" with storage root
		// "/storage/emulated/0" shows as "/cn.calvitec/aout/clip.mp3".
		if (displayPath.contains(filesPath)) {
			displayPath = mOutFilePath.replace(filesPath, "");
		} else if (mOutFilePath.contains(storagePath)) {
			displayPath = mOutFilePath.replace(storagePath, "");
		}
		mFilePathEdit.setText(displayPath);
		mStatusTextView.setText(R.string.transcode_activity_prepare_extract_text);	
	}	
	

	/**
	 * 根据所选格式添加后缀名
	 */
	public final String appendFormatExtension(String path) {
		String newPath = path;
		// The checked RadioButton's id picks the extension; with nothing checked the id is -1, no
		// branch matches and the path comes back without an extension.
		if (mp3Btn.getId() == transType.getCheckedRadioButtonId()) {
			newPath += ".mp3";
		} else if (m4aBtn.getId() == transType.getCheckedRadioButtonId()) {
			newPath += ".m4a";
		} else if (oggBtn.getId() == transType.getCheckedRadioButtonId()) {
			newPath += ".ogg";
		} else if (wavBtn.getId() == transType.getCheckedRadioButtonId()) {
			newPath += ".wav";
		} else if (flacBtn.getId() == transType.getCheckedRadioButtonId()) {
			newPath += ".flac";
		}
		return newPath;
	}
	
	/**
	 * 音频转码方法
	 * @param fileIn  源文件路径
	 * @param fileOut 输出文件路径
	 */
	public void transcodeAudioFile(String fileIn, String fileOut) {
        Log.d(Tag, "fileIn is " + fileIn + ", fileOut is " + fileOut);
        // 清理数据
        mCommandIndex = 0;
        // Writing starts again at slot 0, overwriting the previous job's command; mCommandIndex
        // ends at 10, the count passed to the service.
        mCommand[mCommandIndex++] = "ffmpeg";
        mCommand[mCommandIndex++] = "-y";
        mCommand[mCommandIndex++] = "-threads";
        mCommand[mCommandIndex++] = String.valueOf(MAX_THREAD_COUNT);
        mCommand[mCommandIndex++] = "-i";
        mCommand[mCommandIndex++] = fileIn;

        // Raises FFmpeg's limit on packets buffered while waiting for all output streams to start.
        mCommand[mCommandIndex++] = "-max_muxing_queue_size";
        mCommand[mCommandIndex++] = "1024";

        // -vn drops video, so only audio reaches the output; the container and codec follow from
        // the output file's extension.
        mCommand[mCommandIndex++] = "-vn";

        // The output path must be the last argument, after all options.
        mCommand[mCommandIndex++] = fileOut;

        Log.d(Tag, "doTranscode : command line : " + Arrays.toString(mCommand));
        
		// When the service is not bound yet nothing is started, and mStatus stays at 101.
		if (mTranscodeBinder != null) {
			mTranscodeBinder.setProgressCallback(this);
			mTranscodeBinder.doFFmpegTranscode(mCommand, mCommandIndex);
		}
    }
	
	/**
     * Android 11 上适用
     * @param fileIn  源文件描述符
     * @param fileOut 输出文件路径
     */
	public void transcodeFromDescriptor(Uri fileIn, String fileOut) {
        Log.d(Tag, "fileIn is " + fileIn.getPath() + ", fileOut is " + fileOut);
        // Stays 0 if openFileDescriptor returns null.
        int fdDup = 0;
        try {
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(fileIn, "r");
			if (pfd != null) {
                // detachFd hands the raw descriptor number to this code; the ParcelFileDescriptor
                // no longer owns or closes it, so it stays open for FFmpeg.
                fdDup = pfd.detachFd();
			}
           
		} catch (FileNotFoundException e) {			
			// Status is reset from 101 to 102 so the buttons unlock after the click handler had
			// already marked a job running.
			Toast.makeText(ExtractAudioActivity.this,R.string.main_activity_open_video_failure_toast_text,Toast.LENGTH_LONG).show();
			mStatusTextView.setText(R.string.transcode_activity_extract_failure_text);
			mStatus = 102;
			return ;
		}
       
        // 清理数据
        mCommandIndex = 0;
        mCommand[mCommandIndex++] = "ffmpeg";
        mCommand[mCommandIndex++] = "-y";
        mCommand[mCommandIndex++] = "-threads";
        mCommand[mCommandIndex++] = String.valueOf(MAX_THREAD_COUNT);
        mCommand[mCommandIndex++] = "-i";
        // The detached descriptor number is passed to FFmpeg as this input string instead of a
        // file path.
        mCommand[mCommandIndex++] = "file://parcelFd:" + fdDup;

        mCommand[mCommandIndex++] = "-max_muxing_queue_size";
        mCommand[mCommandIndex++] = "1024";

        mCommand[mCommandIndex++] = "-vn";

        mCommand[mCommandIndex++] = fileOut;

        Log.d(Tag, "doTranscode : command line : " + Arrays.toString(mCommand));
		if (mTranscodeBinder != null) {
			mTranscodeBinder.setProgressCallback(this);
			mTranscodeBinder.doFFmpegTranscode(mCommand, mCommandIndex);
		}
    }

	/**
	 * 弹出文件已存在提示框
	 */
	private void postExtractAlert() {
		// show() comes first so findViewById can find the views inside the dialog's layout.
		final CustomDialog dialog = new CustomDialog(ExtractAudioActivity.this);
		dialog.show();
		TextView titleView = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
		TextView messageView = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
		Button cancelBtn = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
		Button confirmBtn = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);
		titleView.setText(getString(R.string.activity_dialog_alert_title));
		messageView.setText(getString(R.string.transcode_activity_dialog_file_exist));
		cancelBtn.setText(getString(R.string.transcode_activity_dialog_cancel));
		confirmBtn.setText(getString(R.string.transcode_activity_dialog_confirm));
		cancelBtn.setOnClickListener(new ExtractAudioCancelListener(ExtractAudioActivity.this, dialog));
		// Both listeners get this activity and the dialog; what they do with them is decided in
		// their own classes.
		confirmBtn.setOnClickListener(new ExtractAudioConfirmListener(ExtractAudioActivity.this, dialog));
	}

	/**
	 * 弹出文件属性框
	 */
	private void postPopupFileInfo() {		
		// The window content is replaced after show(), and the views are then looked up from that
		// window.
		AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyAlertDialog).show();

		// 为确认框设置内容布局
		Window window = dialog.getWindow();
		window.setContentView(R.layout.extract_audio_activity_audio_info);
		dialog.setCanceledOnTouchOutside(true);
		filePathEdit = (TextView) window.findViewById(R.id.audio_info_popup_file_path_text_view_id);
		fileDateEdit = (TextView) window.findViewById(R.id.audio_info_popup_file_date_text_view_id);
		fileSizeEdit = (TextView) window.findViewById(R.id.audio_info_popup_file_size_text_view_id);
		fileNameEdit = (TextView) window.findViewById(R.id.audio_info_popup_file_name_text_view_id);
		durationEdit = (TextView) window.findViewById(R.id.audio_info_popup_duration_text_view_id);
		// These fields are read later, when mHandler handles the -100 message sent below, so they
		// must be assigned first.
		bpsEdit      = (TextView) window.findViewById(R.id.audio_info_popup_bps_text_view_id);		
		// 发送获取文件属性信息消息
		mHandler.sendEmptyMessage(-100);
	}
	
	/**
	 * 扫描输出文件到媒体库
	 * 
	 * @param path
	 */
	private void scanMediaFile(String path) {
		
		// Android 11 上配置了Scoped Storage之后，这里的path只能是当前进程下的路径
		// 比如Context.getExternalFilesDir()等返回的目录
		// 否则需软件申请Manage All FIle权限
		if (Build.VERSION.SDK_INT > 29 && supportsAndroidR) {
			// The guard is the same API and preference test used by prepareOutPath, so it matches
			// exactly the outputs placed in app-private storage.
			return ;
		}
		
        File target = new File(path);
        // A missing output, for example after a failure deleted it, is not scanned.
        if (!target.exists()) {
            return ;
        }

        // The target and MIME type are assigned before connect() starts the scanner.
        MediaScanHelper helper = new MediaScanHelper(this);
        helper.target = target;
        helper.mimeType = "video/*";
        helper.scanner.connect();
    }

/* Start Interface */
	
	/**
	 * 绑定服务，返回TranscodeBinderInterface进行实际操作
	 */
	public class TranscodeConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The cast requires the service's onBind to return an object implementing
			// TranscodeBinderInterface; after this, transcode requests and onPause can reach the
			// service.
			mTranscodeBinder = (TranscodeBinderInterface)arg1;
			Log.v(Tag,"onServiceConnected , mTranscodeBinder is "+mTranscodeBinder);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
		
	}
	
	/** (non-Javadoc)
	 * @see app.ui.callback.IndexCallback#onIndex(int)
	 */
	@Override
	public void onIndex(int progress) {
		Log.v(Tag, "onListener progress is " + progress);
		// The progress value itself becomes msg.what, so it goes through mHandler's dispatch,
		// where -100 and -200 are taken as special codes rather than progress.
		mHandler.sendEmptyMessage(progress);
	}
	
/* End Interface */
}
