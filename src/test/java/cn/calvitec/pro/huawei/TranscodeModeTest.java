/*
 * Robolectric tests that drive the main screen as a user would. Each test picks a video made on
 * the fly, waits for the app to probe it into CalviTec's static fields, and opens a mode from the
 * popup menu. It then steps through that mode's screens and runs the transcode, reading the result
 * back with ffprobe through MediaRetrieverHost. The helpers chain together: pick stores the fresh
 * MainActivity in main, which menu needs, and next and Host.follow each return the activity the
 * previous screen started. The tests take a non-null CalviTec.deviceModel as the sign that the
 * probe has finished.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.calvitec.pro.huawei.activity.AcodecActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.FunctionActivity;
import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.ResolutionActivity;
import cn.calvitec.pro.huawei.activity.TranscodeActivity;

/** Pick and probe a video on the main screen, then transcode it in auto, shortcut or pro mode. */
@RunWith(RobolectricTestRunner.class)
public class TranscodeModeTest {
    /**
     * Each test gets a fresh directory that is removed afterwards, so videos with the same name
     * from different tests never collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by pick, so a test must pick a video before it calls menu.
     */
    MainActivity main;

    /**
     * Every call starts a new MainActivity, taps its choose button and hands the file to the
     * picker's result; main then points at that new screen.
     */
    void pick(File in) {
        main = Host.start();
        main.findViewById(R.id.main_activity_choose_vid_btn_id).performClick();
        Host.pick(main, in);
    }

    /** Picks a 2 s 320x240 10 fps video (made with these output options) and waits for its probe. */
    void pickVideo(String name, String... options) throws Exception {
        // The options go to Host.makeVideo unchanged; for example, "-ac", "6" gives the source six
        // audio channels.
        pick(Host.makeVideo(new File(tmp.getRoot(), name), options));
        Host.idleUntil(() -> CalviTec.deviceModel != null);
    }

    <T extends Activity> T menu(int itemId) throws Exception {
        // The activity that follow returns is cast to whatever T the caller assigns it to, so a
        // wrong type fails with a ClassCastException at that assignment.
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        Host.tapPopup(itemId);
        return Host.follow(main);
    }

    /**
     * Unlike menu, this works from any screen, so a wizard can be walked one button at a time.
     */
    static <T extends Activity> T next(Activity from, int buttonId) throws Exception {
        from.findViewById(buttonId).performClick();
        return Host.follow(from);
    }

