/*
 * Size row of a SortPopup: it closes the popup and reports choice 1 to the OnSortSelectedListener
 * through onProgress.
 */
package app.ui.listener;

import android.view.View;

public class SizeSortClickListener implements View.OnClickListener {
    public final SortPopup popup;
    public final OnSortSelectedListener listener;

    public SizeSortClickListener(SortPopup popup, OnSortSelectedListener listener) {
        this.popup = popup;
        this.listener = listener;
    }

    // 1 sorts by size
    @Override
    public void onClick(View view) {
        // The popup is dismissed first, so it is closed before the listener runs.
        popup.popupWindow.dismiss();
        listener.onProgress(1);
    }
}
