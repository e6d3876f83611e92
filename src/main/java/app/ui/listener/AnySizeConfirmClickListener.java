/*
 * Handles the confirm button of AnySizeRateActivity's CustomDialog. It keeps the output path
 * already in activity.outFilePath, dismisses the dialog, resets the status text, sets
 * transcodeState to 101 and the progress to 0%, then starts the transcode.
 */
package app.ui.listener;

import android.os.Build;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.AnySizeRateActivity;

import app.dialogs.CustomDialog;

public class AnySizeConfirmClickListener implements View.OnClickListener {
    private final AnySizeRateActivity activity;
    private final CustomDialog dialog;

    public AnySizeConfirmClickListener(AnySizeRateActivity act, CustomDialog d) {
        activity = act;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Log.v("AnySizeRateActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();

        activity.transcodingStatusView.setText(R.string.transcode_activity_transcoding_text);
        activity.transcodeState = 101;
        activity.progressText.setText("0%");
        // The URI route needs an SDK above Q and androidRSupported; otherwise the input file path
        // is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && activity.androidRSupported) {
            AnySizeRateActivity.startTranscodeFromUri(activity,
                    activity.calviTec.shareUri, activity.outFilePath);
        } else {
            AnySizeRateActivity.startTranscodeFromPath(activity,
                    activity.inFilePath, activity.outFilePath);
        }
    }

}
