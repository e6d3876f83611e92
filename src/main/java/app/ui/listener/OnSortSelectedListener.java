/*
 * Callback interface that hands an implementer a single int, named which, through onProgress.
 */
package app.ui.listener;

public interface OnSortSelectedListener {
    void onProgress(int  which);
}
