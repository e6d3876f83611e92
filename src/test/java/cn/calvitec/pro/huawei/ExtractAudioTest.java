/*
 * Robolectric tests of the extract audio screen. open starts the app, sets
 * CalviTec.extractAudioState to 400, taps the main screen's extract button, follows into the
 * screen and picks a fresh 320x240 clip. codec waits for mStatus 102 and reads the output's audio
 * codec back with ffprobe. One test checks an MP3 export and the outputs screen; the other exports
 * a WAV next to an existing file of the same name.
 */
package cn.calvitec.pro.huawei;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.ExtractAudioActivity;
import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.ManageAoutActivity;

/** Extract audio, opened from the main screen's paid button, on a picked video. */
@RunWith(RobolectricTestRunner.class)
public class ExtractAudioTest {

    private ExtractAudioActivity open() throws Exception {
        MainActivity main = Host.start();
        // Set after Host.start, because start resets every non-final static field of CalviTec to
        // its declared value.
        CalviTec.extractAudioState = 400;
        main.findViewById(R.id.main_activity_extract_audio_btn_id).performClick();
        ExtractAudioActivity a = Host.follow(main);
        a.findViewById(R.id.extract_audio_activity_open_btn_id).performClick();
        Host.pick(a, Host.makeVideo(File.createTempFile("clip", ".mp4")));
        return a;
    }

    /** Waits for the job's end and reads the output's audio codec back. */
    private String codec(ExtractAudioActivity a) throws Exception {
        Host.idleUntil(() -> a.mStatus == 102);
        return MediaRetrieverHost.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", a.mOutFilePath);
    }

    @Test
    public void extractsMp3AndOpensTheAudioOutputs() throws Exception {
        ExtractAudioActivity a = open();
        a.findViewById(R.id.extract_audio_activity_transfer_file_btn_id).performClick();

        assertEquals("mp3", codec(a));
        a.mManageAudioBtn.performClick();
        ManageAoutActivity aout = Host.follow(a);
        // The outputs screen's first grid item should be the file just written.
        assertEquals(a.mOutFilePath, aout.fileItems.get(0).get("gridview_file_url"));
    }

    @Test
    public void existingOutputIsKeptAndTheWavGoesBesideIt() throws Exception {
        ExtractAudioActivity a = open();
        a.wavBtn.performClick();
        File existing = new File(a.mOutFilePath);
        existing.createNewFile();
        a.findViewById(R.id.extract_audio_activity_transfer_file_btn_id).performClick();
        // Cancel in the existing-output dialog keeps the old file and makes the job write under a
        // new name.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_cancel_button_id).performClick();

        assertEquals("pcm_s16le", codec(a));
        // clip.wav becomes clip(1).wav, and the existing file still has length 0, so it was not
        // written over.
        assertEquals(existing.getPath().replace(".wav", "(1).wav"), a.mOutFilePath);
        assertEquals(0, existing.length());
    }
}
