/*
 * Popup handler in EditorActivity for the 576 option: it dismisses the popup and runs
 * checkOutputExists only after updateOutputSize(activity, 576) has returned.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.EditorActivity;

public class SetResolution576Listener implements View.OnClickListener {
    public final EditorActivity activity;
    public final PopupWindow popup;

    public SetResolution576Listener(EditorActivity editorActivity, PopupWindow popupWindow) {
        activity = editorActivity;
        popup = popupWindow;
    }

    public void onClick(View view) {
        popup.dismiss();
        EditorActivity.updateOutputSize(activity, 576);
        EditorActivity.checkOutputExists(activity);
    }

}
