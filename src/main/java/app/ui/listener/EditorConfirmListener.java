/*
 * Handles the confirm button of the editor's existing-output dialog. It closes the dialog, shows
 * the transcoding text and sets taskState to 102. On Android 10 or lower, or when supportAndroidR
 * is false, it also deletes a leftover cache file for the output and then starts the transcode.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import common.util.AppUtils;
import app.dialogs.CustomDialog;
import app.util.FileUtils;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.EditorActivity;

import java.io.File;

public class EditorConfirmListener implements View.OnClickListener {
    private final String TAG = "EditorActivity";
    private final CustomDialog dialog;
    private final EditorActivity activity;

    public EditorConfirmListener(EditorActivity a, CustomDialog b) {
        this.activity = a;
        this.dialog = b;
    }

    @Override
    public void onClick(View view) {
        Log.v(this.TAG, "mDialogButtonConfirm onClick");
        this.dialog.dismiss();
        this.activity.transcodingText.setText(R.string.transcode_activity_transcoding_text);
        this.activity.taskState = 102;

        // On newer Android with supportAndroidR set, only the text and the state change here: no
        // cache is deleted and no transcode starts.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !this.activity.supportAndroidR) {
            //Try to delete cache if exist
            String filePath = this.activity.outfilePath;
            File storageDir = Environment.getExternalStorageDirectory();
            // The cache file is <base name of outfilePath>.cache under cn.calvitec/cutcache in
            // external storage.
            File appDir = new File(storageDir, "cn.calvitec/cutcache");
            String cacheName = FileUtils.getBaseName(filePath);
            cacheName =  AppUtils.concat(cacheName, ".cache");
            String cachePath=appDir.getPath()+"/"+cacheName;
            if(cachePath!=null) {
                FileUtils.deleteFile(cachePath);
            }
            // The cache is deleted before this call, so the new run does not start with the old
            // cache file present.
            this.activity.startTranscode();
        }

      }
}
