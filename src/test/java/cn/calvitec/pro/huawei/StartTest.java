/*
 * Checks the app's start-up through Host.start. The default run asserts the unpaid state left
 * after start-up, or, when a video system property is given, opens that file and prints the screen
 * instead. Two more tests answer the first-run guide dialog both ways. Host.splash and CalviTec's
 * static fields are read only after the start returns.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.MainActivity;

/** The start: splash, then the main screen one second later, unpaid. README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.start();
        System.out.println("== main screen ==\n" + Host.describe(main));
        // With the video property set, the run picks that file, waits until the note text leaves
        // its parsing message, prints the screen and returns before any assertion.
        String video = System.getProperty("video");
        if (video != null) {
            // the user chooses a video: the system's picker answers with the file
            main.findViewById(R.id.main_activity_choose_vid_btn_id).performClick();
            Host.pick(main, new File(video));
            String reading = main.getString(R.string.main_activity_parsing_video_text);
            Host.idleUntil(() -> !reading.contentEquals(main.noteTextView.getText()));
            System.out.println("== main screen, " + video + " chosen ==\n" + Host.describe(main));
            return;
        }

        assertTrue(Host.splash.isFinishing());
        assertTrue(CalviTec.instance != null);
        // the splash's checks and the main screen's subscription check answer unpaid
        assertEquals(500, CalviTec.limitSizeState);
        // None of the three static fields may be left at 100 after the start.
        assertTrue(CalviTec.sortOrder != 100 && CalviTec.pageIndex != 100 && CalviTec.selectedCount != 100);
        assertEquals(main.getString(R.string.main_activity_buy_btn_text), main.buyRenewButton.getText().toString());
        // Read with default true, so only a stored false passes.
        assertFalse(main.getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE).getBoolean("isSupportAndroidR", true));
    }

    @Test
    public void firstRunGuideAcceptStoresAndAsksPermissions() {
        MainActivity main = Host.start();
        Dialog guide = ShadowDialog.getLatestDialog();
        // The first-run guide is the latest dialog right after the start.
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.custom_dialog_confirm_button_id).performClick();

        assertFalse(guide.isShowing());
        assertFalse(main.getSharedPreferences("CalviTecPreference", Context.MODE_PRIVATE).getBoolean("isAppFirstGuide", true));
        // Accepting requests a permission and keeps the main screen open; denying finishes it
        // instead, as the next test checks.
        assertTrue(shadowOf(main).getLastRequestedPermission() != null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void firstRunGuideDenyFinishes() {
        MainActivity main = Host.start();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_cancel_button_id).performClick();
        assertTrue(main.isFinishing());
    }
}
