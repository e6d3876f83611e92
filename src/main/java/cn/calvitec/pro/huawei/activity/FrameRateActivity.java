/*
 * Lets the user pick an output frame rate, warns when that rate is above the source rate, then
 * opens the next settings screen. The choice is kept in the shared static CalviTec.retryCount as a
 * code from 100 (keep source) to 108 (120 fps). CalviTec.targetPath is both shown and parsed as
 * the source rate. onCreate checks the stored choice, and the group listener writes each new
 * choice and refreshes a tip that is visible only for 15 fps. Next either shows a warning dialog,
 * chosen by isFrameRateLargerThanSource, or calls openNextActivity. finishReceiver closes the
 * screen on the shared finish broadcast.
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

import app.dialogs.CustomDialog;
import app.ui.listener.FrameRateCancelListener;
import app.ui.listener.RightPopupMenu;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.util.MyRadioGroup;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

public class FrameRateActivity extends Activity {
    public CalviTec calviTec;

    public ImageView backImageView;
    public ImageView moreImageView;
    public TextView sourceFrameRateTextView;
    public Button prevButton;
    public Button nextButton;
    public TextView tipsTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalviTec.backgroundTimestamp = 0;

        // Matched by unregisterReceiver in onDestroy, so the two must be kept together.
        registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));

        // requestWindowFeature has to come before setContentView, and setFeatureInt follows it to
        // install the title bar layout.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_framerate);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.framerate_activity_title_bar);

        calviTec = CalviTec.instance;

        sourceFrameRateTextView = findViewById(R.id.framerate_activity_source_framerate_text_view_id);
        // The source rate is shown as the raw CalviTec.targetPath string. The same string is
        // parsed with Float.valueOf when Next is pressed, so it must be null or numeric.
        sourceFrameRateTextView.setText(CalviTec.targetPath);
        tipsTextView = findViewById(R.id.framerate_activity_tips_text_view_id);

        MyRadioGroup rg = findViewById(R.id.framerate_activity_radiogroup_id);
        RadioButton sourceButton = findViewById(R.id.framerate_activity_source_radiobutton_id);
        RadioButton fps15Button = findViewById(R.id.framerate_activity_15_radiobutton_id);
        RadioButton fps24Button = findViewById(R.id.framerate_activity_24_radiobutton_id);
        RadioButton fps25Button = findViewById(R.id.framerate_activity_25_radiobutton_id);
        RadioButton fps30Button = findViewById(R.id.framerate_activity_30_radiobutton_id);
        RadioButton fps50Button = findViewById(R.id.framerate_activity_50_radiobutton_id);
        RadioButton fps60Button = findViewById(R.id.framerate_activity_60_radiobutton_id);
        RadioButton fps100Button = findViewById(R.id.framerate_activity_100_radiobutton_id);
        RadioButton fps120Button = findViewById(R.id.framerate_activity_120_radiobutton_id);

        // Codes are 100 source, 101 15 fps, 102 24, 103 25, 104 30, 105 50, 106 60, 107 100 and
        // 108 120. Any other value, for example 0, checks the source button and stores 100.
        if (CalviTec.retryCount == 100) {
            rg.check(sourceButton.getId());
        } else if (CalviTec.retryCount == 101) {
            rg.check(fps15Button.getId());
        } else if (CalviTec.retryCount == 102) {
            rg.check(fps24Button.getId());
        } else if (CalviTec.retryCount == 103) {
            rg.check(fps25Button.getId());
        } else if (CalviTec.retryCount == 104) {
            rg.check(fps30Button.getId());
        } else if (CalviTec.retryCount == 105) {
            rg.check(fps50Button.getId());
        } else if (CalviTec.retryCount == 106) {
            rg.check(fps60Button.getId());
        } else if (CalviTec.retryCount == 107) {
            rg.check(fps100Button.getId());
        } else if (CalviTec.retryCount == 108) {
            rg.check(fps120Button.getId());
        } else {
            rg.check(sourceButton.getId());
            CalviTec.retryCount = 100;
        }
        // The listener is not attached yet, so the initial check above does not touch the tip.
        // This call sets the tip once for the restored choice, for example showing it when
        // retryCount was left at 101.
        updateTipsVisibility();
        rg.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                // Each change stores its code immediately, so Back and Previous keep the latest
                // choice for the next visit.
                if (checkedId == fps15Button.getId()) {
                    CalviTec.retryCount = 101;
                } else if (checkedId == fps24Button.getId()) {
                    CalviTec.retryCount = 102;
                } else if (checkedId == fps25Button.getId()) {
                    CalviTec.retryCount = 103;
                } else if (checkedId == fps30Button.getId()) {
                    CalviTec.retryCount = 104;
                } else if (checkedId == fps50Button.getId()) {
                    CalviTec.retryCount = 105;
                } else if (checkedId == fps60Button.getId()) {
                    CalviTec.retryCount = 106;
                } else if (checkedId == fps100Button.getId()) {
                    CalviTec.retryCount = 107;
                } else if (checkedId == fps120Button.getId()) {
                    CalviTec.retryCount = 108;
                } else {
                    // The source button, and any id matching no button, store 100.
                    CalviTec.retryCount = 100;
                }
                // Goes through the static wrapper, which calls updateTipsVisibility on this
                // activity, so the tip follows the new code.
                refreshTipsVisibility(FrameRateActivity.this);
            }
        });

        backImageView = findViewById(R.id.framerate_activity_back_image_view);
        moreImageView = findViewById(R.id.framerate_activity_more_image_view);
        prevButton = findViewById(R.id.framerate_activity_prev_btn_id);
        nextButton = findViewById(R.id.framerate_activity_next_btn_id);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("FrameRateActivity", "mBackImageView onClick");
                FrameRateActivity.this.finish();
            }
        });
        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("FrameRateActivity", "mMoreImageView onClick");
                RightPopupMenu popupMenu = new RightPopupMenu(FrameRateActivity.this, moreImageView);
                popupMenu.showPopup();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("FrameRateActivity", "mPrevStepBtn onClick");
                FrameRateActivity.this.finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("FrameRateActivity", "mNextStepBtn onClick");
                // If the chosen rate is above the source rate, the dialog takes the place of
                // navigation and the next screen is not opened here. The confirm button gets
                // FrameRateCancelListener with this activity and the dialog. Otherwise
                // openNextActivity runs at once.
                if (isFrameRateLargerThanSource(FrameRateActivity.this)) {
                    final CustomDialog dialog = new CustomDialog(FrameRateActivity.this);
                    dialog.show();
                    TextView title = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
                    TextView message = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
                    Button cancelButton = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
                    Button confirmButton = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);
                    title.setText(FrameRateActivity.this.getString(R.string.activity_dialog_alert_title));
                    message.setText(FrameRateActivity.this.getString(R.string.framerate_activity_dialog_warning_framerate));
                    // The cancel button is relabelled with the reselect text.
                    cancelButton.setText(FrameRateActivity.this.getString(R.string.resolution_activity_dialog_reselect));
                    confirmButton.setText(FrameRateActivity.this.getString(R.string.activity_dialog_confirm));
                    confirmButton.setOnClickListener(new FrameRateCancelListener(FrameRateActivity.this, dialog));
                } else {
                    openNextActivity(FrameRateActivity.this);
                }

            }
        });
    }

    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent(
                    "onReceive: ", intent, "FrameRateActivity");
            FrameRateActivity.this.finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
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
     * The tip is shown only for code 101 (15 fps). Every other code sets it to GONE, so it takes
     * no space in the layout.
     */
    public final void updateTipsVisibility() {
        boolean visibility = false;
        if (CalviTec.retryCount == 101) {
            visibility = true;
        }
        if (visibility) {
            tipsTextView.setVisibility(View.VISIBLE);
        } else {
            tipsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Static entry point used by the radio group listener. It only forwards to the instance method
     * on the given activity.
     */
    public static void refreshTipsVisibility(FrameRateActivity act) {
        act.updateTipsVisibility();
    }

    /**
     * CalviTec.targetPath is read as the source frame rate. Null gives false, and non-numeric text
     * makes Float.valueOf throw NumberFormatException. For example, with "25" and code 104 (30
     * fps), 30 > 25 gives true. Equal rates give false, and code 100 never gives true.
     */
    public static boolean isFrameRateLargerThanSource(FrameRateActivity act) {
        String targetPath = CalviTec.targetPath;
        if (targetPath == null) {
            Log.v("FrameRateActivity", "isSelectFrameRateLargerSource getSourceFrameRate null");
            return false;
        }
        float sourceFps = Float.valueOf(targetPath);
        // Only the branch for the stored code can be true, and it compares that code's fixed rate
        // with the parsed source rate. For example, with source 23.976, codes 102 (24) and 103
        // (25) give true and code 101 (15) gives false.
        return (CalviTec.retryCount == 101 && 15 > sourceFps) ||
                (CalviTec.retryCount == 102 && 24 > sourceFps) ||
                (CalviTec.retryCount == 103 && 25 > sourceFps) ||
                (CalviTec.retryCount == 104 && 30 > sourceFps) ||
                (CalviTec.retryCount == 105 && 50 > sourceFps) ||
                (CalviTec.retryCount == 106 && 60 > sourceFps) ||
                (CalviTec.retryCount == 107 && 100 > sourceFps) ||
                (CalviTec.retryCount == 108 && 120 > sourceFps);
    }

    /**
     * Checks CalviTec.notificationsEnabled first and opens FormatActivity if it is set. Otherwise
     * networkAvailable opens VcodecActivity, then storagePermitted opens AcodecActivity, and every
     * remaining case opens TranscodeActivity. For example, with notificationsEnabled false and
     * networkAvailable true, VcodecActivity opens. This screen is not finished, so it stays below
     * the new one on the back stack.
     */
    public static void openNextActivity(FrameRateActivity act) {
        if (CalviTec.notificationsEnabled) {
            Intent intent = new Intent(act,  FormatActivity.class);
            intent.setAction("android.intent.action.MAIN");
            act.startActivity(intent);
        } else if (CalviTec.networkAvailable) {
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
