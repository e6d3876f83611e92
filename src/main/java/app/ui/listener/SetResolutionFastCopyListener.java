package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.EditorActivity;

/**
 * The "Original, fast copy" row: chooses cutting by stream copy, then runs the existing-output
 * check.
 */
public class SetResolutionFastCopyListener implements View.OnClickListener {
    private final EditorActivity activity;
    private final PopupWindow popupWindow;
    public SetResolutionFastCopyListener(EditorActivity a, PopupWindow b)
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
