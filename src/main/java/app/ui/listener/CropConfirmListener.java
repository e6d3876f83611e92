/*
 * Confirm handler for the crop dialog. It dismisses the dialog, shows the transcoding text and
 * sets transcodeState to 101, then either returns early or clears the stale cache file for the
 * output and starts the transcode.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import app.util.FileUtils;
import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.CropActivity;

import java.io.File;

public class CropConfirmListener implements View.OnClickListener {
    public final CropActivity activity;
    public final CustomDialog dialog;

    public CropConfirmListener(CropActivity cropActivity, CustomDialog customDialog) {
        activity = cropActivity;
        dialog = customDialog;
    }

    public void onClick(View view) {
        Log.v("CropActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        activity.transcodeStatusText.setText(R.string.crop_activity_transcoding_text);
        activity.transcodeState = 101;
        int v = Build.VERSION.SDK_INT;
        // b1 is true for SDK 29 and lower; for example SDK 30 with useAppStorage true returns at
        // the next check, after the status text and state 101 have already been set.
        boolean b1 = (v <= 29) ? true : false;
        if (!b1 && activity.useAppStorage == true) {
            return;
        }
        // Deletes "<base name of outPath>.cache" under external storage's cn.calvitec/cropcache,
        // then starts the transcode from inPath to outPath.
        String outPath = activity.outPath;
        File publicPath = Environment.getExternalStorageDirectory();
        File cacheFile = new File(publicPath, "cn.calvitec/cropcache");
        String tmpFile1 = FileUtils.getBaseName(outPath) + ".cache";
        String lastCacheFilePath = cacheFile.getPath() + "/" + tmpFile1;
        if (lastCacheFilePath != null) {
            FileUtils.deleteFile(lastCacheFilePath);
        }
        activity.startTranscode(activity.inPath, activity.outPath);
    }

}
