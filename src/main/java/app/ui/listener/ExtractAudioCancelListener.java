/*
 * Click handler for a dialog on the audio extraction screen. It closes the dialog and tries "(1)"
 * to "(99)" after mOutfileName until appendFormatExtension yields a path that does not exist. It
 * keeps that path in mOutFilePath and shows it without the movies-directory or storage-root
 * prefix. It then resets status, progress text and progress bar before starting extraction. All
 * state lives in public fields of the passed ExtractAudioActivity.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.ExtractAudioActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

import app.dialogs.CustomDialog;
import common.util.AppUtils;

public class ExtractAudioCancelListener implements View.OnClickListener {

    public final ExtractAudioActivity activity;
    public final CustomDialog dialog;

    public ExtractAudioCancelListener(ExtractAudioActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Log.v("ExtractAudioActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();
        // This flag stays true only when the last tried name was taken. A free name sets it false
        // and allows extraction to start.
        boolean hasExist = false;
        // At most 99 names are tried. For example, if "track(1)" and "track(2)" exist, "track(3)"
        // is used. If all exist, no extraction starts.
        for (int i = 1; i < 100; i++) {
            String tmp = activity.mOutfileName + "(" + i + ")";
            String outFormatName = activity.mFileType;
            String outPath2 = activity.appendFormatExtension(tmp);
            if (AppUtils.fileExists(outPath2)) {
                hasExist = true;
                Log.d("ExtractAudioActivity", "File : " + outPath2 + " exist, try another");
                continue;
            } else {
                // The chosen path must be in mOutFilePath before the start calls below, which pass
                // it as the target.
                activity.mOutFilePath = outPath2;
                hasExist = false;
                String root = Environment.getExternalStorageDirectory().toString();
                String videoExternalPath = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                String showPath = activity.mOutFilePath;
                // The movies directory is matched before the storage root. A path under it loses
                // that whole prefix, and other paths under the root lose just the root part.
                if (activity.mOutFilePath.contains(videoExternalPath)) {
                    showPath = activity.mOutFilePath.replace(videoExternalPath, "");
                } else if (activity.mOutFilePath.contains(root)) {
                    showPath = activity.mOutFilePath.replace(root, "");
                }
                activity.mFilePathEdit.setText(showPath);
                break;
            }
        }

        // Both the text and the bar are zeroed here, so a previous run's progress is not shown.
        if (!hasExist) {
            activity.mStatusTextView.setText(R.string.transcode_activity_extracting_text);
            activity.mStatus = 101;
            activity.mProgressTextView.setText("0%");
            activity.mProgressView.setProgress(0);

            // Above Android 10 with supportsAndroidR set, the source is CalviTec.shareUri;
            // otherwise it is videoPath.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && activity.supportsAndroidR) {
                activity.transcodeFromDescriptor(CalviTec.shareUri, activity.mOutFilePath);
            } else {
                activity.transcodeAudioFile(activity.videoPath, activity.mOutFilePath);
            }
        }
    }
}
