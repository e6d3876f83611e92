package app.ui.listener;

import android.os.Build;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.ExtractAudioActivity;

import app.dialogs.CustomDialog;

/**
 * Confirm on the overwrite dialog extracts to the existing output path, overwriting it.
 */
public class ExtractAudioConfirmListener implements View.OnClickListener {

    public final ExtractAudioActivity activity;
    public final CustomDialog dialog;

    public ExtractAudioConfirmListener(ExtractAudioActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Log.v("ExtractAudioActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        activity.mStatusTextView.setText(R.string.transcode_activity_extracting_text);
        activity.mStatus = 101;
        activity.mProgressTextView.setText("0%");
        activity.mProgressView.setProgress(0);

        if (Build.VERSION.SDK_INT > 29 && activity.supportsAndroidR) {
            activity.transcodeFromDescriptor(CalviTec.shareUri, activity.mOutFilePath);
        } else {
            activity.transcodeAudioFile(activity.videoPath, activity.mOutFilePath);
        }
    }
}
