/*
 * Handles the alternate-name button of ReduceDurationActivity's existing-output dialog. After
 * dismissing the dialog, it passes outputName(1) to outputName(99) through toOutputFileName and
 * takes the first path that does not exist as outputPath. That path is shown in outputPathEdit
 * with the app's movies directory or the external storage root cut off. The handler then sets the
 * status text, taskState 101 and 0% progress before starting the transcode.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import common.util.AppUtils;
import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.ReduceDurationActivity;

public class ExistFileCancelListener2 implements View.OnClickListener{
    private final String TAG = "ReduceDurationActivity";
    private final CustomDialog dialog;
    private final ReduceDurationActivity activity;

    public ExistFileCancelListener2(ReduceDurationActivity a, CustomDialog b) {
        this.activity = a;
        this.dialog = b;
    }

    @Override
    public void onClick(View view) {
        Log.v(this.TAG, "mDialogButtonCancel onClick");
        this.dialog.dismiss();
        // Look for a free "name(n)" output file; nothing is started if none is found
        boolean confirm = false;
        int max=100;
        String fileName;
        String tmpName = this.activity.outputName;
        for (int i = 1; i < max; i++) {
            fileName = tmpName + "(" + i + ")";
            String fileType= this.activity.outputFormat;
            String outfileName = this.activity.toOutputFileName(fileName);
            // Example: if a(1) is taken and a(2) is free, outputPath becomes the full path for
            // a(2) and the loop stops.
            if (AppUtils.fileExists(outfileName)) {
                Log.d(TAG, "File : " + outfileName + " exist, try another");
                continue;
            }
            else
            {
                this.activity.outputPath = outfileName;

                String root = Environment.getExternalStorageDirectory().toString();
                String sandbox = this.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                String outpath=this.activity.outputPath;
                // The app's movies directory is tested before the storage root because it lies
                // under external storage. Stripping the root first would leave "/Android/data/..."
                // in the shown text. A path under neither prefix is shown whole.
                if(this.activity.outputPath.contains(sandbox))
                {
                    outpath=this.activity.outputPath.replace(sandbox,"");
                }
                else if(this.activity.outputPath.contains(root))
                {
                    outpath=this.activity.outputPath.replace(root,"");
                }

                this.activity.outputPathEdit.setText(outpath);
                confirm = true;
                break;
            }
        }

        if(confirm) {
            this.activity.statusText.setText(R.string.transcode_activity_transcoding_text);
            this.activity.taskState = 101;
            this.activity.progressText.setText("0%");
            // On Android 11 and later with scopedStorage set, the input is read from the shared
            // URI. Otherwise it is read from inputPath, and both calls write to outputPath.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && this.activity.scopedStorage) {
                ReduceDurationActivity.transcodeFileUri(this.activity, CalviTec.shareUri, this.activity.outputPath);
            }
            else
            {
                ReduceDurationActivity.transcodeFilePath(this.activity, this.activity.inputPath, this.activity.outputPath);
            }
        }

    }
}
