package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.CoverActivity;

public class CoverSize1080Listener implements View.OnClickListener {
    public final CoverActivity activity;
    public final PopupWindow window;

    public CoverSize1080Listener(CoverActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        // Fixes the output size at 1080 and clears enabled first. The auto choice sets enabled and
        // the source's size.
        activity.enabled = false;
        CoverActivity.updateOutVideoSize(activity, 1080);
        activity.confirmOverwrite();
    }
}
