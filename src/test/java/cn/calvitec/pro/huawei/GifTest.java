/*
 * Robolectric tests of the GIF screen. open runs before each test: it starts the app, opens the
 * GIF tool from the main menu, makes a 1 s 640x480 video at 5 fps without sound in the cache dir,
 * picks it and waits for CalviTec.height to reach 480. make280 taps export and the first entry of
 * the size popup. The tests wait for transcodeState 100 and check the output's path and size, then
 * the rename and overwrite choices that a repeated export brings up.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.GifActivity;
import cn.calvitec.pro.huawei.activity.MainActivity;

/** The GIF screen: a 640x480 video made into a GIF at a preset size. */
@RunWith(RobolectricTestRunner.class)
public class GifTest {
    private GifActivity gif;

    @Before
    public void open() throws Exception {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        Host.tapPopup(R.id.main_popup_gif_text_view_id);
        gif = Host.follow(main);
        File video = new File(gif.getCacheDir(), "clip.mp4");
        MediaRetrieverHost.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=640x480:rate=5", video.getPath());
        gif.findViewById(R.id.gif_activity_prev_btn_id).performClick();
        Host.pick(gif, video);
        // Waits until CalviTec.height equals the source's 480, the short side that the size popup
        // is built from.
        Host.idleUntil(() -> CalviTec.height == 480);
    }

    // Makes a GIF at the 280 preset: the popup offers the presets below the source's short side.
    private void make280() throws InterruptedException {
        gif.findViewById(R.id.gif_activity_do_transcode_btn_id).performClick();
        // The popup's content view holds the size entries as direct children, in order.
        ViewGroup sizes = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("280p", ((TextView) sizes.getChildAt(0)).getText().toString());
        sizes.getChildAt(0).performClick();
    }

    @Test
    public void makesAGifAtAPresetSize() throws Exception {
        make280();
        Host.idleUntil(() -> gif.transcodeState == 100);
        // The output takes the source's name with a .gif extension, in cn.calvitec/gifout.
        assertTrue(gif.outputPath.endsWith("cn.calvitec/gifout/clip.gif"));
        // 640x480 to a short side of 280: 373, rounded down to even
        assertEquals("gif,372,280", MediaRetrieverHost.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
                "-of", "csv=p=0", gif.outputPath));
    }

    @Test
    public void aSecondRunAsksToRenameOrOverwrite() throws Exception {
        make280();
        Host.idleUntil(() -> gif.transcodeState == 100);
        make280();
        // The second export at the same size meets the existing clip.gif, so a dialog should be
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.custom_dialog_cancel_button_id).performClick();
        Host.idleUntil(() -> gif.transcodeState == 100);
        // Cancel gave the new GIF the name clip(1).gif, and the file has content.
        assertTrue(gif.outputPath.endsWith("cn.calvitec/gifout/clip(1).gif"));
        assertTrue(new File(gif.outputPath).length() > 0);

        // overwrite: the outputs screen's thumbnail of the old GIF goes too
        File thumbnail = new File(Environment.getExternalStorageDirectory(), "cn.calvitec/gifcache/clip(1).cache");
        thumbnail.getParentFile().mkdirs();
        assertTrue(thumbnail.createNewFile());
        make280();
        // Confirm overwrites; the path stays clip(1).gif and the thumbnail file must be deleted
        // with it.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        Host.idleUntil(() -> gif.transcodeState == 100);
        assertTrue(gif.outputPath.endsWith("cn.calvitec/gifout/clip(1).gif"));
        assertFalse(thumbnail.exists());
    }
}
