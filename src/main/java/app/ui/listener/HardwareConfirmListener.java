package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.HardwareActivity;

/** Confirm (overwrite) button of the hardware screen's file-exists dialog: transcodes to the same outputPath. */
public class HardwareConfirmListener implements View.OnClickListener {
    private final String TAG = "HardwareActivity";
    private final CustomDialog dialog;
    private final HardwareActivity activity;

    public HardwareConfirmListener(HardwareActivity a, CustomDialog b) {
        this.activity = a;
        this.dialog = b;
    }

    @Override
    public void onClick(View view) {
        Log.v(this.TAG, "mDialogButtonConfirm onClick");
        this.dialog.dismiss();
        this.activity.mStatusTextView.setText(R.string.transcode_activity_transcoding_text);
        this.activity.transcodeState = 101;
        this.activity.progressTextView.setText("0%");
        HardwareActivity.startTranscode(this.activity, this.activity.inputPath, this.activity.outputPath);
    }
}
