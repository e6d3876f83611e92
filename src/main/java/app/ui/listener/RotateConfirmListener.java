/*
 * Confirm handler for a rotate dialog that keeps the current mOutputFilePath, unlike the cancel
 * handler, which picks a numbered free name. The status text and state 101 are set before the
 * cache cleanup and the transcode start.
 */
package app.ui.listener;

import android.os.Environment;
import android.util.Log;
import android.view.View;

import app.util.FileUtils;
import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.RotateActivity;

import java.io.File;

public class RotateConfirmListener implements View.OnClickListener {
    public final RotateActivity activity;
    public final CustomDialog dialog;

    public RotateConfirmListener(RotateActivity rotateActivity, CustomDialog customDialog) {
        activity = rotateActivity;
        dialog = customDialog;
    }

    public void onClick(View view) {
        Log.v("RotateActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        activity.statusText.setText(R.string.rotate_activity_transcoding_text);
        activity.state = 101;
        // Deletes "<base name of outFilePath>.cache" under external storage's
        // cn.calvitec/rotatecache, then transcodes inFilePath to outFilePath.
        String outPath = activity.mOutputFilePath;
        File publicPath = Environment.getExternalStorageDirectory();
        File cacheFile = new File(publicPath, "cn.calvitec/rotatecache");
        // The cache name depends only on the output path's base name, so an earlier cache for that
        // output is removed before transcoding starts.
        String tmpFile1 = FileUtils.getBaseName(outPath) + ".cache";
        String lastCacheFilePath = cacheFile.getPath() + "/" + tmpFile1;
        if (lastCacheFilePath != null) {
            FileUtils.deleteFile(lastCacheFilePath);
        }
        activity.runFFmpegTranscode(activity.mInputFilePath, activity.mOutputFilePath);
    }

}
