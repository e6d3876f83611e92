/*
 * Holds a context, an anchor view and a popup window for popup click handlers; popup starts null
 * and is assigned after construction.
 */
package app.ui.listener;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class PopupHolder {
    public PopupWindow popup;
    public Context context;
    public View anchor;

    public PopupHolder(Context context1, View view) {
        context = context1;
        anchor = view;
    }

}
