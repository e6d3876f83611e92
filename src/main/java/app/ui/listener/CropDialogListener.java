/*
 * Click handler for a crop popup option. It closes the window, clears the activity's
 * keepOriginalSize flag, calls CropActivity.updateOutputSize with 240, and then runs
 * CropActivity.confirmOverwrite.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.CropActivity;

public class CropDialogListener implements View.OnClickListener {

    public final CropActivity activity;
    public final PopupWindow window;

    public CropDialogListener(CropActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
        activity.keepOriginalSize = false;
        // The size is updated before confirmOverwrite runs, so that step sees the 240 setting.
        CropActivity.updateOutputSize(activity, 240);
        CropActivity.confirmOverwrite(activity);
    }
}
