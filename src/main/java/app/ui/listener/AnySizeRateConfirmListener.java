package app.ui.listener;

import android.os.Build;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.AnySizeRateActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

import app.dialogs.CustomDialog;

/**
 * Confirm on the overwrite dialog of the 5-second test: overwrites outFilePath.
 */
public class AnySizeRateConfirmListener implements View.OnClickListener {
    public final AnySizeRateActivity activity;
    public final CustomDialog dialog;

    public AnySizeRateConfirmListener(AnySizeRateActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Log.v("AnySizeRateActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        activity.transcodingStatusView.setText(R.string.transcode_activity_transcoding_text);
        activity.transcodeState = 101;
        activity.progressText.setText("0%");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && activity.androidRSupported) {
            AnySizeRateActivity.startTimedTranscodeFromUri(activity, CalviTec.shareUri, activity.outFilePath);
        } else {
            AnySizeRateActivity.startTimedTranscodeFromPath(activity, activity.inFilePath, activity.outFilePath);
        }
    }
}
