/*
 * Handles the 240 entry of CoverActivity's resolution popup. It closes the popup, clears the
 * activity's enabled flag, and sets the output video size to 240. It calls confirmOverwrite last,
 * so that step runs after the new size is set.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.CoverActivity;

public class Resolution240ClickListener implements View.OnClickListener {
    private final CoverActivity activity;
    private final PopupWindow popupWindow;

    public Resolution240ClickListener(CoverActivity a, PopupWindow b) {
        this.activity = a;
        this.popupWindow = b;
    }

    @Override
    public void onClick(View view) {
        popupWindow.dismiss();
        this.activity.enabled = false;
        CoverActivity.updateOutVideoSize(this.activity, 240);
        this.activity.confirmOverwrite();
    }
}
