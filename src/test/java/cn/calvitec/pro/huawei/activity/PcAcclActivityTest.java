/*
 * Tests the PC transfer screen against a PcPeer stub that runs on its own thread over loopback.
 * open starts the peer, marks the purchase as owned and builds the screen from the intent the main
 * screen started. It then waits until the link text ends with "(PcPeer)" and mHasMCConnected is
 * set. Sends are checked through peer.received, and offers from the PC are driven by setting
 * peer.offer and answering the dialog that appears. The file is compared byte for byte with what
 * lands in external storage under cn.calvitec/recv. The @After method destroys the screen, closes
 * the peer and sets fileTransferState back to 0.
 */
package cn.calvitec.pro.huawei.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.calvitec.pro.huawei.Host;
import cn.calvitec.pro.huawei.R;
import stubs.pc.PcPeer;

/** PC transfer: with the PC peer on loopback, send a video to it and take or refuse a file it offers. */
@RunWith(RobolectricTestRunner.class)
public class PcAcclActivityTest {
    /**
     * Created by open; close reads it afterwards, so every test must call open.
     */
    PcPeer peer;
    /**
     * Kept so that close can destroy the screen after each test.
     */
    ActivityController<PcAcclActivity> screen;

    /** Starts the PC peer, opens the screen from the main screen and waits until it has found the PC. */
    PcAcclActivity open() throws Exception {
        peer = new PcPeer(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pc"));
        // The peer runs on its own thread so it can answer while the test drives the main looper.
        new Thread(peer).start();
        MainActivity main = Host.start();
        CalviTec.fileTransferState = 400;
        main.findViewById(R.id.main_activity_pcaccl_btn_id).performClick();
        // setup runs create, start and resume on the screen built from the intent the main screen
        // started.
        screen = Robolectric.buildActivity(PcAcclActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PcAcclActivity pc = screen.get();
        Host.idleUntil(() -> pc.mLinkstatusTextView.getText().toString().endsWith("(PcPeer)") && pc.mHasMCConnected);
        return pc;
    }

    /** The PC offers a file; returns the dialog that asks the user. */
    Dialog offer(File file) throws Exception {
        // Remembering the current dialog means only a dialog created after the offer counts, since
        // the check below compares identity.
        Dialog before = ShadowDialog.getLatestDialog();
        peer.offer = file;
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    File recv(PcAcclActivity pc, String name) {
        return new File(Environment.getExternalStorageDirectory(), "cn.calvitec/recv/" + name);
    }

    @After
    public void close() throws Exception {
        screen.destroy();
        peer.close();
        CalviTec.fileTransferState = 0;
    }

    /** Opens the screen with a new video picked. */
    PcAcclActivity openWith(File video) throws Exception {
        PcAcclActivity pc = open();
        pc.findViewById(R.id.pcaacl_activity_open_btn_id).performClick();
        Host.pick(pc, video);
        return pc;
    }

    @Test
    public void aPickedVideoArrivesWholeAtThePc() throws Exception {
        File video = Host.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"));
        PcAcclActivity pc = openWith(video);
        pc.findViewById(R.id.pcaacl_activity_transfer_file_btn_id).performClick();
        // Waits for both the peer to hold the file and the screen to show 100%, so neither side is
        // checked before it finishes.
        Host.idleUntil(() -> peer.received != null && "100%".equals(pc.mProgressTextView.getText().toString()));

        assertEquals(pc.getString(R.string.pcaacl_activity_transfer_note_success_text), pc.mTransferStateTextView.getText().toString());
        // Byte-for-byte equality shows the whole video arrived, not just a prefix.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(peer.received.toPath()));
    }

    @Test
    public void aSendThePcCannotTakeShowsFailureAndFreesTheScreen() throws Exception {
        PcAcclActivity pc = openWith(Host.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4")));
        // the PC agrees but its data port is gone
        peer.data.close();
        pc.findViewById(R.id.pcaacl_activity_transfer_file_btn_id).performClick();
        Host.idleUntil(() -> pc.getString(R.string.pcaacl_activity_transfer_note_transfer_failure_text)
                .equals(pc.mTransferStateTextView.getText().toString()));

        pc.findViewById(R.id.pcaacl_activity_open_btn_id).performClick();
        // After the failure the open button works again, shown by it starting an
        // ACTION_GET_CONTENT picker.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(pc).getNextStartedActivity().getAction());
    }

    @Test
    public void aFileThePcOffersAndTheUserTakesLandsWholeInRecv() throws Exception {
        File file = Host.makeVideo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "offer/movie.mp4"));
        PcAcclActivity pc = open();
        offer(file).findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        // mTransferState 103 together with 100% on screen is what the test takes as a finished
        // receive.
        Host.idleUntil(() -> pc.mTransferState == 103 && "100%".equals(pc.mProgressTextView.getText().toString()));

        assertEquals(pc.getString(R.string.pcaacl_activity_recv_note_success_text), pc.mTransferStateTextView.getText().toString());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(recv(pc, "movie.mp4").toPath()));
    }

    @Test
    public void aFileTakenAgainOverALongerOneReplacesItWhole() throws Exception {
        File file = Host.makeVideo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "offer/movie.mp4"));
        PcAcclActivity pc = open();
        recv(pc, "movie.mp4").getParentFile().mkdirs();
        // A zero-filled file twice as long as the offer; an exact match afterwards shows the old
        // tail was cut off, not left behind.
        Files.write(recv(pc, "movie.mp4").toPath(), new byte[(int) file.length() * 2]);
        offer(file).findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        // the name is taken: receive again under it
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm_button_id).performClick();
        Host.idleUntil(() -> pc.mTransferState == 103);

        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(recv(pc, "movie.mp4").toPath()));
    }

    @Test
    public void aRefusedOfferWritesNothing() throws Exception {
        File file = Host.makeVideo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "offer/movie.mp4"));
        PcAcclActivity pc = open();
        offer(file).findViewById(R.id.custom_dialog_cancel_button_id).performClick();
        // The peer records the refusal as "no"; waiting for it ensures the answer was sent before
        // checking that no file was written.
        Host.idleUntil(() -> "no".equals(peer.answer));

        assertFalse(recv(pc, "movie.mp4").exists());
    }
}
