package app.ui.listener;

import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.ManageAoutActivity;
import app.util.FileUtils;

import java.util.Iterator;
import java.util.Map;

public class DeleteSelectedConfirmListener implements View.OnClickListener {
    public final ManageAoutActivity activity;
    public final CustomDialog dialog;

    public DeleteSelectedConfirmListener(ManageAoutActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Deletes each checked item's file and drops the item; iterator removal lets the list shrink
     * mid-loop, and the adapter refreshes once afterwards.
     */
    @Override
    public void onClick(View view) {
        Log.v("ManageAoutActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();

        Iterator<Map<String,Object>> iterator = activity.fileItems.iterator();
        while (iterator.hasNext()){
            Map<String,Object> map = iterator.next();
            // Null entries are skipped; a non-null map needs a non-null Boolean here or unboxing
            // throws.
            if (map != null && (Boolean) map.get("gridview_checkbox")){
                FileUtils.deleteFile((String) map.get("gridview_file_url"));
                FileUtils.removeFromMediaStore(activity, (String) map.get("gridview_file_url"));
                iterator.remove();
            }
        }
        activity.adapter.notifyDataSetChanged();
    }

}
