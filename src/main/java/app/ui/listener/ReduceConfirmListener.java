/*
 * Confirm button of the ReduceDurationActivity dialog: it logs, dismisses the dialog, shows the
 * transcoding text with progress at 0% and task state 101, then starts transcoding into
 * outputPath.
 */
package app.ui.listener;

import android.os.Build;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.ReduceDurationActivity;

import app.dialogs.CustomDialog;

public class ReduceConfirmListener implements View.OnClickListener {
    public final ReduceDurationActivity activity;
    public final CustomDialog dialog;

    public ReduceConfirmListener(ReduceDurationActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Log.v("ReduceDurationActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        // The UI is reset before transcoding starts, so the screen shows the transcoding state
        // from 0% onward.
        activity.statusText.setText(R.string.transcode_activity_transcoding_text);
        activity.taskState = 101;
        activity.progressText.setText("0%");
        // Above Android Q with scopedStorage set, the source is read from the shared Uri,
        // otherwise from inputPath. Both write to outputPath.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && activity.scopedStorage) {
            // CalviTec.shareUri is a static field that is read at click time.
            ReduceDurationActivity.transcodeFileUri(activity, CalviTec.shareUri, activity.outputPath);
        } else {
            ReduceDurationActivity.transcodeFilePath(activity, activity.inputPath, activity.outputPath);
        }
    }
}
