package app.ui.listener;

import android.os.Message;
import android.util.Log;

import app.util.FileUtils;
import cn.calvitec.pro.huawei.activity.PcAcclActivity;
import d.b.c.j;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;

public class SendFileInfoTask implements Runnable {
    public final PcAcclActivity activity;

    public SendFileInfoTask(PcAcclActivity pcAcclActivity) {
        activity = pcAcclActivity;
    }

    /**
     * Sends the picked file's name and size to remoteIp:remoteP2pRecvPort over UDP, then turns
     * legacy mode on.
     */
    public void run() {
        File f = new File(activity.pickedVideoPath);
        activity.lastPeerAddress = FileUtils.getFileName(activity.pickedVideoPath);
        // Reset to 0 so a failed size lookup never leaves an earlier file's size. On failure the
        // handler gets message 3 and nothing is sent.
        activity.transferDeadline = 0;
        try {
            activity.transferDeadline = FileUtils.getFileSize(f);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 3;
            activity.messageHandler.sendMessage(msg);
            return;
        }

        // At this point lastPeerAddress holds the file name and transferDeadline holds the size.
        // Both are read back from the activity.
        String fileName = activity.lastPeerAddress;
        long fileSize = activity.transferDeadline;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            j encoder = new j();
            HashMap<String, String> map = new HashMap<>();
            map.put("msg", "SEND_FILE_INFO");
            map.put("fileName", fileName);
            map.put("fileSize", Long.toString(fileSize));
            String json = encoder.a(map);
            Log.e("PcAcclActivity",
                    "send file info json " + json + ",remoteIp " + activity.remoteIp + ",remoteP2pRecvPort "
                            + activity.remoteP2pRecvPort);
            byte[] bytes = json.getBytes();
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
                    InetAddress.getByName(activity.remoteIp), activity.remoteP2pRecvPort);
            packet.setData(bytes);
            socket.send(packet);
            // Set only after the send returns. While it is set, PcBroadcastSender posts no message
            // 8 for an unanswered heartbeat.
            activity.legacyMode = true;
            Log.d("PcAcclActivity", "send file info over.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("PcAcclActivity", "send file info exception, e is " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }


}
