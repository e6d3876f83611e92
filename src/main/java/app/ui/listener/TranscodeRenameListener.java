/*
 * Handles the rename button of TranscodeActivity's existing-output dialog. It tries outputName(1)
 * to outputName(99), each with appendExtension applied, and takes the first path that does not
 * exist as outputPath. That path is shown in outfilePathEditText without the external storage
 * root. With a free path it resets the progress text and bar and sets transcodeState to 101. It
 * then starts a test run or a full transcode, chosen by testTranscode.
 */
package app.ui.listener;

import android.os.Environment;
import android.util.Log;
import android.view.View;

import common.util.AppUtils;
import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.TranscodeActivity;

public class TranscodeRenameListener implements View.OnClickListener {
    private final String TAG = "TranscodeActivity";
    private final CustomDialog dialog;
    private final TranscodeActivity activity;

    public TranscodeRenameListener(TranscodeActivity a, CustomDialog b) {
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
        // Example: with out(1) and out(2) taken, outputPath becomes appendExtension("out(3)"). If
        // all 99 candidates are taken, outputPath keeps its earlier value.
        for (int i = 1; i < max; i++) {
            fileName = activity.outputName + "(" + i + ")";
            String fileType= activity.fileType;
            String outpath = activity.appendExtension(fileName);
            if (AppUtils.fileExists(outpath)) {
                Log.d(TAG, "File : " + outpath + " exist, try another");
                continue;
            }
            else
            {
                this.activity.outputPath = outpath;
                String root = Environment.getExternalStorageDirectory().toString();
                // Only the external storage root is stripped. A path outside it is shown
                // unchanged.
                String showPath=this.activity.outputPath.replace(root,"");
                this.activity.outfilePathEditText.setText(showPath);
                confirm = true;
                break;
            }
        }

        if(confirm) {
            this.activity.transcodingTextView.setText(R.string.transcode_activity_transcoding_text);
            this.activity.transcodeState = 101;
            this.activity.progressTextView.setText("0%");
            // Progress is reset to zero before the run starts, so the new run does not begin with
            // the previous run's percentage.
            this.activity.progressView.setProgress(0);
            // The test run is picked again when the dialog was opened by the test button.
            if(this.activity.testTranscode) {
                TranscodeActivity.startTestTranscode(this.activity, this.activity.inputPath, this.activity.outputPath);
            }
            else
            {
                TranscodeActivity.startTranscode(this.activity, this.activity.inputPath, this.activity.outputPath);
            }
        }

    }
}
