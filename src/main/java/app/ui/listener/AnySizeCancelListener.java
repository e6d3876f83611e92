/*
 * Click handler for a dialog on the any-size screen. It closes the dialog and looks for an output
 * path that does not exist yet by adding "(1)" to "(99)" to the activity's outFileName. It stores
 * the first free path in the activity's outFilePath and shows it, shortened, in outFilePathEdit.
 * It then resets the progress UI and starts a timed transcode to that path. The activity and the
 * dialog are passed in by whoever builds the dialog, and this class reads and writes the
 * activity's public fields directly.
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

public class AnySizeCancelListener implements View.OnClickListener {

    public final AnySizeRateActivity activity;
    public final CustomDialog dialog;

    public AnySizeCancelListener(AnySizeRateActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Log.v("AnySizeRateActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();


        // hasExist reflects the last candidate checked. Only a free candidate clears it, and only
        // then does the transcode below start.
        boolean hasExist = false;
        // For example, with outFileName "clip" and "clip(1)" already on disk, the second pass
        // tries "clip(2)". If all 99 candidates exist, the loop ends with hasExist true and
        // nothing is started.
        for (int i = 1; i < 100; i++) {
            String tmp = activity.outFileName + "(" + i + ")";
            String outFormatName = activity.outFormatName;
            // The result of withFormatExtension is the exact path tested by fileExists and, when
            // free, kept as the output path.
            String outPath2 = activity.withFormatExtension(tmp);
            if (AppUtils.fileExists(outPath2)) {
                hasExist = true;
                Log.d("AnySizeRateActivity", "File : " + outPath2 + " exist, try another");
                continue;
            } else {
                // The path is stored before the branch below so that the start calls read the
                // chosen name.
                activity.outFilePath = outPath2;
                hasExist = false;
                String root = Environment.getExternalStorageDirectory().toString();
                String videoExternalPath = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                String showPath = activity.outFilePath;
                // The prefix is stripped only for display. With root "/storage/emulated/0" and
                // output "/storage/emulated/0/Movies/clip(2).mp4", the field shows
                // "/Movies/clip(2).mp4".
                if (activity.outFilePath.contains(videoExternalPath)) {
                    showPath = activity.outFilePath.replace(videoExternalPath, "");
                } else if (activity.outFilePath.contains(root)) {
                    showPath = activity.outFilePath.replace(root, "");
                }
                activity.outFilePathEdit.setText(showPath);
                break;
            }
        }

        // The status text and progress are reset before the transcode is launched, so the display
        // starts at "0%".
        if (!hasExist) {
            activity.transcodingStatusView.setText(R.string.transcode_activity_transcoding_text);
            activity.transcodeState = 101;
            activity.progressText.setText("0%");
            // Above Android 10 with androidRSupported set, the input is read through
            // CalviTec.shareUri; otherwise it is read from inFilePath.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && activity.androidRSupported) {
                AnySizeRateActivity.startTimedTranscodeFromUri(activity,CalviTec.shareUri, activity.outFilePath);
            } else {
                AnySizeRateActivity.startTimedTranscodeFromPath(activity,activity.inFilePath, activity.outFilePath);
            }
        }
    }
}
