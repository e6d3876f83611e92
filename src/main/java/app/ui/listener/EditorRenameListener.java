/*
 * Handles the rename choice of the editor's existing-output dialog. After closing the dialog, it
 * looks for the first output path built from outfileName(n) and the selected format that does not
 * exist yet, and stores it in outfilePath. With a free path it shows the transcoding text and sets
 * taskState to 102. It then starts the transcode on Android 10 or lower, or when supportAndroidR
 * is false.
 */
package app.ui.listener;

import android.os.Build;
import android.util.Log;
import android.view.View;

import common.util.AppUtils;
import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.EditorActivity;

public class EditorRenameListener implements View.OnClickListener {
    private final String TAG = "EditorActivity";
    private final CustomDialog dialog;
    private final EditorActivity activity;

    public EditorRenameListener(EditorActivity a, CustomDialog b) {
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
        String tmpfile;
        // n runs from 1 to 99. If outfileName(1) and outfileName(2) already exist, outfilePath
        // becomes the path built for outfileName(3).
        for (int i = 1; i < max; i++) {
            fileName = activity.outfileName + "(" + i + ")";
            tmpfile = this.activity.buildOutputPath(fileName, activity.selectedOutFormat);
            if (AppUtils.fileExists(tmpfile)) {
                Log.d(TAG, "File : " + tmpfile + " exist, try another");
                continue;
            }
            else
            {
                this.activity.outfilePath = tmpfile;
                confirm = true;
                break;
            }
        }

        if(confirm) {
            this.activity.transcodingText.setText(R.string.transcode_activity_transcoding_text);
            this.activity.taskState = 102;
            // This uses the same version gate as the confirm path: on newer Android with
            // supportAndroidR set, no transcode starts here.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !this.activity.supportAndroidR) {
                this.activity.startTranscode();
            }
        }

    }
}
