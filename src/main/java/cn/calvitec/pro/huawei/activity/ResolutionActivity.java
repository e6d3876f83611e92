/*
 * Lets the user choose an output video size from three kinds of option: the source size, a fixed
 * shorter-side height (240 to 1440), or a fraction of the source (3/4 down to 1/7). The choice is
 * kept as a numeric code in CalviTec.rowHeight, and the computed output width and height go into
 * CalviTec.timeoutSeconds and CalviTec.retryLimit, which are also shown in
 * selectResolutionTextView. onCreate restores the saved code, or picks one automatically, before
 * it attaches the change listener, so restoring fires no listener callbacks. The next button first
 * runs isResolutionTooSmall and shows a warning dialog when a fixed height exceeds the source's
 * shorter side; otherwise goToNextStep picks the following screen from CalviTec flags.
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
import app.ui.listener.ResolutionCancelListener;
import app.ui.listener.RightPopupMenu;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.util.MyRadioGroup;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

/**
 * Everything this screen reads or writes about the video is held in static fields of CalviTec. A
 * choice made here therefore outlives the activity and is what the next onCreate restores.
 */
public class ResolutionActivity extends Activity {

    final String TAG = "ResolutionActivity";
    public ImageView backImageView;
    public ImageView moreImageView;
    /**
     * Every selection goes through this group's check() and its OnCheckedChangeListener. The
     * listener tells the options apart by comparing button ids, so each id in the layout must be
     * distinct.
     */
    public MyRadioGroup resolutionRadioGroup;
    public RadioButton sourceRadioButton;
    public RadioButton radioButton240p;
    public RadioButton radioButton320p;
    public RadioButton radioButton360p;
    public RadioButton radioButton480p;
    public RadioButton radioButton576p;
    public RadioButton radioButton720p;
    public RadioButton radioButton960p;
    public RadioButton radioButton1080p;
    public RadioButton radioButton1440p;
    public RadioButton radioButton3to4;
    public RadioButton radioButton2to3;
    public RadioButton radioButton1to2;
    public RadioButton radioButton1to3;
    public RadioButton radioButton1to4;
    public RadioButton radioButton1to5;
    public RadioButton radioButton1to6;
    public RadioButton radioButton1to7;
    public Button prevButton;
    public Button nextButton;

    public TextView sourceResolutionTextView;
    public TextView selectResolutionTextView;

