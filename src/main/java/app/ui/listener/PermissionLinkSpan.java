/*
 * Clickable text span that opens the bundled permission page from the app assets through
 * MainActivity.openHelpPage, using the permission title string as the page title.
 */
package app.ui.listener;

import android.text.style.ClickableSpan;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.MainActivity;

public class PermissionLinkSpan extends ClickableSpan {
    public final MainActivity activity;

    public PermissionLinkSpan(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        MainActivity.openHelpPage(activity, "file:///android_asset/permission_cn.html", (String) activity.getText(R.string.about_activity_permission_title));
    }
}
