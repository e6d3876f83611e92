/*
 * Checks the entries of the main screen's two popups, the one from the menu button and the one
 * from the more icon. Each test starts the main screen, clicks one of the two, and taps an entry
 * through Host.tapPopup. It then either inspects the next started intent or follows into the
 * opened screen with Host.follow. The settings tests also read the stored flags back from the
 * CalviTecPreference shared preferences.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.calvitec.pro.huawei.activity.AboutActivity;
import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.ManageVoutActivity;
import cn.calvitec.pro.huawei.activity.SettingsActivity;
import cn.calvitec.pro.huawei.activity.SubscribeActivity;
import cn.calvitec.pro.huawei.activity.WebViewActivity;

/** The main screen's menus and the screens reached only from them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Only the started intent is checked; the subscription screen itself is never built, so its
     * own start-up does not run here.
     */
    @Test
    public void toolsMenuEntryOpensItsScreen() {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        Host.tapPopup(R.id.main_popup_subscription_text_view_id);

        assertEquals(SubscribeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutRowOpensItsPageInWebView() throws Exception {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_more_image_view).performClick();
        Host.tapPopup(R.id.popup_window_about_text_view_id);
        AboutActivity about = Host.follow(main);
        ListView rows = about.findViewById(R.id.aboutList);
        // Row 4 of the about list is the privacy row; clicking it starts the web page screen,
        // which is then followed.
        rows.performItemClick(null, 4, 4);
        WebViewActivity page = Host.follow(about);

        WebView web = page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/privacy_cn.html", shadowOf(web).getLastLoadedUrl());
        // Host.describe lists views as "TextView: text" lines, so the first line with that prefix
        // removed is the page's title.
        assertEquals(main.getString(R.string.about_activity_privacy_title), Host.describe(page).split("\n")[0].replace("TextView: ", ""));
    }

    @Test
    public void settingsToggleIsStored() throws Exception {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_more_image_view).performClick();
        Host.tapPopup(R.id.popup_window_settings_text_view_id);
        SettingsActivity settings = Host.follow(main);
        assertTrue(Host.describe(settings).startsWith("TextView: Settings\n"));
        ListView rows = settings.findViewById(R.id.settingsList);
        rows.performItemClick(null, 0, 0);

        // Each read uses the opposite default, so a missing key fails just as a wrong value would.
        // The first click stores false and the second stores true.
        assertFalse(main.getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE).getBoolean("isVibrator", true));
        rows.performItemClick(null, 0, 0);
        assertTrue(main.getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE).getBoolean("isVibrator", false));
    }

    @Test
    public void settingsHideTheVideosIconAndTheProItem() throws Exception {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_vout_image_view).performClick();
        // The icon still opens the output manager before the settings change, so the later GONE
        // comes from rows 3 and 4.
        assertEquals(ManageVoutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.main_activity_more_image_view).performClick();
        Host.tapPopup(R.id.popup_window_settings_text_view_id);
        ListView rows = ((SettingsActivity) Host.follow(main)).findViewById(R.id.settingsList);
        rows.performItemClick(null, 3, 3);
        rows.performItemClick(null, 4, 4);
        // back on the main screen
        new Instrumentation().callActivityOnResume(main);

        // The main screen shows the change only after the resume above. The pro entry is checked
        // in the popup that the menu button then opens.
        assertEquals(View.GONE, main.findViewById(R.id.main_activity_vout_image_view).getVisibility());
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, menu.findViewById(R.id.main_popup_pro_text_view_id).getVisibility());
    }

    @Test
    public void shareTheAppSendsItsText() {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_more_image_view).performClick();
        Host.tapPopup(R.id.popup_window_share_app_text_view_id);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started intent is a chooser whose EXTRA_INTENT carries the send intent with the
        // share text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Try this video tool: http"));
    }
}
