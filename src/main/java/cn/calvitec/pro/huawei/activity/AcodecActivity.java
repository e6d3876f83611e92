/*
 * Shows the audio codecs allowed for the container chosen earlier, lets the user pick one, and
 * checks the pair before moving on to TranscodeActivity. onCreate reads the container code to
 * choose the list text and the audio code to preselect a radio button, turning an unknown audio
 * code into the aac code 101. The radio listener writes each new choice back. goToTranscode turns
 * both codes into names, shows a toast for flv and 3gp pairs that are not allowed, and otherwise
 * starts the next screen. The finish broadcast, the back icon and the previous button each close
 * this screen.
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

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.util.MyRadioGroup;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

/**
 * Screen for picking the audio codec. The chosen code is kept in CalviTec.transcodeQuality, and the
 * container code is read from CalviTec.viewCount.
 */
public class AcodecActivity extends Activity {

	/**
	 * Taken from CalviTec.instance in onCreate; the radio listener writes transcodeQuality through
	 * it, and that is the same static field the rest of this class reads by class name.
	 */
	public CalviTec calviTec;
	
    public ImageView backImageView;
    public ImageView moreImageView;

    /**
     * Closes this screen on the same finish broadcast AboutActivity listens for; registered in
     * onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent("onReceive: ", intent, "AcodecActivity");
            AcodecActivity.this.finish();
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared here before onResume calls CalviTec.checkBackgroundTimeout.
		CalviTec.backgroundTimestamp = 0;
		registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_acodec);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.acodec_activity_title_bar);
        
        calviTec = CalviTec.instance;
        sourceTextView = (TextView)findViewById(R.id.acodec_activity_source_acodec_text_view_id);
        sourceTextView.setText(CalviTec.cachePath);
        TextView acodecListView = (TextView)findViewById(R.id.acodec_activity_acodec_list_text_view_id);
        String acodecList = null;
        // Container codes 101 to 105 pick the mp4, flv, ts, 3gp or mkv list text; any other code
        // leaves acodecList null.
        int outputFormat = CalviTec.viewCount;
		if (101 == outputFormat) {
			acodecList = getString(R.string.acodec_activity_mp4_acodec_list_text_view);
		} else if (102 == outputFormat) {
			acodecList = getString(R.string.acodec_activity_flv_acodec_list_text_view);
		} else if (103 == outputFormat) {
			acodecList = getString(R.string.acodec_activity_ts_acodec_list_text_view);
		} else if (104 == outputFormat) {
			acodecList = getString(R.string.acodec_activity_3gp_acodec_list_text_view);
		} else if (105 == outputFormat) {
			acodecList = getString(R.string.acodec_activity_mkv_acodec_list_text_view);
		}
		acodecListView.setText(acodecList);
		
		MyRadioGroup mMyRadioGroup = (MyRadioGroup)findViewById(R.id.acodec_activity_radiogroup_id);
		RadioButton acodecAAC = (RadioButton)findViewById(R.id.acodec_activity_aac_radiobutton_id);
        RadioButton acodecMP3 = (RadioButton)findViewById(R.id.acodec_activity_mp3_radiobutton_id);
        RadioButton acodecMP2 = (RadioButton)findViewById(R.id.acodec_activity_mp2_radiobutton_id);
        RadioButton acodecOGG = (RadioButton)findViewById(R.id.acodec_activity_ogg_radiobutton_id);
		// Codes 101 to 104 mean aac, mp3, mp2 and ogg, the same mapping goToTranscode uses; for
		// example, a stored 103 preselects the mp2 button.
		int acodecCheckId = -1;
		int audioEncoder = CalviTec.transcodeQuality;
		if (101 == audioEncoder) {
			acodecCheckId = acodecAAC.getId();
		} else if (102 == audioEncoder) {
			acodecCheckId = acodecMP3.getId();
		} else if (103 == audioEncoder) {
			acodecCheckId = acodecMP2.getId();
		} else if (104 == audioEncoder) {
			acodecCheckId = acodecOGG.getId();
		} else {
			// Any other stored code falls back to aac and is written back as 101, so goToTranscode
			// finds a codec name when it is reached from this screen.
			acodecCheckId = acodecAAC.getId();
			CalviTec.transcodeQuality = 101;
		}
		// The listener below is attached only after check, so the preselection is not reported to
		// it.
		mMyRadioGroup.check(acodecCheckId);
		mMyRadioGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(MyRadioGroup group, int checkedId) {
				if (checkedId == acodecAAC.getId()) {
					calviTec.transcodeQuality = 101;
				} else if (checkedId == acodecMP3.getId()) {
					calviTec.transcodeQuality = 102;
				} else if (checkedId == acodecMP2.getId()) {
					calviTec.transcodeQuality = 103;
				} else if (checkedId == acodecOGG.getId()) {
					calviTec.transcodeQuality = 104;
				} else {
					// An id that matches none of the four buttons resets the choice to aac (101).
					calviTec.transcodeQuality = 101;
				}
            }     
        });
		
        backImageView = (ImageView)findViewById(R.id.acodec_activity_back_image_view);
        moreImageView = (ImageView)findViewById(R.id.acodec_activity_more_image_view);
        prevButton = (Button)findViewById(R.id.acodec_activity_prev_btn_id);
        nextButton = (Button)findViewById(R.id.acodec_activity_next_btn_id);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("AcodecActivity", "mBackImageView onClick");
                finish();
            }      
        });
        
        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("AcodecActivity", "mMoreImageView onClick");
                // A new popup, anchored to the more icon, is built on every tap.
                RightPopupMenu mRightPopupMenu = new RightPopupMenu(AcodecActivity.this, moreImageView);  
                mRightPopupMenu.showPopup();
            }      
        });
        
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("AcodecActivity", "mPrevStepBtn onClick");
                // Finishing returns to the screen beneath this one in the back stack.
                AcodecActivity.this.finish();
            }      
        });
        
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("AcodecActivity", "mNextStepBtn onClick");
                goToTranscode(AcodecActivity.this);
            }      
        });
	}
	
	public TextView sourceTextView;
	public Button prevButton;
	public Button nextButton;
    
	/**
	 * Static helper that uses the activity only for context and launching; it reads both codes
	 * from CalviTec on each call, so it sees the latest radio choice.
	 */
	public static void goToTranscode(AcodecActivity activity) {    
		String audioEncoderName = null;
		int audioEncoder = CalviTec.transcodeQuality;
		if (101 == audioEncoder) {
			audioEncoderName = "aac";
		} else if (103 == audioEncoder) {
			audioEncoderName = "mp2";
		} else if (102 == audioEncoder) {
			audioEncoderName = "mp3";
		} else if (104 == audioEncoder) {
			audioEncoderName = "ogg";
		}
		    
		// An audio code outside 101 to 104 leaves audioEncoderName null, which fails the flv and
		// 3gp checks below and passes every other container.
		String formatName = null;
		int outputFormat = CalviTec.viewCount;
		if (101 == outputFormat) {
			formatName = "mp4";
		} else if (102 == outputFormat) {
			formatName = "flv";
		} else if (103 == outputFormat) {
			formatName = "ts";
		} else if (104 == outputFormat) {
			formatName = "3gp";
		} else if (105 == outputFormat) {
			formatName = "mkv";
		} else {
			// Unknown container codes use CalviTec.appChannel as the format name. It must be
			// non-null, because a String switch on null throws NullPointerException.
			formatName = CalviTec.appChannel;
		}

		// flv only takes aac or mp3, 3gp only aac; other containers take any audio codec
		boolean findAudioEncoder = true;
		// For example, container 102 (flv) with audio 103 (mp2) gives "mp2", which is neither aac
		// nor mp3, so the toast is shown and no screen starts; container 104 (3gp) with audio 101
		// (aac) passes.
		switch (formatName) {
			case "flv":
				findAudioEncoder = "aac".equals(audioEncoderName) || "mp3".equals(audioEncoderName);
				break;
			case "3gp":
				findAudioEncoder = "aac".equals(audioEncoderName);
				break;
			default:
				break;
		}
		if (!findAudioEncoder) {
			// The toast uses the application context, so it is not tied to this activity's window.
			Toast.makeText(activity.getApplicationContext(), R.string.codec_activity_check_vcodec_toast_text, 
					Toast.LENGTH_SHORT).show();
		} else {
			if (CalviTec.darkMode) {
				Intent intent = new Intent(activity, TranscodeActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
	            activity.startActivity(intent);
			} else {
				Intent intent = new Intent(activity, TranscodeActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
	            activity.startActivity(intent);
			}
		}
	}

	/**
	 * Undoes the registration from onCreate; the two calls must stay paired.
	 */
	public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }
    
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        // Paired with the MobclickAgent.onPause call below, so each foreground period of this
        // screen is reported.
        MobclickAgent.onResume(this);
    }
    
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
}