    /**
     * Any component can close this screen by broadcasting the action registered in onCreate. The
     * receiver is unregistered in onDestroy, and the two calls must stay paired.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent("onReceive: ", intent, TAG);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate always runs before the first onResume, so the checkBackgroundTimeout call there
        // sees this zeroed value.
        CalviTec.backgroundTimestamp  = 0;
        // Registered for the whole life of the activity, not just while it is visible, so a finish
        // broadcast also reaches it while it is paused or stopped.
        registerReceiver(finishReceiver, new IntentFilter(
                "cn.calvitec.pro.huawei.finish.activity"));

        // Android requires window features to be requested before setContentView; requesting one
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_resolution);
        // The custom title layout can only be installed once the content view is set, so this call
        // must follow setContentView.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.resolution_activity_title_bar);

        // Show the current work mode in the title
        TextView titleText = (TextView) findViewById(R.id.resolution_activity_resolution_text_view);
        // batchSize 0, and any value other than 1 or 2, shows the auto-mode suffix; 1 shows
        // shortcut and 2 shows pro.
        if (CalviTec.batchSize == 0) {
            titleText.setText(getString(R.string.resolution_activity_title_text) + getString(R.string.auto_work_mode_string_text));
        } else if (CalviTec.batchSize == 1) {
            titleText.setText(getString(R.string.resolution_activity_title_text) + getString(R.string.shortcut_work_mode_string_text));
        } else if (CalviTec.batchSize == 2) {
            titleText.setText(getString(R.string.resolution_activity_title_text) + getString(R.string.pro_work_mode_string_text));
        } else {
            titleText.setText(getString(R.string.resolution_activity_title_text) + getString(R.string.auto_work_mode_string_text));
        }

        CalviTec calviTec = CalviTec.instance;
        sourceResolutionTextView = (TextView) findViewById(R.id.resolution_activity_source_resolution_text_view_id);
        // The text shows the source path as it is, not the source dimensions.
        sourceResolutionTextView.setText(CalviTec.sourcePath);

        // This view must be assigned before the restore switch below, because updateSelectedSize
        // and setOutputSize both write to it.
        selectResolutionTextView = (TextView) findViewById(R.id.resolution_activity_select_resolution_text_view_id);
        String noteString = getString(R.string.resolution_activity_recommend_size_note_text);
        ((TextView) findViewById(R.id.resolution_activity_select_resolution_note_text_view_id))
                .setText(noteString);

        backImageView = (ImageView) findViewById(R.id.resolution_activity_back_image_view);
        moreImageView = (ImageView) findViewById(R.id.resolution_activity_more_image_view);
        prevButton = (Button) findViewById(R.id.resolution_activity_prev_btn_id);
        nextButton = (Button) findViewById(R.id.resolution_activity_next_btn_id);

        // Back and previous both just finish, which returns to whatever activity is below this one
        // in the task.
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "mBackImageView onClick");
                finish();
            }
        });

        moreImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "mMoreImageView onClick");
                // A fresh popup is built on every click and anchored to the more icon.
                RightPopupMenu morePopupMenu = new RightPopupMenu(ResolutionActivity.this,
                        moreImageView);
                morePopupMenu.showPopup();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "mPrevStepBtn onClick");
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "mNextStepBtn onClick");
                // Only the fixed-height codes can trigger the warning. Scale and source choices
                // always go straight to goToNextStep.
                if (isResolutionTooSmall(ResolutionActivity.this)) {
                    CustomDialog dialog = new CustomDialog(ResolutionActivity.this);
                    dialog.show();
                    TextView title = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
                    TextView message = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
                    Button cancelButton = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
                    Button confirmButton = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);
                    title.setText(getString(R.string.activity_dialog_alert_title));
                    message.setText(getString(R.string.resolution_activity_dialog_warning_resolution));
                    cancelButton.setText(getString(R.string.resolution_activity_dialog_reselect));
                    confirmButton.setText(getString(R.string.activity_dialog_confirm));
                    // Only the confirm button gets a listener here; the cancel button is only
                    // relabelled.
                    confirmButton.setOnClickListener(new ResolutionCancelListener(ResolutionActivity.this,
                            dialog));
                } else {
                    goToNextStep(ResolutionActivity.this);
                }
            }
        });

        resolutionRadioGroup = (MyRadioGroup) findViewById(R.id.resolution_activity_radiogroup_id);
        sourceRadioButton = (RadioButton) findViewById(R.id.resolution_activity_source_radiobutton_id);
        radioButton240p = (RadioButton) findViewById(R.id.resolution_activity_240p_radiobutton_id);
        radioButton320p = (RadioButton) findViewById(R.id.resolution_activity_320p_radiobutton_id);
        radioButton360p = (RadioButton) findViewById(R.id.resolution_activity_360p_radiobutton_id);
        radioButton480p = (RadioButton) findViewById(R.id.resolution_activity_480p_radiobutton_id);
        radioButton576p = (RadioButton) findViewById(R.id.resolution_activity_576p_radiobutton_id);
        radioButton720p = (RadioButton) findViewById(R.id.resolution_activity_720p_radiobutton_id);
        radioButton960p = (RadioButton) findViewById(R.id.resolution_activity_960p_radiobutton_id);
        radioButton1080p = (RadioButton) findViewById(R.id.resolution_activity_1080p_radiobutton_id);
        radioButton1440p = (RadioButton) findViewById(R.id.resolution_activity_1440p_radiobutton_id);
        radioButton3to4 = (RadioButton) findViewById(R.id.resolution_activity_3_4_radiobutton_id);
        radioButton2to3 = (RadioButton) findViewById(R.id.resolution_activity_2_3_radiobutton_id);
        radioButton1to2 = (RadioButton) findViewById(R.id.resolution_activity_1_2_radiobutton_id);
        radioButton1to3 = (RadioButton) findViewById(R.id.resolution_activity_1_3_radiobutton_id);
        radioButton1to4 = (RadioButton) findViewById(R.id.resolution_activity_1_4_radiobutton_id);
        radioButton1to5 = (RadioButton) findViewById(R.id.resolution_activity_1_5_radiobutton_id);
        radioButton1to6 = (RadioButton) findViewById(R.id.resolution_activity_1_6_radiobutton_id);
        radioButton1to7 = (RadioButton) findViewById(R.id.resolution_activity_1_7_radiobutton_id);

        // Restores the option saved in CalviTec.rowHeight: 100 is the source size, 101 to 106 plus
        // 202, 205 and 206 are fixed heights, and 107 to 114 are scale factors. The output size is
        // set here because the change listener is not attached yet. selectResolutionTextView must
        // already be found, since both size helpers write to it.
        switch (CalviTec.rowHeight) {
            // Restoring the source option writes neither the output fields nor the size text, so
            // both keep whatever they held before.
            case 100:
                resolutionRadioGroup.check(sourceRadioButton.getId());
                break;

            case 101:
                resolutionRadioGroup.check(radioButton240p.getId());
                // Example with a 1920x1080 source: 240*1920/1080 = 426.67, which truncates to 426
                // (already even), so the text reads 426x240.
                updateSelectedSize(240);
                break;

            // Codes do not follow size order. 202 (320) sits between 101 and 102, 205 (960)
            // between 105 and 106, and 206 (1440) comes after 106. The listener and
            // isResolutionTooSmall use the same code-to-height pairs.
            case 202:
                resolutionRadioGroup.check(radioButton320p.getId());
                updateSelectedSize(320);
                break;

            case 102:
                resolutionRadioGroup.check(radioButton360p.getId());
                updateSelectedSize(360);
                break;

            case 103:
                resolutionRadioGroup.check(radioButton480p.getId());
                updateSelectedSize(480);
                break;

            case 104:
                resolutionRadioGroup.check(radioButton576p.getId());
                updateSelectedSize(576);
                break;

            case 105:
                resolutionRadioGroup.check(radioButton720p.getId());
                updateSelectedSize(720);
                break;

            case 205:
                resolutionRadioGroup.check(radioButton960p.getId());
                updateSelectedSize(960);
                break;

            case 106:
                resolutionRadioGroup.check(radioButton1080p.getId());
                updateSelectedSize(1080);
                break;

            case 206:
                resolutionRadioGroup.check(radioButton1440p.getId());
                updateSelectedSize(1440);
                break;

            case 107:
                resolutionRadioGroup.check(radioButton3to4.getId());
                // Multiplying before dividing keeps integer precision. A 1920x1080 source gives
                // 1440x810, whereas width*(3/4) would be zero.
                setOutputSize(CalviTec.width * 3 / 4, CalviTec.height * 3 / 4);
                break;

            case 108:
                resolutionRadioGroup.check(radioButton2to3.getId());
                setOutputSize(CalviTec.width * 2 / 3, CalviTec.height * 2 / 3);
                break;

            case 109:
                resolutionRadioGroup.check(radioButton1to2.getId());
                setOutputSize(CalviTec.width / 2, CalviTec.height / 2);
                break;

            case 110:
                resolutionRadioGroup.check(radioButton1to3.getId());
                setOutputSize(CalviTec.width / 3, CalviTec.height / 3);
                break;

            case 111:
                resolutionRadioGroup.check(radioButton1to4.getId());
                setOutputSize(CalviTec.width / 4, CalviTec.height / 4);
                break;

            case 112:
                resolutionRadioGroup.check(radioButton1to5.getId());
                setOutputSize(CalviTec.width / 5, CalviTec.height / 5);
                break;

            case 113:
                resolutionRadioGroup.check(radioButton1to6.getId());
                setOutputSize(CalviTec.width / 6, CalviTec.height / 6);
                break;

            case 114:
                resolutionRadioGroup.check(radioButton1to7.getId());
                setOutputSize(CalviTec.width / 7, CalviTec.height / 7);
                break;

            // Trace for a 1920x1080 source: 1920 is not below 700, and neither is 3/4 (1440x810),
            // 2/3 (1280x720) or 1/2 (960x540). 1/3 gives 640x360, which is below 700, so code 110
            // is chosen. A 3840x2160 source stops at 1/6 (640x360), giving 113. A zero width and
            // height is already below 700 and selects the source.
            default:
                // Pick the first scale whose longer side is below 700
                if (max(CalviTec.width, CalviTec.height) < 700) {

                    resolutionRadioGroup.check(sourceRadioButton.getId());
                    // The automatic choice is written back so that isResolutionTooSmall and later
                    // screens see a concrete code rather than the unknown value that led here.
                    CalviTec.rowHeight = 100;
                } else {
                    // Despite the names, outputMinSize always comes from the width and
                    // outputMaxSize from the height. Only their maximum is tested, so which one is
                    // larger does not matter.
                    int outputMinSize = CalviTec.width * 3 / 4;
                    int outputMaxSize = CalviTec.height * 3 / 4;
                    if (max(outputMinSize, outputMaxSize) < 700) {

                        resolutionRadioGroup.check(radioButton3to4.getId());
                        CalviTec.rowHeight = 107;
                        setOutputSize(outputMinSize, outputMaxSize);
                    } else {
                        outputMinSize = CalviTec.width * 2 / 3;
                        outputMaxSize = CalviTec.height * 2 / 3;
                        if (max(outputMinSize, outputMaxSize) < 700) {

                            resolutionRadioGroup.check(radioButton2to3.getId());
                            CalviTec.rowHeight = 108;
                            setOutputSize(outputMinSize, outputMaxSize);
                        } else {
                            outputMinSize = CalviTec.width / 2;
                            outputMaxSize = CalviTec.height / 2;

                            if (max(outputMinSize, outputMaxSize) < 700) {

                                resolutionRadioGroup.check(radioButton1to2.getId());
                                CalviTec.rowHeight = 109;
                                setOutputSize(outputMinSize, outputMaxSize);
                            } else {
                                outputMinSize = CalviTec.width / 3;
                                outputMaxSize = CalviTec.height / 3;

                                if (max(outputMinSize, outputMaxSize) < 700) {

                                    resolutionRadioGroup.check(radioButton1to3.getId());
                                    CalviTec.rowHeight = 110;
                                    setOutputSize(outputMinSize, outputMaxSize);
                                } else {
                                    outputMinSize = CalviTec.width / 4;
                                    outputMaxSize = CalviTec.height / 4;

                                    if (max(outputMinSize, outputMaxSize) < 700) {

                                        resolutionRadioGroup.check(radioButton1to4.getId());
                                        CalviTec.rowHeight = 111;
                                        setOutputSize(outputMinSize, outputMaxSize);
                                    } else {
                                        outputMinSize = CalviTec.width / 5;
                                        outputMaxSize = CalviTec.height / 5;

                                        if (max(outputMinSize, outputMaxSize) < 700) {

                                            resolutionRadioGroup.check(radioButton1to5.getId());
                                            CalviTec.rowHeight = 112;
                                            setOutputSize(outputMinSize, outputMaxSize);
                                        } else {
                                            outputMinSize = CalviTec.width / 6;
                                            outputMaxSize = CalviTec.height / 6;

                                            if (max(outputMinSize, outputMaxSize) < 700) {

                                                resolutionRadioGroup.check(radioButton1to6.getId());
                                                CalviTec.rowHeight = 113;
                                                setOutputSize(outputMinSize, outputMaxSize);
                                            } else {
                                                outputMinSize = CalviTec.width / 7;
                                                outputMaxSize = CalviTec.height / 7;

                                                // If even a seventh of the longer side is 700 or
                                                // more (a longer side of at least 4900), no scale
                                                // qualifies and the source option is used.
                                                if (max(outputMinSize, outputMaxSize) < 700) {

                                                    resolutionRadioGroup.check(radioButton1to7.getId());
                                                    CalviTec.rowHeight = 114;
                                                    setOutputSize(outputMinSize, outputMaxSize);
                                                } else {

                                                    resolutionRadioGroup.check(sourceRadioButton.getId());
                                                    CalviTec.rowHeight = 100;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }

        // Each branch stores the code first, then recomputes the size. The listener only fires for
        // changes after this point, whether from the user or a later check().
        resolutionRadioGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                // Choosing the source resets the label to the plain text with no dimensions and
                // leaves timeoutSeconds and retryLimit unchanged.
                if (checkedId == sourceRadioButton.getId()) {
                    CalviTec.rowHeight = 100;
                    selectResolutionTextView
                            .setText(R.string.resolution_activity_select_resolution_text);
                } else if (checkedId == radioButton240p.getId()) {
                    CalviTec.rowHeight = 101;
                    updateSelectedSize(240);
                } else if (checkedId == radioButton320p.getId()) {
                    CalviTec.rowHeight = 202;
                    updateSelectedSize(320);
                } else if (checkedId == radioButton360p.getId()) {
                    CalviTec.rowHeight = 102;
                    updateSelectedSize(360);
                } else if (checkedId == radioButton480p.getId()) {
                    CalviTec.rowHeight = 103;
                    updateSelectedSize(480);
                } else if (checkedId == radioButton576p.getId()) {
                    CalviTec.rowHeight = 104;
                    updateSelectedSize(576);
                } else if (checkedId == radioButton720p.getId()) {
                    CalviTec.rowHeight = 105;
                    updateSelectedSize(720);
                } else if (checkedId == radioButton960p.getId()) {
                    CalviTec.rowHeight = 205;
                    updateSelectedSize(960);
                } else if (checkedId == radioButton1080p.getId()) {
                    CalviTec.rowHeight = 106;
                    updateSelectedSize(1080);
                } else if (checkedId == radioButton1440p.getId()) {
                    CalviTec.rowHeight = 206;
                    updateSelectedSize(1440);
                } else if (checkedId == radioButton3to4.getId()) {
                    CalviTec.rowHeight = 107;
                    // Same formulas as the restore switch. Width-derived and height-derived values
                    // are passed in that order, with no orientation swap.
                    int sizeMin = CalviTec.width * 3 / 4;
                    int sizeMax = CalviTec.height * 3 / 4;
                    setOutputSize(sizeMin, sizeMax);

                } else if (checkedId == radioButton2to3.getId()) {
                    CalviTec.rowHeight = 108;

                    int sizeMin = CalviTec.width * 2 / 3;
                    int sizeMax = CalviTec.height * 2 / 3;
                    setOutputSize(sizeMin, sizeMax);
                } else if (checkedId == radioButton1to2.getId()) {
                    CalviTec.rowHeight = 109;

                    int sizeMin = CalviTec.width / 2;
                    int sizeMax = CalviTec.height / 2;
                    setOutputSize(sizeMin, sizeMax);
                } else if (checkedId == radioButton1to3.getId()) {
                    CalviTec.rowHeight = 110;

                    int sizeMin = CalviTec.width / 3;
                    int sizeMax = CalviTec.height / 3;
                    setOutputSize(sizeMin, sizeMax);
                } else if (checkedId == radioButton1to4.getId()) {
                    CalviTec.rowHeight = 111;

                    int sizeMin = CalviTec.width / 4;
                    int sizeMax = CalviTec.height / 4;
                    setOutputSize(sizeMin, sizeMax);
                } else if (checkedId == radioButton1to5.getId()) {
                    CalviTec.rowHeight = 112;

                    int sizeMin = CalviTec.width / 5;
                    int sizeMax = CalviTec.height / 5;
                    setOutputSize(sizeMin, sizeMax);
                } else if (checkedId == radioButton1to6.getId()) {
                    CalviTec.rowHeight = 113;

                    int sizeMin = CalviTec.width / 6;
                    int sizeMax = CalviTec.height / 6;
                    setOutputSize(sizeMin, sizeMax);
                } else if (checkedId == radioButton1to7.getId()) {
                    CalviTec.rowHeight = 114;

                    int sizeMin = CalviTec.width / 7;
                    int sizeMax = CalviTec.height / 7;
                    setOutputSize(sizeMin, sizeMax);
                } else {
                    // An id matching no known button falls back to the source code without
                    // touching the size text.
                    CalviTec.rowHeight = 100;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(finishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so the analytics library can measure the time this
        // page was in the foreground.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, before the analytics
        // resume call.
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }

    /**
     * The flags are tested in order and the first true one picks the screen. For example, with
     * firstLaunch false and hasRated true, FrameRateActivity opens whatever the later flags say.
     * With every flag false, TranscodeActivity opens, which is the same screen chosen when only
     * darkMode is true. It is static and uses the passed activity as the launch context.
     */
    public static void goToNextStep(ResolutionActivity activity) {
        if (CalviTec.firstLaunch) {
            AppUtils.startActivity(activity, VideoQualityActivity.class, Intent.ACTION_MAIN);
        } else if (CalviTec.hasRated) {
            AppUtils.startActivity(activity, FrameRateActivity.class, Intent.ACTION_MAIN);
        } else if (CalviTec.notificationsEnabled) {
            AppUtils.startActivity(activity, FormatActivity.class, Intent.ACTION_MAIN);
        } else if (CalviTec.networkAvailable) {
            AppUtils.startActivity(activity, VcodecActivity.class, Intent.ACTION_MAIN);
        } else if (CalviTec.storagePermitted) {
            AppUtils.startActivity(activity, AcodecActivity.class, Intent.ACTION_MAIN);
        } else if (CalviTec.darkMode) {
            AppUtils.startActivity(activity, TranscodeActivity.class, Intent.ACTION_MAIN);
        } else {
            AppUtils.startActivity(activity, TranscodeActivity.class, Intent.ACTION_MAIN);
        }
    }

