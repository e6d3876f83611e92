/*
 * Handles the cancel button of AnySizeRateActivity's CustomDialog by choosing a numbered output
 * name that does not exist yet, rather than the current one, and then starting the transcode. It
 * writes the chosen path into activity.outFilePath and shows a shortened form of it in
 * outFilePathEdit. It then resets the status text, sets transcodeState to 101 and the progress to
 * 0%, and hands off to one of the two static start methods.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.AnySizeRateActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

import app.dialogs.CustomDialog;
import common.util.AppUtils;

public class AnySizeCancelClickListener implements View.OnClickListener {
    private final AnySizeRateActivity activity;
    private final CustomDialog dialog;

    public AnySizeCancelClickListener(AnySizeRateActivity act, CustomDialog d) {
        activity = act;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Log.v("AnySizeRateActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();

        boolean canUse = false;
        String baseOutputPath = activity.outFileName; // base name without extension
        // Tries the suffixes (1) to (99) on the base name. For base "clip", if "clip(1)" passed
        // through withFormatExtension exists and "clip(2)" does not, the second one is taken. If
        // all 99 exist, canUse stays false and no transcode starts, although the dialog is already
        // dismissed.
        for (int num = 1; num < 100; ++num) {
            String outFileName = baseOutputPath + "(" + num + ")";
            String outFormatName = activity.outFormatName;
            String outFilePath = activity.withFormatExtension(outFileName);
            if (AppUtils.fileExists(outFilePath)) {
                Log.d("AnySizeRateActivity", "File : " + outFilePath + " exist, try another");
            } else {
                // File not exist, use it.
                canUse = true;
                activity.outFilePath = outFilePath;

                // Use path not uri.
                String sysRootDir = Environment.getExternalStorageDirectory().toString();
                String appRootDir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                String showPath = activity.outFilePath;

                // The app's movies folder is checked first. A path inside it usually also contains
                // the storage root, so stripping only the root would leave the longer prefix
                // showing.
                if (activity.outFilePath.contains(appRootDir)) {
                    showPath = activity.outFilePath.replace(appRootDir, "");
                } else if (activity.outFilePath.contains(sysRootDir)) {
                    showPath = activity.outFilePath.replace(sysRootDir, "");
                }
                activity.outFilePathEdit.setText(showPath);
                break;
            }
        }
        if (canUse) {
            activity.transcodingStatusView.setText(R.string.transcode_activity_transcoding_text);
            activity.transcodeState = 101;
            activity.progressText.setText("0%");
            // On R or newer (SDK above Q) with androidRSupported, the input is read from the
            // shared URI; otherwise it is read from inFilePath.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && activity.androidRSupported) {
                AnySizeRateActivity.startTranscodeFromUri(activity,
                        CalviTec.shareUri, activity.outFilePath);
            } else {
                AnySizeRateActivity.startTranscodeFromPath(activity,
                        activity.inFilePath, activity.outFilePath);
            }
        }
    }

}
