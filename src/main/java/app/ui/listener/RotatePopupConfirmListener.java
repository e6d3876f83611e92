/*
 * Popup handler in RotateActivity: it dismisses the popup, sets scaleEnabled to true and only then
 * calls the static startTranscode, so that call runs with scaling already enabled.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.RotateActivity;

public class RotatePopupConfirmListener implements View.OnClickListener {
    public final RotateActivity activity;
    public final PopupWindow popup;

    public RotatePopupConfirmListener(RotateActivity rotateActivity, PopupWindow popupWindow) {
        activity = rotateActivity;
        popup = popupWindow;
    }

    public void onClick(View view) {
        popup.dismiss();
        activity.scaleEnabled = true;
        RotateActivity.startTranscode(activity);
    }

}
