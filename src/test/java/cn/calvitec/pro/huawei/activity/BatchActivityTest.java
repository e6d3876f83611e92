/*
 * Tests batch compress. open places the videos in the system's media list, clears the cached list
 * and opens the batch screen with the purchase marked as owned. choose sets the three pickers by
 * tapping at fractions of their height, then builds the VideoListActivity itself from the intent
 * the batch screen started. It selects every grid row, confirms, and feeds the list's result back
 * to the batch screen as an activity result. runBatch then starts the run and waits for mState
 * 102. Outputs are checked with ffprobe and each row's state by its progress icon.
 */
package cn.calvitec.pro.huawei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cn.calvitec.pro.huawei.Host;
import cn.calvitec.pro.huawei.MediaRetrieverHost;
import cn.calvitec.pro.huawei.R;

/** Batch compress: choose videos in the system's list, transcode them in turn. */
@RunWith(RobolectricTestRunner.class)
public class BatchActivityTest {

    /** Opens the batch screen from the main screen, these videos in the system's list. */
    static BatchActivity open(File... videos) throws Exception {
        Host.addVideos(videos);
        // a fresh process: no list cached by an earlier visit
        CalviTec.recentItems = null;
        MainActivity main = Host.start();
        // 400 marks batch compress as bought, so the button opens the screen directly.
        CalviTec.batchCompressState = 400;
        main.findViewById(R.id.main_activity_batch_btn_id).performClick();
        return Host.follow(main);
    }

