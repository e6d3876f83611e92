package cn.calvitec.pro.huawei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.calvitec.pro.huawei.Host;
import cn.calvitec.pro.huawei.MediaRetrieverHost;
import cn.calvitec.pro.huawei.R;

/** Rotate: turn the preview frame, then transcode the video the same way. */
@RunWith(RobolectricTestRunner.class)
public class RotateActivityTest {

    /** ffprobe's values of the first video stream, e.g. "stream=width,height" gives "320,240". */
    static String probe(String path, String entries) throws Exception {
        return MediaRetrieverHost.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", "csv=p=0", path);
    }

    /** Opens the rotate screen from the main screen's tools menu with a video picked and probed. */
    static RotateActivity open() throws Exception {
        File video = Host.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/r.mp4"));
        MainActivity main = Host.start();
        main.findViewById(R.id.main_activity_menu_btn_id).performClick();
        Host.tapPopup(R.id.main_popup_rotate_text_view_id);
        RotateActivity rotate = Host.follow(main);
        rotate.chooseVidBtn.performClick();
        Host.pick(rotate, video);
        Host.idleUntil(() -> rotate.videoHeight > 0);
        return rotate;
    }

    @Test
    public void aQuarterTurnSwapsTheOutputsWidthAndHeight() throws Exception {
        // on Android 11 storage: the output goes to the app's Movies folder, which "My rotated videos" lists
        Host.legacyStorage = false;
        RotateActivity rotate = open();
        rotate.rightRotateImageView.performClick();
        rotate.doTranscodeBtn.performClick();
        Host.tapPopup(R.id.resolution_popup_window_original_text_view_id);
        Host.idleUntil(() -> rotate.state == 102);

        assertEquals(new File(rotate.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "cn.calvitec/rotatevout").getPath(),
                new File(rotate.mOutputFilePath).getParent());
        assertEquals("240,320", probe(rotate.mOutputFilePath, "stream=width,height"));
    }

    @Test
    public void anUnchangedPreviewStartsNothing() throws Exception {
        RotateActivity rotate = open();
        rotate.doTranscodeBtn.performClick();

        assertEquals(rotate.getString(R.string.rotate_activity_no_rotate_toast_text), ShadowToast.getTextOfLatestToast());
        assertEquals(100, rotate.state);
        assertFalse(new File(rotate.mOutputFilePath).exists());
    }
}
