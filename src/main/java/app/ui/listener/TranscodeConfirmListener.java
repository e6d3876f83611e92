package app.ui.listener;

import android.os.Environment;
import android.util.Log;
import android.view.View;

import common.util.AppUtils;
import app.dialogs.CustomDialog;
import app.util.FileUtils;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.TranscodeActivity;

import java.io.File;

/**
 * Confirm (overwrite) button: resets progress, deletes any cache file for the output name, then
 * transcodes to the same outputPath.
 */
public class TranscodeConfirmListener implements View.OnClickListener {
    private final String TAG = "TranscodeActivity";
    private final CustomDialog dialog;
    private final TranscodeActivity activity;

    public TranscodeConfirmListener(TranscodeActivity a, CustomDialog b) {
        this.activity = a;
        this.dialog = b;
    }

    @Override
    public void onClick(View view) {
        Log.v(this.TAG, "mDialogButtonConfirm onClick");
        this.dialog.dismiss();
        this.activity.transcodingTextView.setText(R.string.transcode_activity_transcoding_text);
        this.activity.transcodeState = 101;
        this.activity.progressTextView.setText("0%");
        this.activity.progressView.setProgress(0);
        //Try to delete cache if exist
        String filePath = this.activity.outputPath;
        // The cache file is cn.calvitec/cache/<name>.cache under external storage. It is removed
        // before starting, so the new run begins without it.
        File storageDir = Environment.getExternalStorageDirectory();
        File appDir = new File(storageDir, "cn.calvitec/cache");
        String cacheName = FileUtils.getFileName(filePath);
        cacheName =  AppUtils.concat(cacheName, ".cache");
        String cachePath=appDir.getPath()+"/"+cacheName;
        if(cachePath!=null) {
            FileUtils.deleteFile(cachePath);
        }

        // The test run is picked again when the dialog was opened by the test button.
        if(this.activity.testTranscode) {
            TranscodeActivity.startTestTranscode(this.activity, this.activity.inputPath, this.activity.outputPath);
        }
        else
        {
            TranscodeActivity.startTranscode(this.activity, this.activity.inputPath, this.activity.outputPath);
        }
    }
}
