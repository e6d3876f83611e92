/*
 * Lets the user pick the output container format, then moves on to the next settings screen. The
 * choice is kept as a code in the shared static CalviTec.viewCount. onCreate checks the matching
 * radio button from that code, and the group listener writes the code back on every change, so the
 * choice survives leaving and reopening the screen. The Next button calls openNextActivity, which
 * picks the following screen from CalviTec flags. Back and Previous only finish. finishReceiver
 * closes the screen on the shared finish broadcast, and onResume and onPause report to
 * MobclickAgent.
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

import app.ui.listener.RightPopupMenu;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.util.MyRadioGroup;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

public class FormatActivity extends Activity {
    public CalviTec calviTec;

    public ImageView backImageView;
    public ImageView moreImageView;
    public TextView sourceTextView;
    public Button prevButton;
    public Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalviTec.backgroundTimestamp = 0;

        // Matched by unregisterReceiver in onDestroy. Removing one of the pair without the other
        // breaks the close broadcast or throws in onDestroy.
        registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));

        // The title feature must be requested before setContentView. setFeatureInt then installs
        // the title bar layout.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_format);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.format_activity_title_bar);

        calviTec = CalviTec.instance;

        sourceTextView = findViewById(R.id.format_activity_source_container_text_view_id);
        // The source box shows CalviTec.appChannel as it stands.
        sourceTextView.setText(CalviTec.appChannel);

        MyRadioGroup rg = findViewById(R.id.format_activity_radiogroup_id);
        RadioButton mp4Button = findViewById(R.id.format_activity_mp4_radiobutton_id);
        RadioButton flvButton = findViewById(R.id.format_activity_flv_radiobutton_id);
        RadioButton tsButton = findViewById(R.id.format_activity_ts_radiobutton_id);
        RadioButton gpButton = findViewById(R.id.format_activity_3gp_radiobutton_id);
        RadioButton mkvButton = findViewById(R.id.format_activity_mkv_radiobutton_id);
        RadioButton webmButton = findViewById(R.id.format_activity_webm_radiobutton_id);
        // Format codes are 101 mp4, 102 flv, 103 ts, 104 3gp, 105 mkv and 107 webm. Any other
        // value, for example 0 or 106, checks mp4 and rewrites viewCount to 101, so the stored
        // code matches the button shown.
        if (CalviTec.viewCount == 101) {
            rg.check(mp4Button.getId());
        } else if (CalviTec.viewCount == 102) {
            rg.check(flvButton.getId());
        } else if (CalviTec.viewCount == 103) {
            rg.check(tsButton.getId());
        } else if (CalviTec.viewCount == 104) {
            rg.check(gpButton.getId());
        } else if (CalviTec.viewCount == 105) {
            rg.check(mkvButton.getId());
        } else if (CalviTec.viewCount == 107) {
            rg.check(webmButton.getId());
        } else {
            rg.check(mp4Button.getId());
            CalviTec.viewCount = 101;
        }
        // The listener is attached after the initial check, so that check writes nothing. From
        // here on, each change stores the new code at once, with no separate save step.
        rg.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                if (checkedId == mp4Button.getId()) {
                    CalviTec.viewCount = 101;
                } else if (checkedId == flvButton.getId()) {
                    CalviTec.viewCount = 102;
                } else if (checkedId == tsButton.getId()) {
                    CalviTec.viewCount = 103;
                } else if (checkedId == gpButton.getId()) {
                    CalviTec.viewCount = 104;
                } else if (checkedId == mkvButton.getId()) {
                    CalviTec.viewCount = 105;
                } else if (checkedId == webmButton.getId()) {
                    CalviTec.viewCount = 107;
                } else {
                    // An id that matches none of the six buttons falls back to the mp4 code.
                    CalviTec.viewCount = 101;
                }
            }
        });

        backImageView = findViewById(R.id.format_activity_back_image_view);
        moreImageView = findViewById(R.id.format_activity_more_image_view);

        prevButton = findViewById(R.id.format_activity_prev_btn_id);
        nextButton = findViewById(R.id.format_activity_next_btn_id);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("FormatActivity", "mBackImageView onClick");
                FormatActivity.this.finish();
            }
        });

        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("FormatActivity", "mMoreImageView onClick");
                // A new popup is built on each tap and anchored to the more icon.
                RightPopupMenu popupMenu = new RightPopupMenu(FormatActivity.this, moreImageView);
                popupMenu.showPopup();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("FormatActivity", "mPrevStepBtn onClick");
                // Previous only finishes this screen. The choice already stored in
                // CalviTec.viewCount is kept.
                FormatActivity.this.finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("FormatActivity", "mNextStepBtn onClick");
                // Navigation goes through the static method, so it sees the viewCount value
                // already stored by the radio group listener.
                openNextActivity(FormatActivity.this);
            }
        });
    }

    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent(
                    "onReceive: ", intent, "FormatActivity");
            FormatActivity.this.finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the finished screen no longer receives the
        // close broadcast.
        unregisterReceiver(finishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume so the analytics library sees each
        // visible span.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }

    /**
     * Picks the next screen from CalviTec flags in a fixed order. networkAvailable opens
     * VcodecActivity, otherwise storagePermitted opens AcodecActivity, otherwise TranscodeActivity
     * opens. For example, with networkAvailable false and storagePermitted true, AcodecActivity
     * opens. This screen is not finished, so it stays below the new one and Back returns to it.
     */
    public static void openNextActivity(FormatActivity act) {
        if (CalviTec.networkAvailable) {
            Intent intent = new Intent(act,  VcodecActivity.class);
            intent.setAction("android.intent.action.MAIN");
            act.startActivity(intent);
        } else if (CalviTec.storagePermitted) {
            Intent intent = new Intent(act,  AcodecActivity.class);
            intent.setAction("android.intent.action.MAIN");
            act.startActivity(intent);
        } else if (CalviTec.darkMode) {
            Intent intent = new Intent(act,  TranscodeActivity.class);
            intent.setAction("android.intent.action.MAIN");
            act.startActivity(intent);
        } else {
            Intent intent = new Intent(act,  TranscodeActivity.class);
            intent.setAction("android.intent.action.MAIN");
            act.startActivity(intent);
        }
    }
}
