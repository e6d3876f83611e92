/*
 * Robolectric test of the hardware screen on a clip whose audio is MP3. It opens the screen
 * through CropCoverTest.open, waits for baseBitrate, then starts the export. runUntil steps the
 * main looper one message at a time, so the test can check the AAC cache file at stage 2 before
 * the job fails. The job must then end in state 102 with the failure text, with neither the output
 * nor the AAC file left.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.calvitec.pro.huawei.activity.HardwareActivity;

/** The hardware (MediaCodec) screen from the tools menu: AAC pre-pass through the service, then the MediaCodec step. */
@RunWith(RobolectricTestRunner.class)
public class HardwareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mp3SourceGetsItsAacPassThenTheMediaCodecStepFailsOnThisHost() throws Exception {
        // -c:a libmp3lame gives the clip MP3 audio, which the test expects to go through the AAC
        // pass.
        File video = Host.makeVideo(new File(tmp.getRoot(), "clip.mp4"), "-c:a", "libmp3lame");
        HardwareActivity hw = CropCoverTest.open(R.id.main_popup_hardware_text_view_id, R.id.hardware_activity_prev_btn_id, video);
        Host.idleUntil(() -> hw.baseBitrate > 0);
        hw.findViewById(R.id.hardware_activity_do_transcode_btn_id).performClick();

        // message by message, so the AAC file is seen before the failure handler removes it
        runUntil(() -> hw.transcodeStage == 2);
        File aac = new File(Environment.getExternalStorageDirectory(), "cn.calvitec/cache/hardware.aac");
        assertEquals("aac", CropCoverTest.probe("stream=codec_name", aac.getPath()));

        String failure = hw.getString(R.string.transcode_activity_transcode_failure_text);
        runUntil(() -> failure.equals(hw.mStatusTextView.getText().toString()));
        assertEquals(102, hw.transcodeState);
        assertFalse(new File(hw.outputPath).exists());
        assertFalse(aac.exists());
    }

    /**
     * Unlike Host.idleUntil, which drains the whole queue each round, this runs one task and
     * checks the condition after each; it sleeps 20 ms only when the queue is empty, so worker
     * threads can post. It fails after 60 s.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
    }
}
