/*
 * Lets the user tick which processing steps to run, then opens the page for the first ticked step.
 * onCreate loads each checkbox from a static CalviTec flag and gives it a listener that writes the
 * flag back on every toggle. CalviTec therefore holds the selection, and the boxes only mirror it.
 * The Next button either calls openSelectedFunction at once or, when the remove-audio box is
 * ticked, first shows a dialog whose buttons go to FunctionConfirmListener and
 * FunctionCancelListener. A broadcast with the shared finish action, the back icon and the Prev
 * button all close the screen, and onResume and onPause make paired Umeng session calls.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.listener.RightPopupMenu;
import app.ui.listener.FunctionCancelListener;
import app.ui.listener.FunctionConfirmListener;
import app.dialogs.CustomDialog;

import cn.calvitec.pro.huawei.R;

import com.umeng.analytics.MobclickAgent;

/**
 * Screen of checkboxes that pick the processing steps. Each box reads and writes a static flag on
 * CalviTec, so the choice outlives this activity and is what openSelectedFunction routes on.
 */
public class FunctionActivity extends Activity {
    /**
     * Set once in onCreate from CalviTec.instance; the checkbox flags are static on CalviTec and
     * are read directly, not through this reference.
     */
    public CalviTec calviTec;

    /**
     * Each box mirrors one static CalviTec flag, for example resolutionCheckBox with adsEnabled
     * and frameRateCheckBox with hasRated. Each pairing must agree with the branch that opens that
     * step's page in openSelectedFunction.
     */
    public CheckBox resolutionCheckBox;
    public CheckBox qualityCheckBox;
    public CheckBox formatCheckBox;
    public CheckBox vcodecCheckBox;
    public CheckBox acodecCheckBox;
    public CheckBox rmAudioCheckBox;
    public CheckBox frameRateCheckBox;

    public ImageView backImageView;
    public ImageView moreImageView;

    public Button prevButton;
    public Button nextButton;

