/*
 * Exercises the audio output manager on real files. setUp makes AsyncTasks run inline and creates
 * the aout folder under external storage. audio writes tone files into it with ffmpeg, and open
 * reaches the screen through the main menu, so it lists what is already there. Rows are read
 * through row, which returns each entry's path in list order.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.ManageAoutActivity;

/** The audio outputs manager, opened from the main screen's tools menu. */
@RunWith(RobolectricTestRunner.class)
public class ManageAoutTest {
    private Application app;
    private File aout;

    @Before
    public void setUp() {
        // AsyncTasks run at once on the calling thread, so the screen's background work finishes
        // inside the click that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // The manager lists this folder, so each test writes its audio files here before opening
        // the screen.
        aout = new File(Environment.getExternalStorageDirectory(), "cn.calvitec/aout");
        aout.mkdirs();
    }

    private File audio(String name) throws Exception {
        File f = new File(aout, name);
        // Writes a one-second sine tone, which ffmpeg encodes according to the file name's
        // extension.
        MediaRetrieverHost.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", f.getPath());
        return f;
    }

    private ManageAoutActivity open() throws Exception {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        Host.tapPopup(R.id.main_popup_aout_text_view_id);
        return Host.follow(main);
    }

    private String row(ManageAoutActivity a, int i) {
        // Each list row is a map whose "gridview_file_url" value holds the file's full path.
        return (String) a.fileItems.get(i).get("gridview_file_url");
    }

    @Test
    public void deleteRemovesTheCheckedFile() throws Exception {
        File first = audio("a.mp3");
        File second = audio("b.mp3");
        // first is made 10 s older, so the newest-first order puts second at row 0 and first at
        // row 1, the row checked for deletion.
        first.setLastModified(second.lastModified() - 10000);
        ManageAoutActivity a = open();
        assertEquals(second.getPath(), row(a, 0));
        a.listView.performItemClick(null, 1, 1);
        a.deleteButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();

        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, a.adapterVid.getCount());
    }

    @Test
    public void renameRenamesTheFile() throws Exception {
        File old = audio("a.mp3");
        ManageAoutActivity a = open();
        a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, a.listView.getChildAt(0), 0, 0);
        Host.tapPopup(R.id.batch_popup_window_rename_text_view_id);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_dialog_filename_edit_text_id)).setText("song");
        rename.findViewById(R.id.rename_dialog_confirm_button_id).performClick();
        // The rename finishes on the main looper, so the looper is drained before the file and row
        // are checked. The extension is kept, giving song.mp3.
        shadowOf(Looper.getMainLooper()).idle();

        File renamed = new File(aout, "song.mp3");
        assertFalse(old.exists());
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), row(a, 0));
    }

    @Test
    public void saveCopiesTheFileIntoTheMusicCollection() throws Exception {
        File f = audio("a.mp3");
        ManageAoutActivity a = open();
        a.allSelectButton.performClick();
        a.saveButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();

        // The first row of the music collection must name a file of the same length as the source.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(f.length(), new File(c.getString(0)).length());
    }
}
