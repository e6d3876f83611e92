/*
 * Robolectric tests of the cut editor on a 2 s 320x240 clip at 10 fps. open runs before each test:
 * it starts the app, opens the editor from the main menu, picks the clip and waits for taskState
 * 100 with a single list row. cutAt sets the seek bar and taps cut, fragmentMenu taps a row's more
 * button and an entry of its popup, and kept reads a row's start and end in milliseconds. The
 * tests check listItems, manager.points and the exported file.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.calvitec.pro.huawei.activity.EditorActivity;
import cn.calvitec.pro.huawei.activity.EditorHelpActivity;
import cn.calvitec.pro.huawei.activity.MainActivity;

/** The cut editor: a 2 s video, cut points, fragment popup, undo, export. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private EditorActivity editor;

    @Before
    public void open() throws Exception {
        // Adds a 1000dp screen height qualifier before any activity is built, so every screen in
        // the test is laid out at that height.
        RuntimeEnvironment.setQualifiers("+h1000dp");
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        Host.tapPopup(R.id.main_popup_editor_text_view_id);
        editor = Host.follow(main);
        // The clip's path comes from the editor's cache dir, so the file can only be made once the
        // editor exists.
        File video = Host.makeVideo(new File(editor.getCacheDir(), "clip.mp4"));
        editor.findViewById(R.id.main_activity_prev_btn_id).performClick();
        Host.pick(editor, video);
        // taskState 100 with one item means the whole clip is loaded as a single fragment.
        Host.idleUntil(() -> editor.taskState == 100 && editor.listItems.size() == 1);
    }

    private void cutAt(int percent) throws InterruptedException {
        // Calls the seek bar's listener directly with fromUser true, as a drag would; on this clip
        // a percent is 20 ms, so 50 cuts at 1000 ms.
        shadowOf(editor.seekBar).getOnSeekBarChangeListener().onProgressChanged(editor.seekBar, percent, true);
        editor.findViewById(R.id.main_activity_cut_image_view_id).performClick();
        Host.idleUntil(() -> editor.taskState == 100);
    }

    private View row(int position) throws InterruptedException {
        // getChildAt only returns rows the list has laid out, so this waits for one child per item
        // first.
        Host.idleUntil(() -> editor.segmentListView.getChildCount() == editor.listItems.size());
        return editor.segmentListView.getChildAt(position);
    }

    private void fragmentMenu(int position, int item) throws InterruptedException {
        row(position).findViewById(R.id.list_item_more_image_view_id).performClick();
        Host.tapPopup(item);
    }

    private List<Integer> kept(int position) {
        return List.of(editor.listItems.get(position).get("list_cut_start_time"), editor.listItems.get(position).get("list_cut_end_time"));
    }

    @Test
    public void exportJoinsTheKeptParts() throws Exception {
        cutAt(50);
        // drag the first fragment's end from 100 % to 50 % of it: it keeps 0..500 ms
        View bar = row(0).findViewById(R.id.list_item_seekbar);
        // 0.99 of the width lands on the end handle, and moving to half the width puts the end at
        // half of the 1000 ms fragment.
        float end = bar.getWidth() * 0.99f, middle = bar.getWidth() * 0.5f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, end, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, middle, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, middle, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0, 500), kept(0));

        editor.findViewById(R.id.main_activity_do_transcode_btn_id).performClick();
        Host.tapPopup(R.id.resolution_popup_window_original_text_view_id);
        Host.idleUntil(() -> editor.taskState == 100);
        // The export must not have shown the source error toast.
        assertFalse(ShadowToast.showedToast(editor.getString(R.string.shortcut_activity_error_source_toast)));
        // 10 frames a second: 5 frames of the first part and 10 of the second
        String probe = MediaRetrieverHost.run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", editor.outfilePath);
        // 320,240 shows the Original preset kept the source size.
        assertEquals("320,240,15", probe);
        assertTrue(editor.outfilePath.contains("/cn.calvitec/cutout/clip_"));
    }

    @Test
    public void deleteEmptiesAFragmentAndCancelMergesItBack() throws Exception {
        // Cuts at 600 ms and 1400 ms give three fragments: 0..600, 600..1400 and 1400..2000.
        cutAt(30);
        cutAt(70);
        fragmentMenu(1, R.id.fragment_popup_window_delete_text_view_id);
        // Delete keeps the row but sets its end to its start, so it keeps nothing.
        assertEquals(List.of(600, 600), kept(1));

        // fragment 2 came from the second cut, with fragment 3: cancel joins them again
        fragmentMenu(1, R.id.fragment_popup_window_cancel_text_view_id);
        assertEquals(2, editor.listItems.size());
        assertEquals(List.of(600, 2000), kept(1));
        // Only the 1400 ms point is gone; the first cut at 600 ms stays.
        assertEquals(List.of(600), editor.manager.points);
    }

    @Test
    public void undoTakesBackACutAndRedoRedoesIt() throws Exception {
        cutAt(50);
        assertEquals(2, editor.listItems.size());
        editor.findViewById(R.id.main_activity_undo_image_view_id).performClick();
        assertEquals(1, editor.listItems.size());
        // Undo removes the 1000 ms point along with the second row.
        assertEquals(List.of(), editor.manager.points);
        editor.findViewById(R.id.main_activity_redo_image_view_id).performClick();
        assertEquals(List.of(1000), editor.manager.points);
        // Redo brings the point back, so the second row again runs from 1000 to 2000 ms.
        assertEquals(List.of(1000, 2000), kept(1));
    }

    @Test
    public void helpOffersTheFeedbackPage() throws Exception {
        // the title bar's help icon
        editor.helpTextViewonClick(null);
        EditorHelpActivity help = Host.follow(editor);
        // The help list has four rows; the fourth, index 3, opens the English feedback page
        // through the HELP_URI extra.
        assertEquals(4, help.listView.getCount());
        help.listView.performItemClick(help.listView.getChildAt(3), 3, 3);
        assertEquals("file:///android_asset/feedback_en.html", shadowOf(help).getNextStartedActivity().getStringExtra("HELP_URI"));
    }
}
