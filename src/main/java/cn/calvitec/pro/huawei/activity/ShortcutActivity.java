/*
 * Lets the user pick an output resolution for the current source and then continue to transcoding.
 * onCreate shows the work mode from CalviTec.batchSize and the source path, then checks the radio
 * button matching the tag in CalviTec.rowHeight; each later selection writes a new tag there.
 * Every selection goes through updateOutputSize, which turns the chosen size and the source width
 * and height into the values stored in CalviTec.timeoutSeconds and CalviTec.retryLimit, and sets
 * resolutionError when a size is zero. The next button asks isSelectedResolutionTooLarge first,
 * then either shows a warning dialog or calls startTranscode, which opens TranscodeActivity unless
 * resolutionError is set.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.listener.RightPopupMenu;
import app.ui.listener.ResolutionConfirmListener;
import app.dialogs.CustomDialog;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.util.MyRadioGroup;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

@SuppressWarnings("deprecation")
public class ShortcutActivity extends Activity {
	/**
	 * Finishes this screen when a broadcast with the action registered in onCreate arrives; it is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			AppUtils.logIntent("onReceive: ", intent, "ShortcutActivity");
			ShortcutActivity.this.finish();
		}
	};
	
	/**
	 * View references stay null until onCreate looks them up.
	 */
	public ImageView backImageView = null;
	public ImageView moreImageView = null;
	public Button prevButton = null;
	public Button nextButton = null;
	public TextView sourceResolutionTextView = null;

	public MyRadioGroup radioGroup = null;
	public RadioButton resolution240RadioButton = null;
	public RadioButton resolution320RadioButton = null;
	public RadioButton resolution360RadioButton = null;
	public RadioButton resolution480RadioButton = null;
	public RadioButton resolution576RadioButton = null;
	public RadioButton resolution720RadioButton = null;
	public RadioButton resolution960RadioButton = null;
	public RadioButton resolution1080RadioButton = null;
	public RadioButton resolution1440RadioButton = null;
	/**
	 * Set by updateOutputSize when the source width, the height or the chosen size is zero, and
	 * cleared at the start of each call; startTranscode refuses to go on while it is true.
	 */
	public boolean resolutionError = false;

	/**
	 * If the last updateOutputSize call set the error flag, this shows the error toast and returns
	 * without navigating. Otherwise it starts TranscodeActivity with ACTION_MAIN and does not
	 * finish this activity.
	 */
	public static void startTranscode(ShortcutActivity ctx) {
		
		if (ctx.resolutionError) {
			Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.shortcut_activity_error_source_toast), Toast.LENGTH_LONG).show();
    		return;
		}
		
		Intent intent = new Intent(ctx, TranscodeActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		ctx.startActivity(intent);
		
		return;
	}
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Cleared here, before onResume runs CalviTec.checkBackgroundTimeout().
    	CalviTec.backgroundTimestamp = 0L;
    	
    	this.registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));  
    	
    	// Cleared before the first calculation below, which may set it again.
    	resolutionError = false;
    	
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shortcut);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.shortcut_activity_title_bar);
        
        TextView modeTextView = (TextView) findViewById(R.id.shortcut_activity_resolution_text_view);
        // Batch-size values other than 1 and 2, including 0, show the auto work-mode text.
        int workMode = CalviTec.batchSize;
        if(workMode == 0){
        	modeTextView.setText(getString(R.string.shorcut_activity_title_text) + getString(R.string.auto_work_mode_string_text));
        } else if(workMode == 1){
        	modeTextView.setText(getString(R.string.shorcut_activity_title_text) + getString(R.string.shortcut_work_mode_string_text));
        } else if(workMode == 2){
        	modeTextView.setText(getString(R.string.shorcut_activity_title_text) + getString(R.string.pro_work_mode_string_text));
        } else {
        	modeTextView.setText(getString(R.string.shorcut_activity_title_text) + getString(R.string.auto_work_mode_string_text));
        }
        
        CalviTec calviTec = CalviTec.instance;
        sourceResolutionTextView = (TextView) findViewById(R.id.shortcut_activity_source_resolution_text_view_id);
        // Displays CalviTec.sourcePath in the view with the source-resolution id.
        sourceResolutionTextView.setText(CalviTec.sourcePath);
        
        TextView resolutionNoteTextView = (TextView) this.findViewById(R.id.shortcut_activity_select_resolution_note_text_view_id);
        resolutionNoteTextView.setText(this.getString(R.string.resolution_activity_recommend_size_note_text));
        
        backImageView = (ImageView) findViewById(R.id.shortcut_activity_back_image_view);
        moreImageView = (ImageView) findViewById(R.id.shortcut_activity_more_image_view);
        prevButton = (Button) findViewById(R.id.shortcut_activity_prev_btn_id);
        nextButton = (Button) findViewById(R.id.shortcut_activity_next_btn_id);

        backImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("ShortcutActivity", "mBackImageView onClick");
				ShortcutActivity.this.finish();
			}
		});
        
        moreImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("ShortcutActivity", "mMoreImageView onClick");
				// Each tap builds a new popup menu anchored to the more icon.
				new RightPopupMenu(ShortcutActivity.this, moreImageView).showPopup();
			}
		});
        
        prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("ShortcutActivity", "mPrevStepBtn onClick");
				// The previous-step button only finishes this screen, the same as the back arrow.
				ShortcutActivity.this.finish();
			}
		});
        
        nextButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Log.v("ShortcutActivity", "mNextStepBtn onClick");
				
				// Only a too-large choice needs confirmation. The confirm button is handed to
				// ResolutionConfirmListener along with this activity and the dialog, while the
				// cancel button only gets its label here.
				if(isSelectedResolutionTooLarge(ShortcutActivity.this)) {
					CustomDialog dialog = new CustomDialog(ShortcutActivity.this);
					dialog.show();
					
					TextView title = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
					TextView message = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
					Button cancelButton = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
					Button confirmButton = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);

					title.setText(ShortcutActivity.this.getString(R.string.activity_dialog_alert_title));
					message.setText(ShortcutActivity.this.getString(R.string.resolution_activity_dialog_warning_resolution));
					cancelButton.setText(ShortcutActivity.this.getString(R.string.resolution_activity_dialog_reselect));
					confirmButton.setText(ShortcutActivity.this.getString(R.string.activity_dialog_confirm));
					confirmButton.setOnClickListener(new ResolutionConfirmListener(ShortcutActivity.this, dialog));
					
				} else {
					// No warning is needed, so this goes straight to startTranscode, which still
					// checks resolutionError.
					startTranscode(ShortcutActivity.this);
				}
			}
		});
        
        radioGroup = (MyRadioGroup) findViewById(R.id.shortcut_activity_radiogroup_id);
        resolution240RadioButton = (RadioButton) this.findViewById(R.id.shortcut_activity_240p_radiobutton_id);
        resolution320RadioButton = (RadioButton) this.findViewById(R.id.shortcut_activity_320p_radiobutton_id);
        resolution360RadioButton = (RadioButton) this.findViewById(R.id.shortcut_activity_360p_radiobutton_id);
        resolution480RadioButton = (RadioButton) this.findViewById(R.id.shortcut_activity_480p_radiobutton_id);
        resolution576RadioButton = (RadioButton) this.findViewById(R.id.shortcut_activity_576p_radiobutton_id);
        resolution720RadioButton = (RadioButton) this.findViewById(R.id.shortcut_activity_720p_radiobutton_id);
        resolution960RadioButton = (RadioButton) this.findViewById(R.id.shortcut_activity_960p_radiobutton_id);
        resolution1080RadioButton = (RadioButton) this.findViewById(R.id.shortcut_activity_1080p_radiobutton_id);
        resolution1440RadioButton = (RadioButton) this.findViewById(R.id.shortcut_activity_1440p_radiobutton_id);
        
        // resolution tags: 200=240p, 211=320p, 201=360p, 202=480p, 203=576p, 204=720p, 214=960p, 205=1080p, 215=1440p
        int resolTag = CalviTec.rowHeight;
        // The initial check runs before the change listener is attached below, so the explicit
        // updateOutputSize calls here compute the output size for the stored tag.
        if (resolTag == 200) {    
            radioGroup.check(resolution240RadioButton.getId());
            updateOutputSize(240);
		} else if (resolTag == 211) {
            radioGroup.check(resolution320RadioButton.getId());
            updateOutputSize(320);
        } else if (resolTag == 201) {
            radioGroup.check(resolution360RadioButton.getId());
            updateOutputSize(360);
        } else if (resolTag == 202) {
            radioGroup.check(resolution480RadioButton.getId());
            updateOutputSize(480);
        } else if (resolTag == 203) {
            radioGroup.check(resolution576RadioButton.getId());
            updateOutputSize(576);
    	} else if (resolTag == 204) {
            radioGroup.check(resolution720RadioButton.getId());
            updateOutputSize(720);
    	} else if (resolTag == 214) {
            radioGroup.check(resolution960RadioButton.getId());
            updateOutputSize(960);
    	} else if (resolTag == 205) {
            radioGroup.check(resolution1080RadioButton.getId());
            updateOutputSize(1080);
    	} else if (resolTag == 215) {
            radioGroup.check(resolution1440RadioButton.getId());
            updateOutputSize(1440);
    	} else {
        	// An unknown tag is replaced by 360p and stored back, so later readers of
        	// CalviTec.rowHeight see a valid tag.
        	CalviTec.rowHeight = 201;
            radioGroup.check(resolution360RadioButton.getId());
            updateOutputSize(360);
        }
        
        // Each selection stores the tag for the checked button and recalculates. An id that
        // matches no button falls back to the 360p tag and size without moving the check.
        radioGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener(){
        	public void onCheckedChanged(MyRadioGroup group, int checkedId) {
        		if(checkedId == resolution240RadioButton.getId()) {
        			CalviTec.rowHeight = 200;
        			updateOutputSize(240);
        		} else if(checkedId == resolution320RadioButton.getId()) {
        			CalviTec.rowHeight = 211;
        			updateOutputSize(320);
        		} else if(checkedId == resolution360RadioButton.getId()) {
        			CalviTec.rowHeight = 201;
        			updateOutputSize(360);
        		} else if(checkedId == resolution480RadioButton.getId()) {
        			CalviTec.rowHeight = 202;
        			updateOutputSize(480);
        		} else if(checkedId == resolution576RadioButton.getId()) {
        			CalviTec.rowHeight = 203;
        			updateOutputSize(576);
        		} else if(checkedId == resolution720RadioButton.getId()) {
        			CalviTec.rowHeight = 204;
        			updateOutputSize(720);
        		} else if(checkedId == resolution960RadioButton.getId()) {
        			CalviTec.rowHeight = 214;
        			updateOutputSize(960);
        		} else if(checkedId == resolution1080RadioButton.getId()) {
        			CalviTec.rowHeight = 205;
        			updateOutputSize(1080);
        		} else if(checkedId == resolution1440RadioButton.getId()) {
        			CalviTec.rowHeight = 215;
        			updateOutputSize(1440);
        		} else {
                	CalviTec.rowHeight = 201;
        			updateOutputSize(360);
        		}
        	}
        });
    }
    
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
    	// Undoes the registerReceiver call made once in onCreate.
    	this.unregisterReceiver(finishReceiver);
    }
    
    @Override
	public void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume so Umeng sees when this screen leaves and returns to
		// the front.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground; for the first showing, the timestamp was already
		// cleared in onCreate.
		CalviTec.checkBackgroundTimeout();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Compares the size implied by the tag in CalviTec.rowHeight with the shorter source side, and
	 * returns true when the source side is smaller. For example, a 1280x720 source with tag 205
	 * gives 1080 > 720, so it returns true. An unknown tag returns false, and if either source
	 * dimension is 0 the shorter side is 0, so every known tag returns true.
	 */
	public static boolean isSelectedResolutionTooLarge(ShortcutActivity ctx) {
		int srcWidth = CalviTec.width;
		int srcHeight = CalviTec.height;
		
		int w = srcWidth > srcHeight ? srcHeight : srcWidth;
		int selectedHeight = CalviTec.rowHeight;
		if (selectedHeight == 200) {    
			if (240 > w) {
				return true;
			}
		} else if (selectedHeight == 211) {
			if (320 > w) {
				return true;
			}
		} else if (selectedHeight == 201) {
			if (360 > w) {
				return true;
			}
		} else if (selectedHeight == 202) {
			if (480 > w) {
				return true;
			}
		} else if (selectedHeight == 203) {
			if (576 > w) {
				return true;
			}
		} else if (selectedHeight == 204) {
			if (720 > w) {
				return true;
			}
		} else if (selectedHeight == 214) {
			if (960 > w) {
				return true;
			}
		} else if (selectedHeight == 205) {
			if (1080 > w) {
				return true;
			}
		} else if (selectedHeight == 215) {
			if (1440 > w) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Runs when the screen opens and on every selection change. If the width, the height or the
	 * chosen size is zero, it sets resolutionError, shows a toast and returns, leaving
	 * CalviTec.timeoutSeconds and CalviTec.retryLimit as they were.
	 */
	public final void updateOutputSize(int waiting) {
		
		this.resolutionError = false;
		
    	if(CalviTec.width == 0 || CalviTec.height == 0 || waiting == 0) {
    		this.resolutionError = true;
    		Toast.makeText(getApplicationContext(), this.getString(R.string.shortcut_activity_error_source_toast), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
		Log.d("ShortcutActivity", AppUtils.newStringBuilder("updateOutVidSize , w ").append(CalviTec.width).append(", h ").append(CalviTec.height).toString());
		
		int waitingTime = 0;
		
		// w is the shorter source side and h the longer; a square source gives both the width. For
		// a 1920x1080 source and size 360, w=1080 and h=1920, 360*1920/1080 = 640, which halves to
		// 320 and doubles back to 640. With size 240 the integer division gives 426, which is
		// already even.
		int w = CalviTec.width > CalviTec.height ? CalviTec.height : CalviTec.width;
		int h = CalviTec.width < CalviTec.height ? CalviTec.height : CalviTec.width;
		
		// scale the long side so the short side matches the selected size, rounded down to an even value
		waitingTime = 2 * (waiting * h / w / 2);
		
		// When CalviTec.locale contains "90", the scaled long side goes to timeoutSeconds and the
		// chosen size to retryLimit, whatever the source orientation. The null test keeps contains
		// from throwing on a missing locale.
		if (CalviTec.locale != null 
				&& CalviTec.locale.length() != 0 
				&& CalviTec.locale.contains("90")) {
			
			CalviTec.timeoutSeconds = waitingTime;
			CalviTec.retryLimit = waiting;
			
		} else {		
			// Otherwise orientation decides. A landscape source gets the same assignment as above,
			// while a portrait or square source swaps the two. For a 1080x1920 source and size
			// 720, the scaled side is 1280, so timeoutSeconds=720 and retryLimit=1280.
			if(CalviTec.width > CalviTec.height) {
				CalviTec.timeoutSeconds = waitingTime;
				CalviTec.retryLimit = waiting;
			} else {
				CalviTec.timeoutSeconds = waiting;
				CalviTec.retryLimit = waitingTime;
			}
		}

		return;
    }
}