    /**
     * Closes this screen when a broadcast with the finish action registered in onCreate arrives.
     * HelpActivity registers the same action, so one such broadcast closes both.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("FunctionActivity", "onReceive: " + intent.getAction());
            finish();
        }
    };

    /**
     * Opens the page for the first selected step, or shows a toast if no step is selected. It
     * reads only the static CalviTec flags, not the checkboxes, so it gives the same result when
     * called from outside this screen.
     */
    public static void openSelectedFunction(FunctionActivity activity) {
        // Before routing, each flag that is false forces a paired static field to a fixed value.
        // For example, an unticked resolution box sets rowHeight to 100 and an unticked
        // remove-audio box clears debugEnabled. Fields paired with ticked steps keep whatever they
        // already hold. This block runs on every call, including the toast case where nothing is
        // ticked.
        if (!CalviTec.adsEnabled) {
            CalviTec.rowHeight = 100;
        }
        if (!CalviTec.firstLaunch) {
            CalviTec.thumbnailSize = 103;
        }
        if (!CalviTec.notificationsEnabled) {
            CalviTec.viewCount = 101;
        }
        if (!CalviTec.networkAvailable) {
            CalviTec.exportProgress = 101;
        }
        if (!CalviTec.storagePermitted) {
            CalviTec.transcodeQuality = 101;
        }
        if (!CalviTec.darkMode) {
            CalviTec.debugEnabled = false;
        }
        if (!CalviTec.hasRated) {
            CalviTec.retryCount = 100;
        }

        // The first true flag in this chain wins, and only one page opens. hasRated is checked
        // third, so with the first two boxes unticked and both frame rate and format ticked,
        // FrameRateActivity opens rather than FormatActivity. Reordering these branches changes
        // which step comes first.
        if (CalviTec.adsEnabled) {
            /* Opens resolution settings page first. */
            Intent intent = new Intent(activity, ResolutionActivity.class);
            // The intent names its target class explicitly, so the MAIN action plays no part in
            // choosing which activity starts.
            intent.setAction("android.intent.action.MAIN");
            activity.startActivity(intent);
        } else if (CalviTec.firstLaunch) {
            /* Opens quality settings page then. */
            Intent intent = new Intent(activity, VideoQualityActivity.class);
            intent.setAction("android.intent.action.MAIN");
            activity.startActivity(intent);
        } else if (CalviTec.hasRated) {
            Intent intent = new Intent(activity, FrameRateActivity.class);
            intent.setAction("android.intent.action.MAIN");
            activity.startActivity(intent);
        } else if (CalviTec.notificationsEnabled) {
            Intent intent = new Intent(activity, FormatActivity.class);
            intent.setAction("android.intent.action.MAIN");
            activity.startActivity(intent);
        } else if (CalviTec.networkAvailable) {
            Intent intent = new Intent(activity, VcodecActivity.class);
            intent.setAction("android.intent.action.MAIN");
            activity.startActivity(intent);
        } else if (CalviTec.storagePermitted) {
            Intent intent = new Intent(activity, AcodecActivity.class);
            intent.setAction("android.intent.action.MAIN");
            activity.startActivity(intent);
        } else if (CalviTec.darkMode) {
            Intent intent = new Intent(activity, TranscodeActivity.class);
            intent.setAction("android.intent.action.MAIN");
            activity.startActivity(intent);
        } else {
            // Reached only when all seven flags are false; nothing opens and the user stays here
            // to pick a step.
            Toast.makeText(activity.getApplicationContext(), R.string.function_activity_select_first_toast_text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set to 0 every time this screen is created, before onResume calls
        // CalviTec.checkBackgroundTimeout.
        CalviTec.backgroundTimestamp = 0L;

        IntentFilter filter = new IntentFilter("cn.calvitec.pro.huawei.finish.activity");
        registerReceiver(finishReceiver, filter);

        // The custom title feature must be requested before setContentView or the platform rejects
        // the request. setFeatureInt then applies the title bar layout once the content view
        // exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_function);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.function_activity_title_bar);

        calviTec = CalviTec.instance;

        /* Initialize setting of Resolution. */
        resolutionCheckBox = (CheckBox)findViewById(R.id.function_activity_resolution_btn_id);
        // The box is set from the flag before its listener is attached, so this initial setChecked
        // triggers no callback and writes nothing back.
        if (CalviTec.adsEnabled) {
            resolutionCheckBox.setChecked(true);
        } else {
            resolutionCheckBox.setChecked(false);
        }

        // Every toggle writes straight to the static flag, so the selection survives leaving by
        // Back or Prev without pressing Next.
        resolutionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    CalviTec.adsEnabled = true;

                } else {
                    CalviTec.adsEnabled = false;
                }
            }
        });

        /* Initialize setting of Quality. */
        qualityCheckBox = (CheckBox)findViewById(R.id.function_activity_quality_btn_id);
        if (CalviTec.firstLaunch) {
            qualityCheckBox.setChecked(true);
        } else {
            qualityCheckBox.setChecked(false);
        }

        qualityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    CalviTec.firstLaunch = true;

                } else {
                    CalviTec.firstLaunch = false;
                }
            }
        });

        /* Initialize setting of Format. */
        formatCheckBox = (CheckBox)findViewById(R.id.function_activity_format_btn_id);
        if (CalviTec.notificationsEnabled) {
            formatCheckBox.setChecked(true);
        } else {
            formatCheckBox.setChecked(false);
        }

        formatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    CalviTec.notificationsEnabled = true;

                } else {
                    CalviTec.notificationsEnabled = false;
                }
            }
        });

        /* Initialize setting of VCodec. */
        vcodecCheckBox = (CheckBox)findViewById(R.id.function_activity_vcodec_btn_id);
        if (CalviTec.networkAvailable) {
            vcodecCheckBox.setChecked(true);
        } else {
            vcodecCheckBox.setChecked(false);
        }

        vcodecCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    CalviTec.networkAvailable = true;
                } else {
                    CalviTec.networkAvailable = false;
                }
            }
        });

        /* Initialize setting of ACodec. */
        acodecCheckBox = (CheckBox)findViewById(R.id.function_activity_acodec_btn_id);
        if (CalviTec.storagePermitted) {
            acodecCheckBox.setChecked(true);
        } else {
            acodecCheckBox.setChecked(false);
        }

        acodecCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    CalviTec.storagePermitted = true;

                } else {
                    CalviTec.storagePermitted = false;
                }
            }
        });

        /* Initialize setting of Remove Audio. */
        rmAudioCheckBox = (CheckBox)findViewById(R.id.function_activity_rmaudio_btn_id);
        // Besides driving the darkMode flag, this box's checked state is read directly by the Next
        // button to decide whether the confirmation dialog appears.
        if (CalviTec.darkMode) {
            rmAudioCheckBox.setChecked(true);
        } else {
            rmAudioCheckBox.setChecked(false);
        }

        rmAudioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    CalviTec.darkMode = true;

                } else {
                    CalviTec.darkMode = false;
                }
            }
        });

        /* Initialize setting of Frame Rate. */
        frameRateCheckBox = (CheckBox)findViewById(R.id.function_activity_framerate_btn_id);
        if (CalviTec.hasRated) {
            frameRateCheckBox.setChecked(true);
        } else {
            frameRateCheckBox.setChecked(false);
        }

        frameRateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    CalviTec.hasRated = true;

                } else {
                    CalviTec.hasRated = false;
                }
            }
        });

        /* Set title bar components. */
        backImageView = (ImageView)findViewById(R.id.function_activity_back_image_view);
        moreImageView = (ImageView)findViewById(R.id.function_activity_more_image_view);

        prevButton = (Button)findViewById(R.id.function_activity_prev_btn_id);
        nextButton = (Button)findViewById(R.id.function_activity_next_btn_id);

        // The back icon and the Prev button only finish this activity; flags already written by
        // the checkbox listeners are kept.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("FunctionActivity", "mBackImageView onClick");
                finish();
            }
        });

        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("FunctionActivity", "mMoreImageView onClick");
                // A new popup is built on every tap, anchored to the more icon.
                RightPopupMenu popupMenu = new RightPopupMenu(FunctionActivity.this, moreImageView);
                popupMenu.showPopup();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("FunctionActivity", "mPrevStepBtn onClick");
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("FunctionActivity", "mNextStepBtn onClick");
                // Reads the checkbox rather than CalviTec.darkMode; the two agree because the
                // listener updates the flag on every toggle.
                if (rmAudioCheckBox.isChecked()) {
                    final CustomDialog myDialog = new CustomDialog(FunctionActivity.this);
                    // The view lookups below come after show(). A Dialog runs its onCreate on the
                    // first show, so any layout set there only exists from then on.
                    myDialog.show();

                    final TextView titleTV = (TextView)myDialog.findViewById(
                            R.id.custom_dialog_title_text_view_id);
                    final TextView messageTV = (TextView)myDialog.findViewById(
                            R.id.custom_dialog_message_text_view_id);
                    final Button cancelBtn = (Button)myDialog.findViewById(
                            R.id.custom_dialog_cancel_button_id);
                    final Button confirmBtn = (Button)myDialog.findViewById(
                            R.id.custom_dialog_confirm_button_id);

                    titleTV.setText(FunctionActivity.this.getString(
                            R.string.activity_dialog_alert_title));
                    messageTV.setText(FunctionActivity.this.getString(
                            R.string.function_activity_dialog_rm_audio));
                    cancelBtn.setText(FunctionActivity.this.getString(
                            R.string.activity_dialog_cancel));
                    confirmBtn.setText(FunctionActivity.this.getString(
                            R.string.activity_dialog_confirm));
                    // What a tap on either button does is decided by these listener classes, which
                    // receive both this activity and the dialog.
                    cancelBtn.setOnClickListener(new FunctionCancelListener(
                            FunctionActivity.this, myDialog));
                    confirmBtn.setOnClickListener(new FunctionConfirmListener(
                            FunctionActivity.this, myDialog));
                } else {
                    // Without the remove-audio step no confirmation is asked, so routing happens
                    // immediately.
                    openSelectedFunction(FunctionActivity.this);
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; each created instance registers once and
        // unregisters here.
        unregisterReceiver(finishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Umeng's onPause here and onResume below are called as a pair for each visit to this
        // screen.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }
}