    /** The system's list that the batch screen opened, once it is read. */
    static VideoListActivity list(Intent open) throws Exception {
        // Robolectric does not launch the started intent, so the list screen is built from it by
        // hand. mLoadState 2 is what the tests wait for as "list read".
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class, open).setup().get();
        Host.idleUntil(() -> list.mLoadState == 2);
        return list;
    }

    /** Opens the batch screen, picks 480p, middle quality and 15 fps, and chooses every listed video. */
    static BatchActivity choose(File... videos) throws Exception {
        BatchActivity batch = open(videos);
        // the user's picks: 360p -> 480p, High -> Middle, Original -> 15
        tap(batch.mResPickerView, 5 / 6f);
        tap(batch.mQualityPickerView, 1 / 6f);
        tap(batch.mFramePickerView, 5 / 6f);

        batch.mChooseVidBtn.performClick();
        // The intent is kept because receiveResult must be given the same one to match the
        // request.
        Intent open = shadowOf(batch).getNextStartedActivity();
        VideoListActivity list = list(open);
        // Selects grid positions 0 to n-1, which assumes the list shows exactly these videos and
        // no others.
        for (int i = 0; i < videos.length; i++) {
            list.mGridView.performItemClick(null, i, i);
        }
        list.findViewById(R.id.video_list_activity_confirm_btn_id).performClick();
        // Delivers the list's result code and data to the batch screen as its onActivityResult
        // would receive them.
        shadowOf(batch).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return batch;
    }

    /** Chooses the videos and runs the batch to its end. */
    static BatchActivity runBatch(File... videos) throws Exception {
        BatchActivity batch = choose(videos);
        batch.mStartBtn.performClick();
        Host.idleUntil(() -> batch.mState == 102);
        return batch;
    }

    static void tap(View picker, float y) {
        long t = SystemClock.uptimeMillis();
        // Taps at x = 10 and at a fraction of the picker's height; with a height of 600, 5/6 taps
        // at y = 500.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, picker.getHeight() * y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, picker.getHeight() * y, 0));
    }

    /**
     * Prints the first video stream as one CSV line, e.g. "640,480,15/1".
     */
    static String probe(String path) throws Exception {
        return MediaRetrieverHost.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height,r_frame_rate",
                "-of", "csv=p=0", path);
    }

    static boolean icon(BatchActivity batch, int row, int drawable) {
        // Each row's map holds its icon as a Bitmap under this key. sameAs compares pixels with
        // the decoded drawable, so the row's state is read from what it shows.
        Bitmap shown = (Bitmap) batch.mListData.get(row).get("batch_list_progress_icon");
        return shown.sameAs(BitmapFactory.decodeResource(batch.getResources(), drawable));
    }

    @Test
    public void theMainScreenOpensBatchOnlyWhenBought() {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_batch_btn_id).performClick();
        // Runs the work queued on the main thread so that the purchase flow's log entries exist
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // the purchase flow started instead: environment check, then the purchase intent for batch_compress
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals("checkEnv : success")));
        assertEquals("batch_compress", main.purchaseProductId);

        CalviTec.batchCompressState = 400;
        main.findViewById(R.id.main_activity_batch_btn_id).performClick();
        assertEquals(BatchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twoVideosAreTranscodedWithTheChosenSettingsWhichComeBack() throws Exception {
        // Committed synchronously before the screen opens, so the chosen settings are saved and a
        // later screen can read them back.
        RuntimeEnvironment.getApplication().getSharedPreferences("CalviTecPreference", 0).edit().putBoolean("isSaveBatchPara", true).commit();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        BatchActivity batch = runBatch(Host.makeVideo(new File(dcim, "a.mp4")), Host.makeVideo(new File(dcim, "b.mp4")));

        assertEquals(2, batch.mTranscodeItems.size());
        for (int i = 0; i < 2; i++) {
            String out = batch.mTranscodeItems.get(i).outputUrl;
            assertTrue(out, out.contains("/cn.calvitec/vout/"));
            // 480p and 15 fps from the 320x240, 10 fps sources give 640x480 at 15/1.
            assertEquals("640,480,15/1", probe(out));
            assertTrue(icon(batch, i, R.drawable.xuanzhong));
        }
        // The title shows finished/total once both items are done.
        assertEquals(batch.getString(R.string.batch_activity_title_text) + "(2/2)", batch.mTitleTextView.getText().toString());
        // a row shows its file name; its popup offers the outputs, not a rename
        assertTrue(batch.mListView.getChildAt(0).findViewById(R.id.batchListItemFileName).getWidth() > 0);
        batch.mListView.performItemClick(batch.mListView.getChildAt(0), 0, 0);
        String popup = Host.describe(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertTrue(popup, popup.contains("My videos") && !popup.contains("Rename"));

        // A new batch screen built without an intent must start with the saved 480p, Middle and
        // 15.
        BatchActivity again = Robolectric.buildActivity(BatchActivity.class).setup().get();
        assertEquals("480p", again.mResolution);
        assertEquals("Middle", again.mQuality);
        assertEquals("15", again.mFrameRate);
    }

    @Test
    public void aBadItemIsMarkedFailedAndTheBatchGoesOn() throws Exception {
        // on Android 11 storage: inputs go to the service as descriptors
        Host.legacyStorage = false;
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        File bad = new File(dcim, "bad.mp4");
        // A text file named .mp4 that cannot be decoded.
        try (FileWriter w = new FileWriter(bad)) {
            w.write("not a video");
        }
        BatchActivity batch = runBatch(bad, Host.makeVideo(new File(dcim, "good.mp4")));

        // The bad row shows the x2 icon, not xuanzhong, while the batch still reaches 102 and
        // transcodes the second item.
        assertTrue(icon(batch, 0, R.drawable.x2));
        assertFalse(icon(batch, 0, R.drawable.xuanzhong));
        assertTrue(icon(batch, 1, R.drawable.xuanzhong));
        assertEquals("640,480,15/1", probe(batch.mTranscodeItems.get(1).outputUrl));
    }

    @Test
    public void cancelStopsTheRun() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        BatchActivity batch = choose(Host.makeVideo(new File(dcim, "a.mp4")), Host.makeVideo(new File(dcim, "b.mp4")));
        batch.mStartBtn.performClick();
        // The tests wait for the first item's state to become 13 before cancelling; the back key
        // then brings up a dialog that must be confirmed.
        Host.idleUntil(() -> batch.mTranscodeItems.get(0).state == 13);
        batch.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        // the stopped job still ends with its terminal report
        Host.idleUntil(() -> batch.mTranscodeItems.get(0).state == 14);

        // The batch still ends in 102. The second item stays at state 12 and never gets an output
        // file.
        assertEquals(102, batch.mState);
        assertEquals(12, batch.mTranscodeItems.get(1).state);
        assertFalse(new File(batch.mTranscodeItems.get(1).outputUrl).exists());
    }

    @Test
    public void aSortPickedWhileTheListShowsVideosListsThemAgain() throws Exception {
        // one video listed 18 times: more rows than the grid shows at once
        File[] videos = new File[18];
        // All 18 slots hold the same File, so makeVideo runs once.
        Arrays.fill(videos, Host.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/a.mp4")));
        BatchActivity batch = open(videos);
        batch.mChooseVidBtn.performClick();
        VideoListActivity list = list(shadowOf(batch).getNextStartedActivity());

        list.mOrderImageView.performClick();
        // Choosing the time order makes the list be read again.
        Host.tapPopup(R.id.popup_window_order_time_text_view_id);
        // the user scrolls the grid while it is read again
        list.mGridView.scrollListBy(list.mGridView.getHeight());
        Host.idleUntil(() -> list.mLoadState == 2);

        // After the reload with a scroll in between, all 18 rows must be present.
        assertEquals(18, list.mGridAdapter.getCount());
    }
}
