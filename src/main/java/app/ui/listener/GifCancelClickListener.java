/*
 * Handles the cancel button of GifActivity's CustomDialog by choosing a numbered ".gif" output
 * name that is not taken and saving it in activity.outputPath. It then sets the status text and
 * transcodeState 101, and calls startFfmpegTranscode on activity.sourcePath.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.GifActivity;

import app.dialogs.CustomDialog;
import common.util.AppUtils;

public class GifCancelClickListener implements View.OnClickListener {
    private final GifActivity activity;
    private final CustomDialog dialog;

    public GifCancelClickListener(GifActivity act, CustomDialog d) {
        activity = act;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Log.v("GifActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();

        boolean canUse = false;
        String baseOutputPath = activity.outputBase; // base name without extension
        // The extension is always ".gif", whatever outputFormat holds. For base "clip", the tries
        // are "clip(1)" and then "clip(2)", each joined with ".gif" by AppUtils.concat. If all 99
        // names are taken, nothing starts.
        for (int num = 1; num < 100; ++num) {
            String outFileName = baseOutputPath + "(" + num + ")";
            String outFormatName = activity.outputFormat;
            String outFilePath = AppUtils.concat(outFileName, ".gif");
            if (AppUtils.fileExists(outFilePath)) {
                Log.d("GifActivity", "File : " + outFilePath + " exist, try another");
            } else {
                // File not exist, use it.
                canUse = true;
                activity.outputPath = outFilePath;
                break;
            }
        }
        if (canUse) {
            activity.statusText.setText(R.string.gif_activity_transcoding_text);
            activity.transcodeState = 101;

            activity.startFfmpegTranscode(activity.sourcePath, activity.outputPath);
        }
    }

}
