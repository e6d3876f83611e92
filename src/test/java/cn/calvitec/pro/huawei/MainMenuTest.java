package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.SubscribeActivity;

/** The main screen's menus and the screens reached only from them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void toolsMenuEntryOpensItsScreen() {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.main_popup_subscription_text_view_id).performClick();

        assertEquals(false, menu.isShowing());
        assertEquals(SubscribeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
