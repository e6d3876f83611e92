/*
 * Handles the keep-both choice when a file received by PcAcclActivity already exists in dirPath.
 * It splits the stored name into base and extension and looks for the first name(n).extension, for
 * n from 1 to 99, that does not exist in dirPath. It then starts receiving under that new name
 * with the original size. The fileName field holds the value passed to the constructor as
 * filePath.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import common.util.AppUtils;
import app.dialogs.CustomDialog;
import app.util.FileUtils;
import cn.calvitec.pro.huawei.activity.PcAcclActivity;

public class ExistFileOpenListener implements View.OnClickListener {
    private final String TAG = "PcAcclActivity";
    private final CustomDialog dialog;
    private final PcAcclActivity activity;
    private final String fileName;
    private final String dirPath;
    private final long fileSize;

    public ExistFileOpenListener(PcAcclActivity context, CustomDialog dialog, String filePath, String dirPath, long fileSize) {
        this.activity = context;
        this.dialog = dialog;
        this.fileName = filePath;
        this.dirPath = dirPath;
        this.fileSize = fileSize;
    }

    @Override
    public void onClick(View view) {
        Log.v(this.TAG, "mDialogButtonCancel onClick");
        this.dialog.dismiss();
        String orgFileNameNoEx = FileUtils.getFileNameNoExtension(this.fileName);
        String suffix = FileUtils.getExtension(this.fileName);
        Log.v(this.TAG, "mDialogButtonCancel orgFileNameNoEx " + orgFileNameNoEx + ",suffix " + suffix);

        // Look for a free "name(n).suffix" file; nothing is received if none is found
        boolean confirm = false;
        int max = 100;
        String tmpFileName = orgFileNameNoEx;
        for (int i = 1; i < max; i++) {
            // Example: "movie.mp4" with "movie(1).mp4" already present in dirPath yields
            // "movie(2).mp4".
            tmpFileName = orgFileNameNoEx + "(" + i + ")." + suffix;
            String outpath = this.dirPath + "/" + tmpFileName;
            if (AppUtils.fileExists(outpath)) {
                Log.d(TAG, "File : " + outpath + " exist, try another");
                continue;
            } else {
                confirm = true;
                break;
            }
        }

        if (confirm) {
            Log.v(this.TAG, "mDialogButtonCancel tmpFileName " + tmpFileName + ",fileSize " + this.fileSize);
            // Only the new name is passed on, not dirPath joined with it, together with the
            // unchanged fileSize.
            PcAcclActivity.startRecvFile(this.activity, tmpFileName, this.fileSize);
        }
    }
}