    /**
     * Presses confirm on the most recently created dialog, so call it straight after the step that
     * opens that dialog.
     */
    static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();
    }

    /** Starts the transcode and returns what ffprobe reads from the output. */
    static String transcode(TranscodeActivity ta) throws Exception {
        ta.doTranscodeButton.performClick();
        // State 102 is reached after both success and failure (see failingInputsShowTheFailure),
        // so the next line is what checks the outcome.
        Host.idleUntil(() -> ta.transcodeState == 102);
        assertEquals("Done", ta.transcodingTextView.getText().toString());
        // The path is the assertion message, so a failure shows where the output actually went.
        assertTrue(ta.outputPath, ta.outputPath.contains("/cn.calvitec/vout/"));
        // With default=nw=1 every entry prints as a bare key=value line, so the asserts can look
        // for runs of consecutive lines such as "width=640\nheight=480\n".
        return MediaRetrieverHost.run("ffprobe", "-v", "error", "-show_entries", "format=format_name:stream=codec_name,width,height,r_frame_rate,channels",
                "-of", "default=nw=1", ta.outputPath);
    }

    /** Sets the pro wizard's boxes: resolution, quality, format, vcodec, acodec, remove audio, fps. */
    static void steps(FunctionActivity f, boolean... on) {
        // The order of this array fixes what each on[i] means, and on needs at least seven values
        // or the loop throws ArrayIndexOutOfBoundsException.
        CheckBox[] boxes = {f.resolutionCheckBox, f.qualityCheckBox, f.formatCheckBox, f.vcodecCheckBox,
                f.acodecCheckBox, f.rmAudioCheckBox, f.frameRateCheckBox};
        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setChecked(on[i]);
        }
    }

    @Test
    public void autoModeScalesTheLongSideBelow700AndDownmixesToStereo() throws Exception {
        // A 320x240 source with six audio channels; auto mode is expected to give 212x160 H.264
        // with two-channel AAC.
        pickVideo("auto.mp4", "-ac", "6");
        String info = transcode(menu(R.id.main_popup_auto_text_view_id));
        assertTrue(info, info.contains("codec_name=h264\nwidth=212\nheight=160\n") && info.contains("codec_name=aac") && info.contains("channels=2"));
    }

    @Test
    public void aNewPickForgetsThePreviousVideo() throws Exception {
        pickVideo("first.mp4");
        File audio = new File(tmp.getRoot(), "audio.m4a");
        // A sine tone with no video stream, written with ffmpeg straight into the temporary
        // folder.
        MediaRetrieverHost.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=2", audio.getPath());
        main.findViewById(R.id.main_activity_choose_vid_btn_id).performClick();
        Host.pick(main, audio);
        // Waits until the probe has stored the audio's path in deviceModel; only then are the
        // cleared video fields checked.
        Host.idleUntil(() -> audio.getPath().equals(CalviTec.deviceModel));
        assertTrue(CalviTec.width == 0 && CalviTec.sourcePath == null && CalviTec.targetPath == null && CalviTec.outputDirectory == null);
    }

    @Test
    public void shortcutModeGivesTheChosenHeightAfterTheUpscaleWarning() throws Exception {
        pickVideo("shortcut.mp4");
        Activity shortcut = menu(R.id.main_popup_shortcut_text_view_id);
        // The first line of Host.describe's dump is the screen's title text.
        assertTrue(Host.describe(shortcut).startsWith("TextView: Resolution - Shortcut mode\n"));
        // 480p is taller than the 240-line source, so the next step shows the upscale warning.
        shortcut.findViewById(R.id.shortcut_activity_480p_radiobutton_id).performClick();
        shortcut.findViewById(R.id.shortcut_activity_next_btn_id).performClick();
        // "Choose again" closes the warning
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_cancel_button_id).performClick();
        // Cancel must close the dialog and leave the user on the shortcut screen so another size
        // can be chosen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shortcut.findViewById(R.id.shortcut_activity_next_btn_id).performClick();
        // The second Next shows the warning again; confirming it this time starts the transcode
        // screen.
        confirmDialog();
        // 480p on a 4:3 source gives 640x480.
        String info = transcode(Host.follow(shortcut));
        assertTrue(info, info.contains("width=640\nheight=480\n"));
    }

    @Test
    public void proWizardGivesTheChosenSizeRateContainerAndCodecs() throws Exception {
        pickVideo("pro.mp4");
        FunctionActivity function = menu(R.id.main_popup_pro_text_view_id);
        // Turns on resolution, format, vcodec, acodec and fps, and leaves quality and remove audio
        // off.
        steps(function, true, false, true, true, true, false, true);
        Activity step = next(function, R.id.function_activity_next_btn_id);
        // Half of 320x240 is 160x120.
        step.findViewById(R.id.resolution_activity_1_2_radiobutton_id).performClick();
        step = next(step, R.id.resolution_activity_next_btn_id);
        // Although fps comes last in the boxes, its step follows resolution. Raising 10 fps to 15
        // brings up a dialog, so after confirming it the next screen is taken with Host.follow
        // rather than next.
        step.findViewById(R.id.framerate_activity_15_radiobutton_id).performClick();
        step.findViewById(R.id.framerate_activity_next_btn_id).performClick();
        confirmDialog();
        step = Host.follow(step);
        step.findViewById(R.id.format_activity_mkv_radiobutton_id).performClick();
        step = next(step, R.id.format_activity_next_btn_id);
        // The button named mp4 yields the mpeg4 codec in ffprobe's output.
        step.findViewById(R.id.vcodec_activity_mp4_radiobutton_id).performClick();
        step = next(step, R.id.vcodec_activity_next_btn_id);
        step.findViewById(R.id.acodec_activity_mp3_radiobutton_id).performClick();
        String info = transcode(next(step, R.id.acodec_activity_next_btn_id));
        // ffprobe names an MKV's format "matroska,webm", so a prefix check with contains is
        // enough.
        assertTrue(info, info.contains("codec_name=mpeg4\nwidth=160\nheight=120\nr_frame_rate=15/1\n")
                && info.contains("codec_name=mp3") && info.contains("format_name=matroska"));
    }

    @Test
    public void wizardOpensOnlyTheSelectedStepsInTurn() throws Exception {
        pickVideo("steps.mp4");
        FunctionActivity function = menu(R.id.main_popup_pro_text_view_id);
        // Resolution, acodec and remove audio are on; the first Next shows a dialog that must be
        // confirmed before the resolution step opens.
        steps(function, true, false, false, false, true, true, false);
        function.findViewById(R.id.function_activity_next_btn_id).performClick();
        confirmDialog();
        ResolutionActivity resolution = Host.follow(function);
        // Choosing the source size keeps the video's own resolution.
        resolution.sourceRadioButton.performClick();
        AcodecActivity acodec = next(resolution, R.id.resolution_activity_next_btn_id);
        // Remove audio adds no screen of its own: acodec's Next goes straight to the transcode
        // screen.
        TranscodeActivity ta = next(acodec, R.id.acodec_activity_next_btn_id);
        assertTrue(CalviTec.debugEnabled && ta.testButton.isShown());
    }

    @Test
    public void failingInputsShowTheFailure() throws Exception {
        pickVideo("gone.mp4");
        TranscodeActivity ta = menu(R.id.main_popup_auto_text_view_id);
        // The input is deleted after the transcode screen opens, so the run itself must fail.
        new File(ta.inputPath).delete();
        ta.doTranscodeButton.performClick();
        Host.idleUntil(() -> ta.transcodeState == 102);
        assertEquals("Failed", ta.transcodingTextView.getText().toString());
        // A failed run must not leave a partial output file behind.
        assertFalse(new File(ta.outputPath).exists());

        File text = tmp.newFile("text.mp4");
        Files.writeString(text.toPath(), "not a video");
        // A text file with a .mp4 name; deviceModel is not waited for here because the probe fails
        // and only shows a toast.
        pick(text);
        Host.idleUntil(() -> "Could not read the video".equals(ShadowToast.getTextOfLatestToast()));
        // Discards any starts already recorded for this screen, so the null check below sees only
        // what the menu tap started.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        Host.tapPopup(R.id.main_popup_auto_text_view_id);
        assertEquals("Choose a video first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
