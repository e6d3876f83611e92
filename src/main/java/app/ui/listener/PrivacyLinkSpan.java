/*
 * Clickable text span that opens the bundled privacy page from the app assets through
 * MainActivity.openHelpPage, using the privacy title string as the page title.
 */
package app.ui.listener;

import android.text.style.ClickableSpan;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.MainActivity;

public class PrivacyLinkSpan extends ClickableSpan {
    public final MainActivity activity;

    public PrivacyLinkSpan(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        MainActivity.openHelpPage(activity, "file:///android_asset/privacy_cn.html", (String) activity.getText(R.string.about_activity_privacy_title));
    }
}
