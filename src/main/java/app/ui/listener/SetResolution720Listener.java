/*
 * Popup handler in EditorActivity for the 720 option: it dismisses the popup and runs
 * checkOutputExists only after updateOutputSize(activity, 720) has returned.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.EditorActivity;

public class SetResolution720Listener implements View.OnClickListener {
    public final EditorActivity activity;
    public final PopupWindow popup;

    public SetResolution720Listener(EditorActivity editorActivity, PopupWindow popupWindow) {
        activity = editorActivity;
        popup = popupWindow;
    }

    public void onClick(View view) {
        popup.dismiss();
        EditorActivity.updateOutputSize(activity, 720);
        EditorActivity.checkOutputExists(activity);
    }

}
