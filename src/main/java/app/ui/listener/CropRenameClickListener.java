/*
 * Handles the rename choice of the crop activity's dialog: instead of reusing a taken output name,
 * it finds the first free one and starts the crop transcode with it. Candidates are outFileName
 * with "(1)" to "(99)" appended and passed through appendExtension. The first path that does not
 * exist becomes outPath and is shown in the path field. If all 99 exist, result stays false and
 * nothing else happens.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.CropActivity;
import common.util.AppUtils;

public class CropRenameClickListener implements View.OnClickListener {
    public final CropActivity activity;
    public final CustomDialog dialog;

    public CropRenameClickListener(CropActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Log.v("CropActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();

        boolean result = false;
        for (int i = 1; i < 100; i++) {
            String fileName = activity.outFileName;
            fileName = fileName + "(" + i + ")";
            String outFormat = activity.outFormat;
            fileName = activity.appendExtension(fileName);
            if (!AppUtils.fileExists(fileName)) {
                result = true;
                activity.outPath = fileName;
                String outPathDisp;
                String mFilesDir;
                String mExternalDir;
                // The shown path drops the app's external Movies directory if it contains it,
                // otherwise the external storage root: with root "/sdcard",
                // "/sdcard/DCIM/a(1).mp4" shows as "/DCIM/a(1).mp4".
                mExternalDir = android.os.Environment.getExternalStorageDirectory().toString();
                mFilesDir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                outPathDisp = activity.outPath;
                if (outPathDisp.contains(mFilesDir)) {
                    outPathDisp = outPathDisp.replace(mFilesDir, "");
                } else if (outPathDisp.contains(mExternalDir)) {
                    outPathDisp = outPathDisp.replace(mExternalDir, "");
                }
                activity.outPathEdit.setText(outPathDisp);
                break;
            }
            Log.d("CropActivity", "File : " + fileName + " exist, try another");
        }
        if (result) {
            activity.transcodeStatusText.setText(R.string.crop_activity_transcoding_text);
            activity.transcodeState = 101;
            // On API 29 and below, or when useAppStorage is off, transcoding starts here;
            // otherwise only the status text and state 101 are set.
            if (Build.VERSION.SDK_INT <= 29 || !activity.useAppStorage) {
                activity.startTranscode(activity.inPath, activity.outPath);
            }
        }
    }
}
