/*
 * Handles the start choice of a crop-activity popup: it closes the popup and sets keepOriginalSize
 * to true before calling CropActivity.confirmOverwrite, so the flag is already set when that step
 * runs.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.CropActivity;

/**
 * CropActivity
 */
public class CropStartClickListener implements View.OnClickListener {
    public final CropActivity activity;
    public final PopupWindow window;

    public CropStartClickListener(CropActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        activity.keepOriginalSize = true;
        CropActivity.confirmOverwrite(activity);
    }
}
