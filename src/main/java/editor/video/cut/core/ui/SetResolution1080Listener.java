/*
 * Handles a tap on the 1080 entry of a resolution popup: it dismisses the popup, passes 1080 to
 * the activity's updateOutputSize, then calls checkOutputExists on the same activity.
 */
package editor.video.cut.core.ui;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.EditorActivity;

public class SetResolution1080Listener implements View.OnClickListener {
    public final EditorActivity activity;
    public final PopupWindow popup;

    public SetResolution1080Listener(EditorActivity editorActivity, PopupWindow popupWindow) {
        activity = editorActivity;
        popup = popupWindow;
    }

    @Override
    public void onClick(View view) {
        popup.dismiss();
        EditorActivity.updateOutputSize(activity, 1080);
        EditorActivity.checkOutputExists(activity);
    }
}
