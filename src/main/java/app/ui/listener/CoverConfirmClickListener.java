/*
 * Handles the confirm button of CoverActivity's CustomDialog. It keeps the existing
 * activity.outputPath, shows the transcoding status text and sets status to 101, then takes the
 * cache-clearing and crop path described below.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.CoverActivity;

import app.dialogs.CustomDialog;
import app.util.FileUtils;
import common.util.AppUtils;

import java.io.File;

public class CoverConfirmClickListener implements View.OnClickListener {
    private final CoverActivity activity;
    private final CustomDialog dialog;

    public CoverConfirmClickListener(CoverActivity act, CustomDialog d) {
        activity = act;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Log.v("CoverActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();

        activity.statusText.setText(R.string.cover_activity_transcoding_text);
        activity.status = 101;
        // On Q or older, or without scoped storage, this deletes the cache named after the
        // output's base name plus ".cache" in cn.calvitec/covercache, then crops.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !activity.scopedStorage) {
            String outputPath = activity.outputPath;
            File rootFile = Environment.getExternalStorageDirectory();
            File cacheFileDirectory = new File(rootFile, "cn.calvitec/covercache");
            // The cache name comes from FileUtils.getBaseName of the output path, so only the
            // cache tied to this output name is removed.
            String cacheFilePath = cacheFileDirectory.getPath() + "/"
                    + AppUtils.concat(FileUtils.getBaseName(outputPath), ".cache");
            if (cacheFilePath != null) {
                FileUtils.deleteFile(cacheFilePath);
            }
            String inputUri = activity.inputPath;
            // On an SDK above Q with scopedStorage, neither the delete nor the crop runs.
            activity.cropPicture();
        }
    }

}
