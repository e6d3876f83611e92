package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.CropActivity;

/**
 * Crop option that fixes the output size at 360.
 */
public class CropPreset360Listener implements View.OnClickListener {
    public final CropActivity activity;
    public final PopupWindow window;

    public CropPreset360Listener(CropActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
        activity.keepOriginalSize = false;
        CropActivity.updateOutputSize(activity, 360);
        CropActivity.confirmOverwrite(activity);
    }
}
