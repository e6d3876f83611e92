/*
 * Shows a quality step with low, medium and high radio buttons, stores the choice in the static
 * CalviTec.thumbnailSize and opens the next step. onCreate checks the button that matches the
 * stored value. If that value is not 101, 102 or 103, it checks high and writes 103 back. The
 * group's listener then writes each new choice, and the next button calls goToNextScreen, which
 * picks the following activity from CalviTec flags. A receiver for the app's finish broadcast
 * closes the screen, and onDestroy unregisters it.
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

import app.ui.listener.RightPopupMenu;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.util.MyRadioGroup;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

/**
 * Step screen for picking the quality, kept in CalviTec.thumbnailSize as 101 low, 102 medium or 103
 * high. Previous and back both just close it.
 */
public class VideoQualityActivity extends Activity {

    private static final String LOG_TAG = "VideoQualityActivity";
    /**
     * Holds CalviTec.instance; only the quality listener uses it, to write thumbnailSize.
     */
    public CalviTec calviTec;
    public ImageView mBackImageView, mMoreImageView;
    public Button mPrevStepBtn, mNextStepBtn;

    static {
        Math.max(1, Runtime.getRuntime().availableProcessors());
    }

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalviTec.backgroundTimestamp = 0;
        registerReceiver(mFinishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 必须在setContentView()前实施
        setContentView(R.layout.activity_quality);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.video_quality_activity_title_bar);

        calviTec = CalviTec.instance;

        // 视频质量
        final MyRadioGroup qualityRadioGroup = (MyRadioGroup) findViewById(R.id.video_quality_activity_quality_radiogroup_id);
        final RadioButton lowRadioButton = (RadioButton) findViewById(R.id.video_quality_activity_low_radiobutton_id);
        final RadioButton mediumRadioButton = (RadioButton) findViewById(R.id.video_quality_activity_medium_radiobutton_id);
        final RadioButton highRadioButton = (RadioButton) findViewById(R.id.video_quality_activity_high_radiobutton_id);

        // 清晰度选择前一次保存的选项，没有则默认为高清
        int thumbnailSize = CalviTec.thumbnailSize;
        // Example: a stored 102 checks medium, and a stored 0 checks high and stores 103.
        if (thumbnailSize == 101) {
            qualityRadioGroup.check(lowRadioButton.getId());
        } else if (thumbnailSize == 102) {
            qualityRadioGroup.check(mediumRadioButton.getId());
        } else if (thumbnailSize == 103) {
            qualityRadioGroup.check(highRadioButton.getId());
        } else {
            qualityRadioGroup.check(highRadioButton.getId());
            CalviTec.thumbnailSize = 103;// save current setting
        }

        // 清晰度选择监听
        MyRadioGroup.OnCheckedChangeListener qualityCheckedChangeListener = new MyRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                if (checkedId == lowRadioButton.getId()) {
                    // thumbnailSize is static, read above as CalviTec.thumbnailSize, so writing it
                    // through the calviTec reference updates the same field and does not need
                    // calviTec to be non-null.
                    calviTec.thumbnailSize = 101;
                } else if (checkedId == mediumRadioButton.getId()) {
                    calviTec.thumbnailSize = 102;
                } else if (checkedId == highRadioButton.getId()) {
                    calviTec.thumbnailSize = 103;
                } else {
                    // Any other id falls back to 103, the same default used when the stored value
                    // is unknown.
                    calviTec.thumbnailSize = 103;
                }
            }
        };

        // Attached after the stored choice is checked; from then on, each change of the checked
        // button writes a new value to thumbnailSize.
        qualityRadioGroup.setOnCheckedChangeListener(qualityCheckedChangeListener);
        mBackImageView = (ImageView) findViewById(R.id.video_quality_activity_back_image_view);
        mMoreImageView = (ImageView) findViewById(R.id.video_quality_activity_more_image_view);
        mPrevStepBtn = (Button) findViewById(R.id.video_quality_activity_prev_btn_id);
        mNextStepBtn = (Button) findViewById(R.id.video_quality_activity_next_btn_id);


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
                RightPopupMenu rightPopupMenu = new RightPopupMenu(VideoQualityActivity.this, mMoreImageView);
                rightPopupMenu.showPopup();
            }
        };

        // 上一步
        Button.OnClickListener prevStepClickListener = new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(LOG_TAG, "mPrevStepBtn onClick");
                finish();
            }
        };

        // 下一步
        Button.OnClickListener nextStepClickListener = new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(LOG_TAG, "mNextStepBtn onClick");
                // goToNextScreen is static and uses this activity only to build and start the
                // intent.
                goToNextScreen(VideoQualityActivity.this);
            }
        };
        mBackImageView.setOnClickListener(backClickListener);
        mMoreImageView.setOnClickListener(moreClickListener);
        mPrevStepBtn.setOnClickListener(prevStepClickListener);
        mNextStepBtn.setOnClickListener(nextStepClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mFinishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics library sees when this screen is in
        // the foreground.
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }

    /**
     * The first CalviTec flag that is true picks the next screen, in this order. When none of the
     * first four is set, TranscodeActivity opens whether darkMode is set or not.
     */
    public static void goToNextScreen(VideoQualityActivity activity) {
        // Example: with hasRated false and notificationsEnabled true, FormatActivity opens even if
        // networkAvailable and storagePermitted are also true. Each intent carries ACTION_MAIN,
        // and this screen is not finished, so it stays underneath.
        if (CalviTec.hasRated) {
            Intent intent = new Intent(activity, FrameRateActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            activity.startActivity(intent);
        } else if (CalviTec.notificationsEnabled) {
            Intent intent = new Intent(activity, FormatActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            activity.startActivity(intent);
        } else if (CalviTec.networkAvailable) {
            Intent intent = new Intent(activity, VcodecActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            activity.startActivity(intent);
        } else if (CalviTec.storagePermitted) {
            Intent intent = new Intent(activity, AcodecActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            activity.startActivity(intent);
        } else if (CalviTec.darkMode) {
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
