/*
 * Lets the user pick the output video codec and, for h264, its profile, then checks the codec
 * against the container chosen on an earlier step. onCreate restores the codec radio button from
 * CalviTec.exportProgress and shows the codec list text for the container in CalviTec.viewCount.
 * It also wires listeners that write each choice back into static CalviTec fields.
 * proceedToNextStep reads those fields, turns both numbers into names, and either shows a toast
 * for an unsupported pair or starts the next activity. A receiver for the shared finish broadcast
 * closes the screen and is unregistered in onDestroy.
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
 * Video codec step. The codec choice is kept in the static CalviTec.exportProgress (101 to 104) and
 * the h264 profile in CalviTec.maxFileCount (0 to 3), so both outlive this activity.
 */
public class VcodecActivity extends Activity {
    public CalviTec calviTec;
    public ImageView backImageView;
    public ImageView moreImageView;
    public TextView sourceVcodecTextView;
    public Button prevButton;
    public Button nextButton;
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent("onReceive: ", intent, "VcodecActivity");
            finish();
        }
    };

    /**
     * Reads only static CalviTec state, so the result depends on what earlier screens and this
     * screen's radio listeners left there. The activity argument is used only for the toast and
     * for starting the next screen.
     */
    public static void proceedToNextStep(final VcodecActivity activity) {
        // Stays null when exportProgress is outside 101 to 104. A null codec then fails the flv
        // and 3gp checks but passes every other container.
        String vcodecID = null;
        switch (CalviTec.exportProgress) {
            case 101:
                vcodecID = "h264";
                break;
            case 102:
                vcodecID = "hevc";
                break;
            case 103:
                vcodecID = "mpeg2";
                break;
            case 104:
                vcodecID = "mpeg4";
                break;
            default:
                break;
        }

        String container = null;
        // 101 to 105 map to mp4, flv, ts, 3gp and mkv. Any other value falls back to the string in
        // CalviTec.appChannel, which lands in the default case below and is accepted.
        switch (CalviTec.viewCount) {
            case 101:
                container = "mp4";
                break;
            case 102:
                container = "flv";
                break;
            case 103:
                container = "ts";
                break;
            case 104:
                container = "3gp";
                break;
            case 105:
                container = "mkv";
                break;
            default:
                container = CalviTec.appChannel;
                break;
        }

        // flv only takes h264, 3gp only h264 or mpeg4; everything else passes
        boolean vcodecSupported = false;
        // For example, viewCount 102 (flv) with exportProgress 102 (hevc) leaves vcodecSupported
        // false and shows the toast. viewCount 104 (3gp) with exportProgress 104 (mpeg4) passes.
        switch (container) {
            case "mp4":
                vcodecSupported = true;
                break;
            case "flv":
                if ("h264".equals(vcodecID)) {
                    vcodecSupported = true;
                }
                break;
            case "ts":
                vcodecSupported = true;
                break;
            case "3gp":
                if ("h264".equals(vcodecID)
                        || "mpeg4".equals(vcodecID)) {
                    vcodecSupported = true;
                }
                break;
            case "mkv":
                vcodecSupported = true;
                break;
            default:
                vcodecSupported = true;
                break;
        }

        // An unsupported pair keeps the user on this screen so the codec can be changed before
        // pressing next again.
        if (!vcodecSupported) {
            Toast.makeText(activity.getApplicationContext(),
                    R.string.codec_activity_check_vcodec_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            // With storagePermitted set, the next screen is AcodecActivity. Otherwise
            // TranscodeActivity starts, whatever darkMode holds.
            if (CalviTec.storagePermitted) {
                Intent intent = new Intent(activity, AcodecActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                activity.startActivity(intent);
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
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 刷新时间戳
        CalviTec.backgroundTimestamp = 0;

        // Registered before any layout work. The same receiver object has to be unregistered in
        // onDestroy.
        registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
        // The custom title has to be requested before setContentView, and its layout can only be
        // set after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_vcodec);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.vcodec_activity_title_bar);
        calviTec = CalviTec.instance;

        sourceVcodecTextView = (TextView) findViewById(R.id.vcodec_activity_source_vcodec_text_view_id);
        sourceVcodecTextView.setText(CalviTec.outputDirectory);
        TextView vcodecListTextView = (TextView) findViewById(R.id.vcodec_activity_vcodec_list_text_view_id);
        String textString = null;
        // Picks the codec list text for the container. For a viewCount outside 101 to 105,
        // textString stays null, and setText(null) leaves the view empty.
        switch (CalviTec.viewCount) {
            case 101:
                textString = getString(R.string.vcodec_activity_mp4_vcodec_list_text_view);
                break;
            case 102:
                textString = getString(R.string.vcodec_activity_flv_vcodec_list_text_view);
                break;
            case 103:
                textString = getString(R.string.vcodec_activity_ts_vcodec_list_text_view);
                break;
            case 104:
                textString = getString(R.string.vcodec_activity_3gp_vcodec_list_text_view);
                break;
            case 105:
                textString = getString(R.string.vcodec_activity_mkv_vcodec_list_text_view);
                break;
            default:
                break;
        }
        vcodecListTextView.setText(textString);

        final MyRadioGroup vcodecGroup = (MyRadioGroup) findViewById(R.id.vcodec_activity_radiogroup_id);
        final RadioButton h264RadioButton = (RadioButton) findViewById(R.id.vcodec_activity_h264_radiobutton_id);
        final RadioButton hevcRadioButton = (RadioButton) findViewById(R.id.vcodec_activity_hevc_radiobutton_id);
        final RadioButton mp2RadioButton = (RadioButton) findViewById(R.id.vcodec_activity_mp2_radiobutton_id);
        final RadioButton mp4RadioButton = (RadioButton) findViewById(R.id.vcodec_activity_mp4_radiobutton_id);
        final ImageView blankImageView5 = (ImageView) findViewById(R.id.vcodec_activity_blank_image_view5_id);
        final MyRadioGroup profileGroup = (MyRadioGroup) findViewById(R.id.vcodec_activity_profile_radiogroup_id);
        final RadioButton autoRadioButton = (RadioButton) findViewById(R.id.vcodec_activity_auto_radiobutton_id);
        final RadioButton baselineRadioButton =
                (RadioButton) findViewById(R.id.vcodec_activity_baseline_radiobutton_id);
        final RadioButton mainRadioButton = (RadioButton) findViewById(R.id.vcodec_activity_main_radiobutton_id);
        final RadioButton highRadioButton = (RadioButton) findViewById(R.id.vcodec_activity_high_radiobutton_id);

        // check() runs before the listener is attached, so restoring the saved choice fires no
        // callback. The default branch also writes 101 back, so proceedToNextStep finds h264
        // rather than a null codec.
        switch (CalviTec.exportProgress) {
            case 101:
                vcodecGroup.check(h264RadioButton.getId());
                break;
            case 102:
                vcodecGroup.check(hevcRadioButton.getId());
                break;
            case 103:
                vcodecGroup.check(mp2RadioButton.getId());
                break;
            case 104:
                vcodecGroup.check(mp4RadioButton.getId());
                break;
            default:
                vcodecGroup.check(h264RadioButton.getId());
                CalviTec.exportProgress = 101;
                break;
        }
        vcodecGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                // An id that matches none of the buttons falls back to h264 (101), which keeps
                // exportProgress within 101 to 104.
                if (checkedId == h264RadioButton.getId()) {
                    CalviTec.exportProgress = 101;
                } else if (checkedId == hevcRadioButton.getId()) {
                    CalviTec.exportProgress = 102;
                } else if (checkedId == mp2RadioButton.getId()) {
                    CalviTec.exportProgress = 103;
                } else if (checkedId == mp4RadioButton.getId()) {
                    CalviTec.exportProgress = 104;
                } else {
                    CalviTec.exportProgress = 101;
                }

                // Profile choice only applies to h264
                if (CalviTec.exportProgress == 101) {
                    blankImageView5.setVisibility(View.VISIBLE);
                    profileGroup.setVisibility(View.VISIBLE);
                } else {
                    blankImageView5.setVisibility(View.GONE);
                    profileGroup.setVisibility(View.GONE);
                }
            }
        });
        // The starting visibility follows the same rule as the listener. Opening the screen with
        // h264 resets the profile to auto. profileGroup.check runs before its listener is set, so
        // maxFileCount is written to 0 here directly instead of through the callback.
        if (CalviTec.exportProgress == 101) {
            blankImageView5.setVisibility(View.VISIBLE);
            profileGroup.setVisibility(View.VISIBLE);
            profileGroup.check(autoRadioButton.getId());
            CalviTec.maxFileCount = 0;
        } else {
            blankImageView5.setVisibility(View.GONE);
            profileGroup.setVisibility(View.GONE);
        }
        // Maps auto, baseline, main and high to 0 through 3, and an unknown id falls back to 0.
        // Switching the codec away from h264 only hides this group and leaves maxFileCount
        // unchanged.
        profileGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                if (checkedId == autoRadioButton.getId()) {
                    CalviTec.maxFileCount = 0;
                } else if (checkedId == baselineRadioButton.getId()) {
                    CalviTec.maxFileCount = 1;
                } else if (checkedId == mainRadioButton.getId()) {
                    CalviTec.maxFileCount = 2;
                } else if (checkedId == highRadioButton.getId()) {
                    CalviTec.maxFileCount = 3;
                } else {
                    CalviTec.maxFileCount = 0;
                }
            }
        });

        backImageView = (ImageView) findViewById(R.id.vcodec_activity_back_image_view);
        moreImageView = (ImageView) findViewById(R.id.vcodec_activity_more_image_view);
        prevButton = (Button) findViewById(R.id.vcodec_activity_prev_btn_id);
        nextButton = (Button) findViewById(R.id.vcodec_activity_next_btn_id);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("VcodecActivity", "mBackImageView onClick");
                finish();
            }
        });
        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("VcodecActivity", "mMoreImageView onClick");
                // The popup is built afresh on each tap and anchored to the more icon.
                RightPopupMenu rightPopupMenu = new RightPopupMenu(VcodecActivity.this, moreImageView);
                rightPopupMenu.showPopup();
            }
        });
        // The previous-step button just closes this screen, the same as the back icon. The chosen
        // values stay in CalviTec.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("VcodecActivity", "mPrevStepBtn onClick");
                finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("VcodecActivity", "mNextStepBtn onClick");
                // All checks and navigation live in the static proceedToNextStep, which reads the
                // values the radio listeners have already stored.
                proceedToNextStep(VcodecActivity.this);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(finishReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen comes back to the front. onCreate set
        // CalviTec.backgroundTimestamp to 0 before the first of these calls.
        CalviTec.checkBackgroundTimeout();
        // MobclickAgent.onResume here and MobclickAgent.onPause in onPause are called as a pair
        // from the matching lifecycle methods for the Umeng analytics session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
