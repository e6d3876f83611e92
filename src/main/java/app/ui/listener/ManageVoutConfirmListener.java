/*
 * Handles the confirm button of ManageVoutActivity's dialog. It closes the dialog and then walks
 * gridItems, passing the file path of each checked item to saveToMediaStore.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

import java.io.IOException;
import java.util.Map;

public class ManageVoutConfirmListener implements View.OnClickListener {
    private final String TAG = "ManageVoutActivity";
    private final CustomDialog dialog;
    private final ManageVoutActivity activity;

    public ManageVoutConfirmListener(ManageVoutActivity a, CustomDialog b) {
        this.activity = a;
        this.dialog = b;
    }

    @Override
    public void onClick(View view) {
        Log.v(this.TAG, "mDialogButtonConfirm onClick");
        this.dialog.dismiss();

        for (Map<String, Object> item : this.activity.gridItems) {
            // An item is handled only when it is non-null and its "gridview_checkbox" entry is
            // true. The entry is unboxed, so it must hold a Boolean.
            if (item != null && (Boolean) item.get("gridview_checkbox")) {
                // Errors are caught per item, so a file that cannot be saved is logged and the
                // loop goes on with the remaining items.
                try
                {
                    String filePath=(String) item.get("gridview_file_url");
                    ManageVoutActivity.saveToMediaStore(this.activity,filePath);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.v(TAG, "insertVideoIntoMediaStore : IOException");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.v(TAG, "insertVideoIntoMediaStore : Exception");
                }
            }
        }
    }
}
