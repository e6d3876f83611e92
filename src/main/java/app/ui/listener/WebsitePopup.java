/*
 * Holds the context, anchor view and window of a website popup, and opens a fixed web address from
 * it.
 */
package app.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import common.util.AppUtils;

public class WebsitePopup {
    public Context context;
    public View anchorView;
    public PopupWindow popupWindow;
    private Handler handler = new Handler();
    private List<View> itemsView = new ArrayList<>();

    public WebsitePopup(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
    }

    /**
     * Builds a VIEW intent with AppUtils.createIntent, sets the parsed address as its data and
     * starts it from the popup's context, so whatever app handles web links opens the page.
     */
    public static void openWebsite(WebsitePopup popup) {
        Intent intent = AppUtils.createIntent("android.intent.action.VIEW");
        popup.context.startActivity(intent.setData(Uri.parse("http://www.calvitec.cn")));
    }
}
