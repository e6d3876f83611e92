/*
 * Robolectric tests that drive the crop and cover screens end to end and check the real output
 * with ffprobe. open starts the app through Host, taps a tools menu entry, follows into the
 * started screen and answers its file picker. Each test then taps the screen's controls and waits
 * for its state field to reach 102 before probing the file. The videos come from ffmpeg's lavfi
 * sources: Host.makeVideo's 320x240 clip or video640x480's 640x480 one. HardwareTest reuses open
 * and probe, and two tests share coverClipAt360p, which asserts the 360p cover output itself.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.calvitec.pro.huawei.activity.CoverActivity;
import cn.calvitec.pro.huawei.activity.CropActivity;
import cn.calvitec.pro.huawei.activity.MainActivity;

/** The crop and cover screens, from the main screen's tools menu, on a video made by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class CropCoverTest {
    /**
     * Each test gets its own folder for clip.mp4 and turned.mp4, and JUnit deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the screen by its tools menu entry and picks the video there. */
    static <T extends Activity> T open(int entry, int pickButton, File video) throws Exception {
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        Host.tapPopup(entry);
        // follow builds whatever activity the main screen started last, so T must match the menu
        // entry's screen or the caller's assignment throws a ClassCastException.
        T screen = Host.follow(main);
        screen.findViewById(pickButton).performClick();
        // pick answers the picker request that the pick button started, so the button click has to
        // come first.
        Host.pick(screen, video);
        return screen;
    }

    static String probe(String entries, String file) throws Exception {
        // csv=p=0 prints only the values, comma separated, with one line per stream or section,
        // which is why the callers compare strings such as 192,192.
        return MediaRetrieverHost.run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file);
    }

    /** A 2 s video of 640x480 at 10 fps, with sound. */
    File video640x480() throws Exception {
        File video = tmp.newFile("clip.mp4");
        // Two lavfi inputs, a 2 s test pattern at 10 fps and a 2 s sine tone, give the file both a
        // video and an audio stream.
        MediaRetrieverHost.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=640x480:rate=10",
                "-f", "lavfi", "-i", "sine=duration=2", "-pix_fmt", "yuv420p", video.getPath());
        return video;
    }

    @Test
    public void squareCropGivesOutputOfTheCropSize() throws Exception {
        CropActivity crop = open(R.id.main_popup_crop_text_view_id, R.id.crop_activity_prev_btn_id,
                Host.makeVideo(tmp.newFile("clip.mp4")));
        // Waits until the screen reports a nonzero video height before an aspect is chosen.
        Host.idleUntil(() -> crop.videoHeight > 0);
        crop.findViewById(R.id.crop_activity_11_radiobutton_id).performClick();
        // Advances the main looper's clock by a second so that work posted after the aspect click
        // runs before the crop rectangle is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(192, crop.cropImageView.getActualCropRect().width(), 0.01);
        crop.findViewById(R.id.crop_activity_do_transcode_btn_id).performClick();
        // Original keeps the crop's own size, so the output should be the 192 square measured
        // above.
        Host.tapPopup(R.id.resolution_popup_window_original_text_view_id);
        Host.idleUntil(() -> crop.transcodeState == 102);

        assertTrue(crop.outPath.contains("/cn.calvitec/cropvout/"));
        // Only the first line, the video stream, is compared; the audio stream's line follows it.
        assertEquals("192,192", probe("stream=width,height", crop.outPath).split("\n")[0]);
    }

    @Test
    public void portraitCropKeepsItsShapeAtAPreset() throws Exception {
        CropActivity crop = open(R.id.main_popup_crop_text_view_id, R.id.crop_activity_prev_btn_id, video640x480());
        Host.idleUntil(() -> crop.videoHeight > 0);
        crop.findViewById(R.id.crop_activity_34_radiobutton_id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        crop.findViewById(R.id.crop_activity_do_transcode_btn_id).performClick();
        Host.tapPopup(R.id.resolution_popup_window_240p_text_view_id);
        // With the short side 288 scaled to 240, the long side becomes 384 × 240 / 288 = 320,
        // which gives 240,320 below.
        Host.idleUntil(() -> crop.transcodeState == 102);

        // a 288x384 crop: 240 goes to its short side
        assertEquals("240,320", probe("stream=width,height", crop.outPath).split("\n")[0]);
    }

    @Test
    public void coverOnlyIsEmbeddedAsAttachedPicture() throws Exception {
        CoverActivity cover = open(R.id.main_popup_cover_text_view_id, R.id.cover_activity_prev_btn_id,
                Host.makeVideo(tmp.newFile("clip.mp4")));
        // The export is started only once the screen has a frame rate above zero.
        Host.idleUntil(() -> cover.frameRateInt > 0);
        cover.findViewById(R.id.cover_activity_do_transcode_btn_id).performClick();
        Host.idleUntil(() -> cover.status == 102);

        assertTrue(cover.outputPath.contains("/cn.calvitec/covervout/"));
        // Each stream prints its codec and attached_pic flag; png,1 is a PNG stream flagged as an
        // attached picture, so the cover is embedded rather than added as frames.
        assertTrue(probe("stream=codec_name:stream_disposition=attached_pic", cover.outputPath).contains("png,1"));
    }

    /** Puts a 1 s cover clip at 360p before the 640x480 video; the output is the clip and the video, with sound. */
    static CoverActivity coverClipAt360p(File video) throws Exception {
        CoverActivity cover = open(R.id.main_popup_cover_text_view_id, R.id.cover_activity_prev_btn_id, video);
        Host.idleUntil(() -> cover.frameRateInt > 0);
        cover.findViewById(R.id.cover_activity_1s_radiobutton_id).performClick();
        cover.findViewById(R.id.cover_activity_do_transcode_btn_id).performClick();
        // 360p on a 640x480 source scales the short side 480 to 360 and the long side to 640 × 360
        // / 480 = 480, hence video,480,360.
        Host.tapPopup(R.id.resolution_popup_window_360p_text_view_id);
        Host.idleUntil(() -> cover.status == 102);

        // the clip has the video's (silent) audio track, so the join keeps the sound
        String out = probe("format=duration:stream=codec_type,width,height", cover.outputPath);
        assertTrue(out, out.startsWith("video,480,360\naudio\n"));
        // "video,480,360\n" has 14 characters and "audio\n" has 6, so index 20 starts the format
        // duration; the 1 s clip plus the 2 s video should come to about 3 s.
        assertEquals(3.0, Double.parseDouble(out.substring(20)), 0.4);
        return cover;
    }

    @Test
    public void coverClipIsPutBeforeTheVideo() throws Exception {
        CoverActivity cover = coverClipAt360p(video640x480());

        // "Original" after a preset: the clip and the video both at the source's size
        cover.findViewById(R.id.cover_activity_do_transcode_btn_id).performClick();
        Host.tapPopup(R.id.resolution_popup_window_original_text_view_id);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        Host.idleUntil(() -> cover.status == 102);
        // frame=width,height prints a line for every frame, so no frame of the new output may
        // still be at the clip's 480,360 size.
        String sizes = probe("frame=width,height", cover.outputPath);
        assertTrue(sizes, sizes.contains("640,480") && !sizes.contains("480,360"));
    }

    @Test
    public void coverClipOfAnUpsideDownVideo() throws Exception {
        File turned = tmp.newFile("turned.mp4");
        // Copies the streams as they are and only tags the video stream with a 180 rotation; the
        // shared helper then runs the same 360p checks on it.
        MediaRetrieverHost.run("ffmpeg", "-v", "error", "-y", "-i", video640x480().getPath(), "-c", "copy",
                "-metadata:s:v:0", "rotate=180", turned.getPath());
        coverClipAt360p(turned);
    }
}
