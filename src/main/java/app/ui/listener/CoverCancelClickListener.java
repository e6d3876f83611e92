/*
 * Handles the cancel button of CoverActivity's CustomDialog by picking a numbered output name that
 * does not exist yet and storing it in activity.outputPath. When the SDK level and storage mode
 * allow, it then crops the picture through activity.cropPicture.
 */
package app.ui.listener;

import android.os.Build;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.CoverActivity;

import app.dialogs.CustomDialog;
import common.util.AppUtils;

public class CoverCancelClickListener implements View.OnClickListener {
    private final CoverActivity activity;
    private final CustomDialog dialog;

    public CoverCancelClickListener(CoverActivity act, CustomDialog d) {
        activity = act;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Log.v("CoverActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();

        boolean canUse = false;
        String baseOutputPath = activity.outputName; // base name without extension
        // For base "cover", "cover(1)" with the extension from addFormatExtension is tried first,
        // then "(2)", and so on up to "(99)". If every one of them exists, nothing further
        // happens.
        for (int num = 1; num < 100; ++num) {
            String outFileName = baseOutputPath + "(" + num + ")";
            String outFormatName = activity.outputFormat;
            String outFilePath = activity.addFormatExtension(outFileName);
            if (AppUtils.fileExists(outFilePath)) {
                Log.d("CoverActivity", "File : " + outFilePath + " exist, try another");
            } else {
                // File not exist, use it.
                canUse = true;
                activity.outputPath = outFilePath;
                break;
            }
        }
        if (canUse) {
            activity.statusText.setText(R.string.cover_activity_transcoding_text);
            activity.status = 101;
            // Cropping runs only on Q or older, or without scopedStorage. Otherwise only the
            // status text and the status change here.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !activity.scopedStorage) {
                String inputUri = activity.inputPath;
                activity.cropPicture();
            }
        }
    }

}
