/*
 * Handles the confirm button of GifActivity's CustomDialog. It keeps activity.outputPath as it is,
 * sets the transcoding status text and transcodeState 101, removes the cache file tied to that
 * output name, then starts the transcode from activity.sourcePath.
 */
package app.ui.listener;

import android.os.Environment;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.GifActivity;

import app.dialogs.CustomDialog;
import app.util.FileUtils;
import common.util.AppUtils;

import java.io.File;

public class GifConfirmClickListener implements View.OnClickListener {
    private final GifActivity activity;
    private final CustomDialog dialog;

    public GifConfirmClickListener(GifActivity act, CustomDialog d) {
        activity = act;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Log.v("GifActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();

        activity.statusText.setText(R.string.gif_activity_transcoding_text);
        activity.transcodeState = 101;

        // Unlike the cover dialog, this runs on every SDK level, and it always builds the cache
        // path under the external storage root.
        String outputPath = activity.outputPath;
        File rootFile = Environment.getExternalStorageDirectory();
        // Deletes "<base name>.cache" in cn.calvitec/gifcache before starting, so no cache from an
        // earlier run with this output name remains.
        File cacheFileDirectory = new File(rootFile, "cn.calvitec/gifcache");
        String cacheFilePath = cacheFileDirectory.getPath() + "/"
                + AppUtils.concat(FileUtils.getBaseName(outputPath), ".cache");
        if (cacheFilePath != null) {
            FileUtils.deleteFile(cacheFilePath);
        }

        activity.startFfmpegTranscode(activity.sourcePath, activity.outputPath);
    }

}
