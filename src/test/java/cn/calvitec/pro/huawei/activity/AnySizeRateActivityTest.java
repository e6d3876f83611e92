/*
 * Tests the paid any size / rate screen. open marks the purchase as owned, opens the screen from
 * the main screen, picks a video and waits for the probe to fill sourceHeight. Sliders are moved
 * with real touch events, and outputs are checked with RotateActivityTest.probe. transcodeState
 * 102 is treated as a finished run. The test-run button is expected to encode only the first five
 * seconds, and running it again must ask before overwriting.
 */
package cn.calvitec.pro.huawei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.calvitec.pro.huawei.Host;
import cn.calvitec.pro.huawei.MediaRetrieverHost;
import cn.calvitec.pro.huawei.R;

/** Any size / rate: re-encode a video at a share of its size and bitrate. */
@RunWith(RobolectricTestRunner.class)
public class AnySizeRateActivityTest {

    /** Opens the paid screen from the main screen (purchase owned) with the video picked and probed. */
    static AnySizeRateActivity open(File video) throws Exception {
        MainActivity main = Host.start();
        // Set before the click so the button opens the screen instead of the purchase flow, which
        // runs when the state is not 400 (see BatchActivityTest).
        CalviTec.anyRateState = 400;
        main.findViewById(R.id.main_activity_anysizerate_btn_id).performClick();
        AnySizeRateActivity screen = Host.follow(main);
        screen.chooseVideoButton.performClick();
        Host.pick(screen, video);
        // sourceHeight turns positive only once the picked video has been probed.
        Host.idleUntil(() -> screen.sourceHeight > 0);
        return screen;
    }

    /** The user taps the slider at the middle of its track. */
    static void tapMiddle(SeekBar bar) {
        // The x of the middle of the track: left padding plus half the inner width. For example,
        // width 200 with 10 px of padding on each side gives 10 + 180 / 2 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, not a drag, so the slider jumps
        // straight to the tapped value.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void halfTheResolutionGivesHalfTheSize() throws Exception {
        AnySizeRateActivity screen = open(Host.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/s.mp4")));
        // Tapping the middle picks half the size, so 320x240 becomes 160x120.
        tapMiddle(screen.resolutionSeekBar);
        screen.transcodeButton.performClick();
        Host.idleUntil(() -> screen.transcodeState == 102);

        assertEquals(new File(Environment.getExternalStorageDirectory(), "cn.calvitec/vout").getPath(),
                new File(screen.outFilePath).getParent());
        assertEquals("160,120", RotateActivityTest.probe(screen.outFilePath, "stream=width,height"));
    }

    @Test
    public void aRateThatLeavesTooLittleForTheVideoStartsNothing() throws Exception {
        // about 250 kbps: half of it leaves less than 128 kbps beside a 240 px video's audio
        AnySizeRateActivity screen = open(Host.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/s.mp4"),
                "-vf", "noise=alls=30:allf=t", "-b:v", "250k", "-maxrate", "250k", "-bufsize", "250k", "-b:a", "32k"));
        tapMiddle(screen.bitrateSeekBar);
        screen.transcodeButton.performClick();

        assertEquals(screen.getString(R.string.anysizerate_activity_error_rate_toast), ShadowToast.getTextOfLatestToast());
        // The error must stop the job before the screen moves into state 101.
        assertNotEquals(101, screen.transcodeState);
    }

    /** A 7 s video: the test run encodes its first 5 s. */
    static File longVideo() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "DCIM/long.mp4");
        // ffmpeg does not create missing folders, so DCIM is made first.
        video.getParentFile().mkdirs();
        // -y lets ffmpeg overwrite a file already at this path without asking.
        MediaRetrieverHost.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=7:size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=duration=7", "-pix_fmt", "yuv420p", video.getPath());
        return video;
    }

    static double duration(String path) throws Exception {
        // With csv=p=0, format=duration prints a single number such as "5.000000".
        return Double.parseDouble(RotateActivityTest.probe(path, "format=duration"));
    }

    @Test
    public void theTestRunEncodesTheFirstFiveSeconds() throws Exception {
        AnySizeRateActivity screen = open(longVideo());
        screen.testButton.performClick();
        Host.idleUntil(() -> screen.transcodeState == 102);

        assertEquals(5.0, duration(screen.outFilePath), 0.1);
    }

    @Test
    public void aSecondTestRunAsksAndConfirmOverwrites() throws Exception {
        AnySizeRateActivity screen = open(longVideo());
        screen.testButton.performClick();
        Host.idleUntil(() -> screen.transcodeState == 102);
        String first = screen.outFilePath;
        // Backdating the first output lets the check below prove that the second run rewrote it.
        new File(first).setLastModified(0);

        screen.testButton.performClick();
        // The second run finds the output already there and asks first; confirming lets it
        // overwrite.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        Host.idleUntil(() -> screen.transcodeState == 102);

        // The overwrite reuses the same path instead of picking a new name.
        assertEquals(first, screen.outFilePath);
        assertTrue(new File(first).lastModified() > 0);
        assertEquals(5.0, duration(first), 0.1);
    }
}
