/*
 * Handles a tap on the 960 entry of a resolution popup: it dismisses the popup, passes 960 to the
 * activity's updateOutputSize, then calls checkOutputExists on the same activity.
 */
package editor.video.cut.core.ui;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.EditorActivity;

public class SetResolution960Listener implements View.OnClickListener {
    public final EditorActivity activity;
    public final PopupWindow popup;

    public SetResolution960Listener(EditorActivity editorActivity, PopupWindow popupWindow) {
        activity = editorActivity;
        popup = popupWindow;
    }

    @Override
    public void onClick(View view) {
        popup.dismiss();
        EditorActivity.updateOutputSize(activity, 960);
        EditorActivity.checkOutputExists(activity);
    }
}
