/*
 * Renames the owner's file to the name typed in the rename dialog, keeping the old extension. An
 * empty name, or a target that already exists, shows a toast near the top and leaves the dialog
 * open. Otherwise it picks a base directory from the SDK level and a stored preference, renames
 * the file into that directory's "cn.calvitec/aout/" folder and passes both paths to the media
 * scanner. It then closes the dialog and starts a file list reload on the owning
 * ManageAoutActivity.
 */
package app.ui.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.ManageAoutActivity;

import app.dialogs.RenameDialog;

import app.util.FileUtils;

import java.io.File;

public class RenameDialogConfirmClickListener implements View.OnClickListener {

    // field
    public final VideoInfoPopup owner;
    public final EditText editText;
    public final RenameDialog dialog;

    // construct method
    public RenameDialogConfirmClickListener (VideoInfoPopup owner, EditText editText, RenameDialog dialog) {
        this.owner = owner;
        this.editText = editText;
        this.dialog = dialog;
    }

    // override method
    @Override
    public void onClick (View v) {
        Log.v("AoutPopWindow", "mDialogButtonConfirm onClick");

        // The extension comes from the old path, so the renamed file keeps it; the edit field
        // holds only the base name.
        String extName  = FileUtils.getExtension(owner.filePath);
        String newFileName = editText.getText().toString().trim();
        // The text is trimmed first, so a name made only of spaces counts as empty.
        if (newFileName == null || newFileName.length() == 0) {
            Toast toast = Toast.makeText(owner.mContext, R.string.rename_no_file_name_toast_text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();

        } else {
            SharedPreferences sharedPreferences = owner.mContext.getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE);
            // owner.metadataLoaded is overwritten with the stored isSupportAndroidR flag, which is
            // false when it was never saved.
            owner.metadataLoaded = sharedPreferences.getBoolean("isSupportAndroidR", false);

            File baseDir;
            // For example, on SDK 30 with the flag set, the app's own Movies directory is the
            // base; on SDK 29, or with the flag unset, the external storage root is used.
            if ((Build.VERSION.SDK_INT > 29) && (owner.metadataLoaded)) {
                baseDir = owner.mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            } else {
                baseDir = Environment.getExternalStorageDirectory();
            }

            // For example, root "/sdcard", name "clip" and extension "mp3" give
            // "/sdcard/cn.calvitec/aout/clip.mp3".
            String newFile = new File(baseDir, "cn.calvitec/aout/").getAbsolutePath() + "/" + newFileName + "." + extName;
            // An existing target stops the rename with a toast, so no existing file at that path
            // is renamed over.
            if (FileUtils.exists(newFile)) {
                Toast toast = Toast.makeText(owner.mContext, R.string.rename_file_name_exist_toast_text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
            } else {
                // scanMediaFile is called for the old path as well as the new one, both after the
                // rename.
                FileUtils.rename(owner.filePath, newFile);
                FileUtils.scanMediaFile(owner.mContext, owner.filePath);
                FileUtils.scanMediaFile(owner.mContext, newFile);
                // After closing, the list reloads, so owner.mContext must be a ManageAoutActivity.
                dialog.dismiss();
                ((ManageAoutActivity) owner.mContext).new LoadFilesTask().execute(new Void[0]);
            }
        }
    }
}
