/*
 * Holds the context, anchor view and popup window of a sort popup as public fields. The
 * constructor sets only the first two, so popupWindow stays null until a caller assigns it.
 */
package app.ui.listener;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class SortPopup {
    public Context context;
    public View anchorView;
    public PopupWindow popupWindow;

    public SortPopup(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
    }
}
