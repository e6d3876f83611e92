/*
 * Exercises the video output manager on real clips under the cn.calvitec folder of external
 * storage. video writes a two-second test pattern with ffmpeg, open builds the screen directly
 * with an optional from extra naming the calling tool, and popupEntry drives a row's long-press
 * menu. Files are written before open, because the grid is filled when the screen starts. The
 * tests then check the files on disk, the grid rows through row, and the dialogs or intents the
 * screen produces.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.util.FileUtils;
import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

/** The output manager over the videos in a tool's output folder. */
@RunWith(RobolectricTestRunner.class)
public class ManageVoutTest {
    private Application app;
    private File root;

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Each tool writes to its own subfolder of this root: cropvout when opened from the crop
        // screen, vout when no from extra is given.
        root = new File(Environment.getExternalStorageDirectory(), "cn.calvitec");
    }

    private File video(String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        MediaRetrieverHost.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=2:size=320x240:rate=10", f.getPath());
        return f;
    }

    private ManageVoutActivity open(String from) {
        // The screen is built directly rather than from the main screen. A null from leaves the
        // extra out, which lists the vout folder.
        Intent intent = new Intent(app, ManageVoutActivity.class).setAction(Intent.ACTION_MAIN);
        if (from != null) {
            intent.putExtra("from", from);
        }
        ManageVoutActivity a = Robolectric.buildActivity(ManageVoutActivity.class, intent).setup().get();
        // setup() runs create, start and resume; idling then runs whatever those posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private String row(ManageVoutActivity a, int i) {
        return (String) a.gridItems.get(i).get("gridview_file_url");
    }

    /** Long-presses the first row and clicks an entry of its popup. */
    private void popupEntry(ManageVoutActivity a, int id) {
        // The listener is called directly with row 0's view, as a long press would call it.
        a.gridView.getOnItemLongClickListener().onItemLongClick(a.gridView, a.gridView.getChildAt(0), 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridListsTheToolsFolder() throws Exception {
        File crop = video("cropvout/a.mp4");
        video("vout/b.mp4");
        ManageVoutActivity a = open("CropActivity");

        // Only cropvout/a.mp4 is listed, not vout/b.mp4, and opening the listing also leaves a
        // .cache file named after the video in cropcache.
        assertEquals(1, a.adapter.getCount());
        assertEquals(crop.getPath(), row(a, 0));
        assertTrue(new File(root, "cropcache/a.cache").exists());
    }

    @Test
    public void deleteRemovesTheCheckedFile() throws Exception {
        File first = video("vout/a.mp4");
        File second = video("vout/b.mp4");
        // Ten seconds older puts first at row 1 under the newest-first order; after the delete,
        // the remaining row 0 is second.
        first.setLastModified(second.lastModified() - 10000);
        ManageVoutActivity a = open(null);
        a.gridView.performItemClick(null, 1, 1);
        a.deleteButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();

        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, a.adapter.getCount());
        assertEquals(second.getPath(), row(a, 0));
    }

    @Test
    public void renameRenamesTheFile() throws Exception {
        File old = video("vout/a.mp4");
        ManageVoutActivity a = open(null);
        popupEntry(a, R.id.batch_popup_window_rename_text_view_id);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_dialog_filename_edit_text_id)).setText("trip");
        rename.findViewById(R.id.rename_dialog_confirm_button_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File renamed = new File(root, "vout/trip.mp4");
        assertFalse(old.exists());
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), row(a, 0));
    }

    @Test
    public void infoShowsSizeAndResolution() throws Exception {
        File f = video("vout/a.mp4");
        ManageVoutActivity a = open(null);
        popupEntry(a, R.id.batch_popup_window_info_text_view_id);
        // idle() runs only messages already due; idleFor also moves the clock 200 ms, so work
        // posted with a delay runs before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog info = ShadowDialog.getLatestDialog();

        String size = ((TextView) info.findViewById(R.id.video_info_popup_file_size_text_view_id)).getText().toString();
        String resolution = ((TextView) info.findViewById(R.id.video_info_popup_resolution_text_view_id)).getText().toString();
        // The shown text serves as each assertion's failure message. Only containment is checked,
        // so labels around the values do not matter.
        assertTrue(size, size.contains(FileUtils.formatSize(f.length())));
        assertTrue(resolution, resolution.contains("320x240"));
    }

    @Test
    public void playOpensTheFileInAVideoPlayer() throws Exception {
        File f = video("vout/a.mp4");
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
        ManageVoutActivity a = open(null);
        popupEntry(a, R.id.batch_popup_window_play_text_view_id);

        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.fromFile(f), play.getData());
        assertEquals("video/*", play.getType());
    }
}
