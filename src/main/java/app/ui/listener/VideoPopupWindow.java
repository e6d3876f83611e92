package app.ui.listener;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Holder for a batch row's popup (play, share, info, manage). The caller builds and assigns
 * mPopupWindow; videoPath is the row's output and may be null.
 */
public class VideoPopupWindow {
    public Context mContext;
    public View mAnchorView;
    public PopupWindow mPopupWindow;
    public String videoPath;
    public long srcSize;
    public String frameRate;

    public VideoPopupWindow(Context context, View anchorView, String videoPath, long srcSize, String frameRate) {
        this.mContext = context;
        this.mAnchorView = anchorView;
        this.videoPath = videoPath;
        this.srcSize = srcSize;
        this.frameRate = frameRate;
    }
}
