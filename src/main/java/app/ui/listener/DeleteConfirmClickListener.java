package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import app.util.FileUtils;
import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

import java.util.Iterator;
import java.util.Map;

/**
 * Confirm button of the delete dialog: deletes each checked grid item's file, media-scans its path
 * and drops it from the grid.
 */
public class DeleteConfirmClickListener implements View.OnClickListener {
    public final ManageVoutActivity activity;
    public final CustomDialog dialog;

    public DeleteConfirmClickListener(ManageVoutActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Log.v("ManageVoutActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();

        Iterator<Map<String, Object>> iterator = activity.gridItems.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = iterator.next();
            if (map != null && (Boolean) map.get("gridview_checkbox")) {
                FileUtils.deleteFile(activity, (String) map.get("gridview_file_url"));
                iterator.remove();
            }
        }
        activity.adapter.notifyDataSetChanged();
    }
}
