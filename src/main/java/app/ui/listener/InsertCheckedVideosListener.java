/*
 * Confirm handler for a dialog in ManageAoutActivity. It walks activity.fileItems and, for each
 * non-null map whose "gridview_checkbox" entry is true, passes that map's "gridview_file_url"
 * string to insertIntoMediaStore.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.ManageAoutActivity;

import java.io.IOException;
import java.util.Map;

public class InsertCheckedVideosListener implements View.OnClickListener {
    public final ManageAoutActivity activity;
    public final CustomDialog dialog;

    public InsertCheckedVideosListener(ManageAoutActivity manageAoutActivity, CustomDialog customDialog) {
        activity = manageAoutActivity;
        dialog = customDialog;
    }

    public void onClick(View view) {
        Log.v("ManageAoutActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        for (Map<String, Object> itemMap : activity.fileItems) {
            if (itemMap == null) {
                continue;
            }
            // Each non-null map needs a Boolean under "gridview_checkbox"; a missing key unboxes
            // null and throws here, outside the try block.
            if ((Boolean) itemMap.get("gridview_checkbox") == true) {
                // Failures are caught per item and logged, so one failed insert does not stop the
                // remaining checked items from being inserted.
                try {
                    ManageAoutActivity.insertIntoMediaStore(activity, (String) itemMap.get("gridview_file_url"));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.v("ManageAoutActivity", "insertVideoIntoMediaStore : IOException");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("ManageAoutActivity", "insertVideoIntoMediaStore : Exception");
                }
            }
        }
    }
}
