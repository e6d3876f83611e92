package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.EditorActivity;

/**
 * Closing switches the editor to slow cut mode before the existing-output check runs.
 */
public class EditorCloseListener implements View.OnClickListener {
    private final EditorActivity activity;
    private final PopupWindow popupWindow;
    public EditorCloseListener(EditorActivity a, PopupWindow b)
    {
        this.activity=a;
        this.popupWindow=b;
    }
    @Override
    public void onClick(View view) {
        this.popupWindow.dismiss();
        this.activity.fastCopyMode=true;
        EditorActivity.checkOutputExists(this.activity);
    }
}
