package editor.video.cut.core.ui;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.EditorActivity;

/**
 * Original size: the source's short side as the target, so the output keeps the source size.
 */
public class SetResolutionOriginalListener implements View.OnClickListener {
    public final EditorActivity activity;
    public final PopupWindow popup;

    public SetResolutionOriginalListener(EditorActivity editorActivity, PopupWindow popupWindow) {
        activity = editorActivity;
        popup = popupWindow;
    }

    @Override
    public void onClick(View view) {
        popup.dismiss();
        EditorActivity.updateOutputSize(activity, Math.min(CalviTec.mVideoWidth, CalviTec.mVideoHeight));
        EditorActivity.checkOutputExists(activity);
    }
}
