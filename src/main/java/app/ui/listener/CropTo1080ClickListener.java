/*
 * Applies the 1080 size choice from a CropActivity popup menu. It dismisses the popup, clears
 * keepOriginalSize, passes 1080 to updateOutputSize and then calls confirmOverwrite.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.CropActivity;

public class CropTo1080ClickListener implements View.OnClickListener {

    // field
    public final PopupWindow popupWindow;
    public final CropActivity activity;

    // construct method
    public CropTo1080ClickListener (CropActivity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    // override method
    @Override
    public void onClick (View v) {
        popupWindow.dismiss();
        activity.keepOriginalSize = false;
        CropActivity.updateOutputSize(activity, 1080);
        // confirmOverwrite runs last, so it sees both the cleared flag and the new size.
        CropActivity.confirmOverwrite(activity);
    }
}
