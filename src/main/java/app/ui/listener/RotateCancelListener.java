/*
 * Cancel handler for a rotate dialog that transcodes to a free numbered output name. It tries
 * "<mOutputFileName>(1)" up to "(99)" through addFormatExtension and takes the first path that
 * does not exist. It then shows that path with one storage prefix removed, sets the transcoding
 * text and state 101, and runs runFFmpegTranscode from mInputFilePath. If all 99 names exist, it
 * returns without transcoding.
 */
package app.ui.listener;

import android.os.Environment;
import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.RotateActivity;

import java.io.File;

public class RotateCancelListener implements View.OnClickListener {
    public final RotateActivity activity;
    public final CustomDialog dialog;

    public RotateCancelListener(RotateActivity rotateActivity, CustomDialog customDialog) {
        activity = rotateActivity;
        dialog = customDialog;
    }


    public void onClick(View view) {
        Log.v("RotateActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();
        String baseName = activity.mOutputFileName;
        boolean generate = false;
        // Example: with mOutputFileName "clip", where the full name for "clip(1)" exists and the
        // one for "clip(2)" does not, i = 1 continues and i = 2 becomes mOutputFilePath.
        for (int i = 1; i < 100; i++) {
            String iterateName = baseName + "(" + i + ")";
            String ext = activity.mOutputFileType;
            String fullName = activity.addFormatExtension(iterateName);
            if (new File(fullName).exists() == true) {
                Log.d("RotateActivity", "File : " + fullName + " exist, try another");
                continue;
            }
            activity.mOutputFilePath = fullName;
            generate = true;
            String rootPath = Environment.getExternalStorageDirectory().toString();
            String fileStorage = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
            String displayPath = activity.mOutputFilePath;
            // The app's movies folder is tested before the storage root because it can lie inside
            // that root; only one prefix is removed from the shown path.
            if (displayPath.contains(fileStorage)) {
                displayPath = displayPath.replace(fileStorage, "");
            } else if (displayPath.contains(rootPath)) {
                displayPath = displayPath.replace(rootPath, "");
            }
            activity.outFilePathEdit.setText(displayPath);
            break;
        }
        if (generate == false) {
            return;
        }
        activity.statusText.setText(R.string.rotate_activity_transcoding_text);
        activity.state = 101;
        activity.runFFmpegTranscode(activity.mInputFilePath, activity.mOutputFilePath);
    }

}