    /**
     * The argument is the target length of the shorter side. The longer side is derived from it so
     * the source aspect ratio is kept, and the pair is ordered to match orientation.
     */
    public final void updateSelectedSize(int height) {
        // A zero dimension would make the division below fail, so the method returns early and
        // leaves the previous output fields and text as they were.
        if (CalviTec.width == 0 || CalviTec.height == 0 || height == 0) {
            return;
        }
        Log.d(TAG, "updateOutVidSize , w " + CalviTec.width + ", h " + CalviTec.height);

        // After this comparison, sizeMin holds the shorter source side.
        int sizeMin = CalviTec.width;
        int sizeMax = CalviTec.height;
        if (sizeMin > sizeMax) {
            sizeMin = sizeMax;
        }

        // Scale the longer side so the aspect ratio is kept, rounded down to even
        int width = (height * max(CalviTec.width, CalviTec.height)) / sizeMin;
        // Example for 480 on a 1280x720 source: 480*1280/720 = 853, which rounds down to 852.
        width = width / 2 * 2;

        // If locale is non-empty and contains "90", the longer side always goes into
        // timeoutSeconds. Otherwise the order follows the source orientation. A portrait 1080x1920
        // source at 720 gives timeoutSeconds 720 and retryLimit 1280 normally, but 1280 and 720
        // when locale contains "90".
        if (CalviTec.locale != null) {
            if (CalviTec.locale.length() != 0 && CalviTec.locale.contains("90")) {
                CalviTec.timeoutSeconds = width;
                CalviTec.retryLimit = height;
            } else {
                if (CalviTec.width > CalviTec.height) {
                    CalviTec.timeoutSeconds = width;
                    CalviTec.retryLimit = height;
                } else {
                    CalviTec.timeoutSeconds = height;
                    CalviTec.retryLimit = width;
                }
            }
        } else {
            if (CalviTec.width > CalviTec.height) {
                CalviTec.timeoutSeconds = width;
                CalviTec.retryLimit = height;
            } else {
                CalviTec.timeoutSeconds = height;
                CalviTec.retryLimit = width;
            }
        }

        // The label is built from the stored fields, so it shows the same order that was just
        // chosen.
        String selectResText = getString(R.string.resolution_activity_select_resolution_text)
                + " (" + CalviTec.timeoutSeconds + "x" + CalviTec.retryLimit + ")";
        selectResolutionTextView.setText(selectResText);
    }

