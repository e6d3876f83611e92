/*
 * Holds the state of a per-item popup: the context, the anchor view, the popup window, and the
 * item's name, position and start and end values. SegmentMergeClickListener reads its popup,
 * context, name and position.
 */
package app.ui.listener;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class ItemPopupHolder {
    public Context context;
    public View anchorView;
    public PopupWindow popupWindow;
    public String name;
    public int position;
    public int startValue;
    public int endValue;

    public ItemPopupHolder(Context context, View anchorView, String name, int position, int startValue, int endValue) {
        this.context = context;
        this.anchorView = anchorView;
        this.name = name;
        this.position = position;
        this.startValue = startValue;
        this.endValue = endValue;
    }
}
