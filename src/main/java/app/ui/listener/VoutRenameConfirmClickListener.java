/*
 * Confirms a rename from the rename dialog over ManageVoutActivity. It takes the trimmed name from
 * the text field, keeps the current file's extension, and builds the target path in the output
 * folder that matches holder.mode. An empty or already taken name only raises a toast near the top
 * and leaves the dialog open. A valid name renames the file, rescans both paths, closes the dialog
 * and reloads the thumbnails.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

import app.dialogs.RenameDialog;
import app.util.FileUtils;

import java.io.File;

public class VoutRenameConfirmClickListener implements View.OnClickListener {
    private final EditText input;
    private final RenameDialog dialog;
    private final MediaInfoPopup holder;

    public VoutRenameConfirmClickListener(MediaInfoPopup h, EditText e, RenameDialog d) {
        holder = h;
        input = e;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Log.v("VoutPopWindow", "mDialogButtonConfirm onClick");
        String format = FileUtils.getExtension(holder.filePath);
        // Trimming makes a name made only of spaces count as empty.
        String name = input.getText().toString().trim();
        if (name == null || name.length() == 0) {
            // File name is null or empty, show alert.
            Toast t = Toast.makeText(holder.context, R.string.rename_no_file_name_toast_text,
                    Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP, 0, 100);
            t.show();
        } else {
            // Check file whether exist.
            File rootFile = Build.VERSION.SDK_INT > 29 && ((ManageVoutActivity) holder.context).supportAndroidR
                    ? holder.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) : Environment.getExternalStorageDirectory();
            File vOutFileDirectory;
            // Modes 1 to 6 each map to their own folder; any other mode falls back to
            // cn.calvitec/vout/.
            if (1 == holder.mode) {
                vOutFileDirectory = new File(rootFile, "cn.calvitec/recv/");
            } else if (2 == holder.mode) {
                vOutFileDirectory = new File(rootFile, "cn.calvitec/rotatevout/");
            } else if (3 == holder.mode) {
                vOutFileDirectory = new File(rootFile, "cn.calvitec/cutout/");
            } else if (4 == holder.mode) {
                vOutFileDirectory = new File(rootFile, "cn.calvitec/cropvout/");
            } else if (5 == holder.mode) {
                vOutFileDirectory = new File(rootFile, "cn.calvitec/gifout/");
            } else if (6 == holder.mode) {
                vOutFileDirectory = new File(rootFile, "cn.calvitec/covervout/");
            } else {
                vOutFileDirectory = new File(rootFile, "cn.calvitec/vout/");
            }
            // For example, name "trip" with original "a.mp4" and mode 3 gives
            // ".../cn.calvitec/cutout/trip.mp4".
            String newFilePath = vOutFileDirectory.getAbsolutePath() + "/" + name + "." + format;
            // The target folder comes from the mode, not from the folder of holder.filePath, so
            // both this check and the rename use that mode folder.
            if (FileUtils.exists(newFilePath)) {
                // File has contain same name, can't rename.
                Toast t = Toast.makeText(holder.context, R.string.rename_file_name_exist_toast_text,
                        Toast.LENGTH_SHORT);
                t.setGravity(Gravity.TOP, 0, 100);
                t.show();
            } else {
                FileUtils.rename(holder.filePath, newFilePath);
                FileUtils.scanFile(holder.context, holder.filePath);
                FileUtils.scanFile(holder.context, newFilePath);
                // The dialog is dismissed only here, so it stays open after either toast above and
                // the name can be edited again.
                dialog.dismiss();
                ((ManageVoutActivity) holder.context).new ThumbnailLoadTask().execute();
            }
        }
    }

}
