package app.ui.listener;

import android.os.Environment;
import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.HardwareActivity;
import common.util.AppUtils;

/**
 * Cancel button of the hardware screen's file-exists dialog: writes to the first free
 * "name(n)" output instead and starts the transcode; nothing starts if name(1) to name(99) all exist.
 */
public class HardwareCancelListener implements View.OnClickListener {
    private final String TAG = "HardwareActivity";
    private final CustomDialog dialog;
    private final HardwareActivity activity;

    public HardwareCancelListener(HardwareActivity a, CustomDialog b) {
        this.activity = a;
        this.dialog = b;
    }

    @Override
    public void onClick(View view) {
        Log.v(this.TAG, "mDialogButtonCancel onClick");
        this.dialog.dismiss();
        for (int i = 1; i < 100; i++) {
            String outpath = activity.buildOutputPath(activity.outputName + "(" + i + ")");
            if (AppUtils.fileExists(outpath)) {
                Log.d(TAG, "File : " + outpath + " exist, try another");
                continue;
            }
            this.activity.outputPath = outpath;
            String root = Environment.getExternalStorageDirectory().toString();
            this.activity.mOutputPathEdit.setText(outpath.replace(root, ""));
            this.activity.mStatusTextView.setText(R.string.transcode_activity_transcoding_text);
            this.activity.transcodeState = 101;
            this.activity.progressTextView.setText("0%");
            HardwareActivity.startTranscode(this.activity, this.activity.inputPath, this.activity.outputPath);
            return;
        }
    }
}
