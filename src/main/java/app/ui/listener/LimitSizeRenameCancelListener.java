/*
 * Handles the rename button of LimitSizeActivity's existing-output dialog. It tries outFileName(1)
 * to outFileName(99), each with withFormatExtension applied, and takes the first path that does
 * not exist as outFilePath. That path is shown in outFilePathEdit with the app's movies directory
 * or the storage root cut off. With a free path it shows the transcoding text and 0% progress. It
 * then starts either the first pass of a two-pass encode or a single pass, chosen by
 * twoPassEnabled.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import common.util.AppUtils;
import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.LimitSizeActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

public class LimitSizeRenameCancelListener implements View.OnClickListener {
    private final String TAG = "LimitSizeActivity";
    private final CustomDialog dialog;
    private final LimitSizeActivity activity;

    public LimitSizeRenameCancelListener(LimitSizeActivity a, CustomDialog b) {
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
        // Example: if clip(1) exists and clip(2) does not, outFilePath becomes
        // withFormatExtension("clip(2)") and the loop ends.
        for (int i = 1; i < max; i++) {
            fileName = activity.outFileName + "(" + i + ")";
            String fileType= activity.outFileType;
            String outpath = activity.withFormatExtension(fileName);
            if (AppUtils.fileExists(outpath)) {
                Log.d(TAG, "File : " + outpath + " exist, try another");
                continue;
            }
            else
            {
                this.activity.outFilePath = outpath;
                String root = Environment.getExternalStorageDirectory().toString();
                String sandbox = this.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                String showPath=this.activity.outFilePath;
                // The movies directory is checked before the root because it sits under external
                // storage. The reverse order would leave the "/Android/data/..." part in the shown
                // path. A path under neither prefix is shown in full.
                if(this.activity.outFilePath.contains(sandbox))
                {
                    showPath=this.activity.outFilePath.replace(sandbox,"");
                }
                else if(this.activity.outFilePath.contains(root))
                {
                    showPath=this.activity.outFilePath.replace(root,"");
                }
                this.activity.outFilePathEdit.setText(showPath);
                confirm = true;
                break;
            }
        }

        if(confirm) {
            this.activity.transcodingText.setText(R.string.transcode_activity_transcoding_text);
            this.activity.progressText.setText("0%");
            if (this.activity.twoPassEnabled) {
                // transcodeMode 103 marks a two-pass run that begins with its first pass. Only the
                // first pass is started here.
                this.activity.transcodeMode = 103;
                // Above Android 10 with isAndroidAbove29, the input is read through the shared URI
                // instead of inFilePath.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && this.activity.isAndroidAbove29) {
                    LimitSizeActivity.startFirstPassWithUri(this.activity, CalviTec.shareUri, this.activity.outFilePath);
                }
                else
                {
                    LimitSizeActivity.startFirstPassWithPath(this.activity, this.activity.inFilePath, this.activity.outFilePath);
                }
            } else {
                // transcodeMode 101 marks a single-pass run. The URI or path input is chosen by
                // the same version and isAndroidAbove29 rule as the two-pass branch.
                this.activity.transcodeMode = 101;
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && this.activity.isAndroidAbove29) {
                    LimitSizeActivity.startSinglePassWithUri(this.activity, CalviTec.shareUri, this.activity.outFilePath);
                }
                else
                {
                    LimitSizeActivity.startSinglePassWithPath(this.activity, this.activity.inFilePath, this.activity.outFilePath);
                }
            }
        }

    }
}
