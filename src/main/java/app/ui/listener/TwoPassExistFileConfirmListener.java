/*
 * Handles the confirm button of LimitSizeActivity's existing-output dialog. It keeps the current
 * outFilePath, shows the transcoding text and 0% progress, and starts either the first pass of a
 * two-pass encode (transcodeMode 103) or a single pass (transcodeMode 101), chosen by
 * twoPassEnabled. Unlike the rename handler, it looks for no new name. The shared URI is read
 * through the activity's calviTec field.
 */
package app.ui.listener;

import android.os.Build;
import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.LimitSizeActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

public class TwoPassExistFileConfirmListener implements View.OnClickListener {
    private final String TAG = "LimitSizeActivity";
    private final CustomDialog dialog;
    private final LimitSizeActivity activity;
    public TwoPassExistFileConfirmListener(LimitSizeActivity a, CustomDialog b)
    {
        this.activity=a;
        this.dialog=b;
    }
    @Override
    public void onClick(View view) {
        Log.v(this.TAG, "mDialogButtonConfirm onClick");
        this.dialog.dismiss();
        this.activity.transcodingText.setText(R.string.transcode_activity_transcoding_text);
        this.activity.progressText.setText("0%");
        if (this.activity.twoPassEnabled) {
            this.activity.transcodeMode = 103;
            // Above Android 10 with isAndroidAbove29, input comes from the shared URI. Otherwise
            // it comes from inFilePath.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && this.activity.isAndroidAbove29) {
                LimitSizeActivity.startFirstPassWithUri(this.activity,this.activity.calviTec.shareUri, this.activity.outFilePath);
            }
            else
            {
                LimitSizeActivity.startFirstPassWithPath(this.activity, this.activity.inFilePath, this.activity.outFilePath);
            }
        } else {
            // The single-pass branch also reads from the shared URI on Android 11 and later when
            // isAndroidAbove29 is set, and from inFilePath otherwise.
            this.activity.transcodeMode = 101;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && this.activity.isAndroidAbove29) {
                LimitSizeActivity.startSinglePassWithUri(this.activity,this.activity.calviTec.shareUri, this.activity.outFilePath);
            }
            else
            {
                LimitSizeActivity.startSinglePassWithPath(this.activity,this.activity.inFilePath, this.activity.outFilePath);
            }
        }
    }
}
