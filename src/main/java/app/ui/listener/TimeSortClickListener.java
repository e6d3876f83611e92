/*
 * Time row of a SortPopup: it closes the popup and reports choice 0 to the OnSortSelectedListener
 * through onProgress.
 */
package app.ui.listener;

import android.view.View;

public class TimeSortClickListener implements View.OnClickListener {
    public final SortPopup popup;
    public final OnSortSelectedListener listener;

    public TimeSortClickListener(SortPopup popup, OnSortSelectedListener listener) {
        this.popup = popup;
        this.listener = listener;
    }

    // 0 sorts by time
    @Override
    public void onClick(View view) {
        // The popup is dismissed first, so it is closed before the listener runs.
        popup.popupWindow.dismiss();
        listener.onProgress(0);
    }
}
