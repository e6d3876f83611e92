package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.CoverActivity;

public class CoverAutoListener implements View.OnClickListener {
    public final CoverActivity activity;
    public final PopupWindow window;

    public CoverAutoListener(CoverActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        // Automatic choice: sets enabled and the source's size as the output size, then goes to
        // the overwrite check.
        activity.enabled = true;
        CoverActivity.updateOutVideoSize(activity, Math.min(CalviTec.width, CalviTec.height));
        activity.confirmOverwrite();
    }
}
