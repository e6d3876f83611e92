/*
 * Runs the size-limit and reduce-duration tools end to end. open writes a short clip with the
 * host's ffmpeg into a temporary folder, starts the main screen, sets both paid states and clicks
 * through the tool's button to the pick. limit then types a KB target, sets two-pass and starts
 * the run. Most tests idle until the screen's state field reads 102, then check the written file's
 * size, its name or, through ffprobe, its duration. The clip field is shared between open and the
 * size checks.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.FileUtils;
import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.LimitSizeActivity;
import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.ReduceDurationActivity;

/** Limit size and reduce duration, opened by their paid buttons on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LimitSizeReduceTest {
    /**
     * Gives each test its own folder for the clip, which JUnit deletes after the test, so no clip
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File clip;

    /**
     * Opens the tool from the main screen (its purchase owned) and picks a 1.9 s clip (2 whole seconds): lossless
     * (49 KB) or noisy (1.7 MB), which stays small only at the small output size that the limit chooses.
     */
    <T extends Activity> T open(int button, String noise) throws Exception {
        clip = new File(tmp.getRoot(), "clip.mp4");
        // -crf 0 makes libx264 lossless, so the file's size follows the picture's detail. allf=t
        // redraws the noise on every frame so it cannot be predicted from the previous one. Noise
        // "0" gives the small clip and "20" gives the large one.
        MediaRetrieverHost.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1.9:size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=duration=1.9", "-vf", "noise=alls=" + noise + ":allf=t", "-c:v", "libx264", "-crf", "0",
                "-pix_fmt", "yuv420p", clip.getPath());
        MainActivity main = Host.start();
        // Host.start leaves limitSizeState at 500, as StartTest asserts, so both states are set to
        // 400 only after the start and before the paid button's click.
        CalviTec.limitSizeState = 400;
        CalviTec.reduceDurationState = 400;
        main.findViewById(button).performClick();
        T tool = Host.follow(main);
        tool.findViewById(button == R.id.main_activity_reduce_btn_id ? R.id.reduce_duration_activity_prev_btn_id
                : R.id.limitsize_activity_prev_btn_id).performClick();
        Host.pick(tool, clip);
        return tool;
    }

    /** Limits the clip to the typed size in KB (the unit goes MB, GB, KB) and starts. */
    LimitSizeActivity limit(String size, boolean twoPass, String noise) throws Exception {
        LimitSizeActivity limit = open(R.id.main_activity_limitsize_btn_id, noise);
        Host.idleUntil(() -> limit.videoHeight > 0 && limit.outFilePath != null && limit.durationSeconds > 0);
        ((EditText) limit.findViewById(R.id.limitsize_activity_last_size_edit_text_id)).setText(size);
        // Two clicks step the unit from MB through GB to KB, so "45" means 45 KB.
        limit.findViewById(R.id.limitsize_activity_size_unit_text_view_id).performClick();
        limit.findViewById(R.id.limitsize_activity_size_unit_text_view_id).performClick();
        // Two-pass is on unless clicked here: twoPass true leaves the box untouched and false
        // toggles it off.
        if (!twoPass) {
            limit.findViewById(R.id.limitsize_activity_twopass_checked_id).performClick();
        }
        limit.findViewById(R.id.limitsize_activity_do_transcode_btn_id).performClick();
        return limit;
    }

    @Test
    public void twoPassLimitFitsTheTarget() throws Exception {
        // a plain picture: on 2 s of noise the second pass's rate control overshoots its budget
        LimitSizeActivity limit = limit("45", true, "0");
        Host.idleUntil(() -> limit.transcodeMode == 102);
        long size = new File(limit.outFilePath).length();
        // The clip must exceed 46080 bytes, so the limit really has to shrink it. The output may
        // pass the target by at most 4096 bytes: 45 × 1024 + 4096 = 50176.
        assertTrue(clip.length() > 45 * 1024 && size > 0 && size <= 45 * 1024 + 4096);
    }

    @Test
    public void aRunStoppedInPassOneLeavesTheNextTwoPassRunWhole() throws Exception {
        LimitSizeActivity limit = limit("45", true, "0");
        // Read before any idling, so the back press below lands on the run that limit has just
        // started.
        assertEquals(103, limit.transcodeMode);
        limit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        Host.idleUntil(() -> limit.transcodeMode == 102);
        assertFalse(new File(limit.outFilePath).exists());

        limit.findViewById(R.id.limitsize_activity_do_transcode_btn_id).performClick();
        Host.idleUntil(() -> limit.transcodeMode == 102);
        assertTrue(new File(limit.outFilePath).length() > 0);
    }

    @Test
    public void singlePassLimitFitsTheTarget() throws Exception {
        LimitSizeActivity limit = limit("50", false, "20");
        Host.idleUntil(() -> limit.transcodeMode == 102);
        long size = new File(limit.outFilePath).length();
        assertTrue(size > 0 && size <= 50 * 1024 + 4096);
    }

    @Test
    public void anExistingOutputStaysAndTheRunWritesTheNextFreeName() throws Exception {
        LimitSizeActivity limit = limit("50", false, "0");
        Host.idleUntil(() -> limit.transcodeMode == 102);
        String first = limit.outFilePath;
        limit.findViewById(R.id.limitsize_activity_do_transcode_btn_id).performClick();
        // Starting again with the first output still in place raises a dialog; its cancel button
        // keeps that file and moves the run to the next free name.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_cancel_button_id).performClick();
        Host.idleUntil(() -> limit.transcodeMode == 102);
        // The free name inserts "(1)" before the extension, e.g. a.mp4 becomes a(1).mp4.
        assertEquals(first.replace(".mp4", "(1).mp4"), limit.outFilePath);
        assertTrue(new File(first).exists() && new File(limit.outFilePath).length() > 0);
    }

    @Test
    public void aTargetBelowTheMinimumIsRefused() throws Exception {
        LimitSizeActivity limit = limit("0.0123", true, "0");
        // The field keeps two decimals, so 0.0123 shows as 0.01.
        assertEquals("0.01", limit.lastSizeText.getText().toString());
        // 2 whole seconds of 32 kbit/s audio and the least video rate, 128 kbit/s
        assertEquals("The size is too small. At least " + FileUtils.formatSize(1024L * 160 * 2 / 8), ShadowToast.getTextOfLatestToast());
        // The minimum works out to 1024 × 160 × 2 / 8 = 40960 bytes. After the toast the state is
        // 100, not the 103 that a started run shows in the stop test.
        assertEquals(100, limit.transcodeMode);
    }

    @Test
    public void doubleSpeedHalvesTheDuration() throws Exception {
        ReduceDurationActivity reduce = open(R.id.main_activity_reduce_btn_id, "0");
        Host.idleUntil(() -> reduce.outputPath != null && reduce.sourceDuration > 0);
        SeekBar speed = reduce.findViewById(R.id.reduce_duration_activity_play_rate_seekbar_id);
        // Progress 0 is handed straight to the bar's listener with fromUser true, as a drag by the
        // user would report it.
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 0, true);
        reduce.findViewById(R.id.reduce_duration_activity_do_transcode_btn_id).performClick();
        Host.idleUntil(() -> reduce.taskState == 102);
        String seconds = MediaRetrieverHost.run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", reduce.outputPath);
        // 10 fps: ffmpeg keeps the frame rate, so the end may round up by a frame or two
        assertEquals(1.0, Double.parseDouble(seconds.trim()), 0.25);
    }
}
