/*
 * Announces the picked video to the connected PC over UDP. It stores the file name in
 * lastPeerAddress and the size in transferDeadline, then sends a JSON "SEND_FILE_INFO" message
 * with both to mRemoteIp at mRemoteRecvPort. After a successful send it sets legacyMode, which
 * stops PcBroadcastSender from posting message 8. If the size lookup fails, it posts message 3 and
 * sends nothing.
 */
package app.ui.listener;

import android.os.Message;
import android.util.Log;

import app.util.FileUtils;
import cn.calvitec.pro.huawei.activity.PcAcclActivity;
import com.google.gson.Gson;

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

    public void run() {
        File f = new File(activity.mPickedVideoPath);
        activity.lastPeerAddress = FileUtils.getFileName(activity.mPickedVideoPath);
        // transferDeadline is reset to 0 first, so a failed size read leaves 0 rather than an
        // earlier file's size.
        activity.transferDeadline = 0;
        try {
            activity.transferDeadline = FileUtils.getFileSize(f);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 3;
            activity.mMessageHandler.sendMessage(msg);
            return;
        }

        String fileName = activity.lastPeerAddress;
        long fileSize = activity.transferDeadline;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            Gson encoder = new Gson();
            HashMap<String, String> map = new HashMap<>();
            map.put("msg", "SEND_FILE_INFO");
            map.put("fileName", fileName);
            map.put("fileSize", Long.toString(fileSize));
            String json = encoder.toJson(map);
            Log.e("PcAcclActivity",
                    "send file info json " + json + ",remoteIp " + activity.mRemoteIp + ",remoteP2pRecvPort "
                            + activity.mRemoteRecvPort);
            byte[] bytes = json.getBytes();
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
                    InetAddress.getByName(activity.mRemoteIp), activity.mRemoteRecvPort);
            packet.setData(bytes);
            socket.send(packet);
            // legacyMode is set only after send returns; an exception skips it and is only logged,
            // with no message to the handler.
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
