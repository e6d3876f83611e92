package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import cn.calvitec.pro.huawei.activity.GifActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

/**
 * The size popup's "Original" row closes the popup, sets the GIF's size (CalviTec.timeoutSeconds by
 * CalviTec.retryLimit, which the scale filter reads) to the source's, then starts the GIF transcode.
 */
public class GifRetryClickListener implements View.OnClickListener {
    private final GifActivity activity;
    private final PopupWindow window;

    public GifRetryClickListener(GifActivity act, PopupWindow w) {
        activity = act;
        window = w;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
        CalviTec.timeoutSeconds = CalviTec.width;
        CalviTec.retryLimit = CalviTec.height;
        GifActivity.startTranscode(activity);
    }

}