    /**
     * On a tie it returns a, which is the same value as b, so the result is unaffected.
     */
    public final int max(int a, int b) {
        return a >= b ? a : b;
    }

    /**
     * Each side is rounded down to an even number, independently. There is no orientation swap and
     * no zero check, and a width derived from the source always lands in timeoutSeconds. Example:
     * a quarter of 1366x768 gives 341x192, stored as 340x192.
     */
    public final void setOutputSize(int width, int height) {

        width = width / 2 * 2;
        height = height / 2 * 2;
        CalviTec.timeoutSeconds = width;
        CalviTec.retryLimit = height;

        String selectResText = getString(R.string.resolution_activity_select_resolution_text)
                + " (" + width + "x" + height + ")";
        selectResolutionTextView.setText(selectResText);
    }

    /**
     * A fixed height counts as too small when it is larger than the source's shorter side. For
     * example, code 106 (1080) on a 1280x720 source returns true and the warning dialog appears.
     * An unknown 0x0 source makes every fixed height return true.
     */
    public static boolean isResolutionTooSmall(ResolutionActivity activity) {
        int small;
        int big;
        small = CalviTec.width;
        big = CalviTec.height;

        // After the swap, small holds the shorter source side regardless of orientation.
        if (small > big) {
            int tmp = small;
            small = big;
            big = tmp;
        }

        switch (CalviTec.rowHeight) {
            case 101:
                return 240 > small;

            case 202:
                return 320 > small;

            case 102:
                return 360 > small;

            case 103:
                return 480 > small;

            case 104:
                return 576 > small;

            case 105:
                return 720 > small;

            case 205:
                return 960 > small;

            case 106:
                return 1080 > small;

            case 206:
                return 1440 > small;

            // Covers the source code 100, the scale codes 107 to 114 and any unknown value. None
            // of these is ever reported as too small.
            default:
                return false;
        }
    }
}
