/*
 * Builds and shows a dropdown menu below an anchor view. It inflates a layout, wraps it in a
 * focusable PopupWindow that also closes on outside touch, and wires six text items to listener
 * objects. Each listener receives this menu, so they can reach popupWindow and context through it.
 */
package app.ui.listener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calvitec.pro.huawei.R;

import common.util.AppUtils;

public class RightPopupMenu {

    public Context context;
    public PopupWindow popupWindow;
    public View anchorView;

    public RightPopupMenu(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
    }

    /**
     * Each call creates a new PopupWindow and stores it in popupWindow. Listeners therefore see
     * the window from the latest call.
     */
    public void showPopup() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_window_layout_right, null);
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setContentView(popupView);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);

        // The first item is found through AppUtils.findPopupView with both the window and the
        // view. The other five use plain findViewById on the inflated view.
        TextView manageVouts = (TextView) AppUtils.findPopupView(popupWindow, popupView, R.id.popup_window_vout_text_view_id);
        TextView shareApp = (TextView) popupView.findViewById(R.id.popup_window_share_app_text_view_id);
        TextView contactWithQQ = (TextView) popupView.findViewById(R.id.popup_window_contact_qq_text_view_id);
        TextView help = (TextView) popupView.findViewById(R.id.popup_window_help_text_view_id);
        TextView settings = (TextView) popupView.findViewById(R.id.popup_window_settings_text_view_id);
        TextView about = (TextView) popupView.findViewById(R.id.popup_window_about_text_view_id);

        manageVouts.setOnClickListener(new OpenManageVoutListener(this));
        shareApp.setOnClickListener(new ShareAppListener(this));
        contactWithQQ.setOnClickListener(new ContactQqListener(this));
        help.setOnClickListener(new OpenHelpClickListener(this));
        settings.setOnClickListener(new OpenSettingsClickListener(this));
        about.setOnClickListener(new OpenAboutClickListener(this));

        // The offsets are in pixels. x 0 lines up with the anchor's left edge, and y 30 places the
        // menu 30 px below the anchor.
        popupWindow.showAsDropDown(anchorView, 0, 30);
    }
}
