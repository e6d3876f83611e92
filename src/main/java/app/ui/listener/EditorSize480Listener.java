/*
 * Size choice in the editor's output-size popup: it closes the popup, stores 480 through
 * EditorActivity.updateOutputSize, then runs EditorActivity.checkOutputExists.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.EditorActivity;

public class EditorSize480Listener implements View.OnClickListener {
    public final EditorActivity activity;
    public final PopupWindow window;

    public EditorSize480Listener(EditorActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        // The size is stored before the check, so the check runs with 480 already set.
        EditorActivity.updateOutputSize(activity, 480);
        EditorActivity.checkOutputExists(activity);
    }
}
