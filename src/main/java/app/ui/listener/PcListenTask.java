package app.ui.listener;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cn.calvitec.pro.huawei.activity.PcAcclActivity;
import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Map;

/**
 * Listens on the phone's UDP port 12037 for the PC's messages and turns them into the screen's
 * handler messages. Runs until the screen is destroyed, which closes the socket.
 */
public class PcListenTask implements Runnable {
    public final PcAcclActivity activity;

    public PcListenTask(PcAcclActivity pcAcclActivity) {
        activity = pcAcclActivity;
    }

    public void run() {
        try {
            activity.mListenSocket = new DatagramSocket(12037);
            byte[] buf = new byte[4096];
            while (!activity.mIsActivityDestroy) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                activity.mListenSocket.receive(packet);
                try {
                    String json = new String(packet.getData(), 0, packet.getLength());
                    Log.e("PcAcclActivity", "recv json " + json);
                    Map<?, ?> map = new Gson().fromJson(json, Map.class);
                    Object msg = map.get("msg");
                    Message m = new Message();
                    if ("SEARCH_PC_RESPONSE".equals(msg)) {
                        activity.mRemotePcName = (String) map.get("name");
                        activity.mRemoteIp = packet.getAddress().getHostAddress();
                        activity.mRemoteRecvPort = Integer.parseInt((String) map.get("p2pport"));
                        activity.mRemoteDataPort = Integer.parseInt((String) map.get("dport"));
                        activity.mHasMCConnected = true;
                        m.what = 1;
                    } else if ("SEND_HEARTBEAT_RESPONSE".equals(msg)) {
                        activity.mHasMCConnected = true;
                        continue;
                    } else if ("FILE_INFO_RESPONSE".equals(msg)) {
                        activity.legacyMode = false;
                        m.what = "yes".equals(map.get("agree")) ? 2 : 5;
                    } else if ("FILE_PROGRESS_NOTIFY".equals(msg)) {
                        m.what = 4;
                        m.arg1 = Integer.parseInt((String) map.get("progress"));
                    } else if ("SEND_FILE_INFO".equals(msg)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("fileName", (String) map.get("fileName"));
                        bundle.putLong("fileSize", Long.parseLong((String) map.get("fileSize")));
                        m.what = 7;
                        m.setData(bundle);
                    } else {
                        continue;
                    }
                    activity.mMessageHandler.sendMessage(m);
                } catch (RuntimeException e) {
                    Log.d("PcAcclActivity", "ignore packet, e is " + e);
                }
            }
        } catch (Exception e) {
            Log.d("PcAcclActivity", "listen over, e is " + e);
        } finally {
            if (activity.mListenSocket != null) {
                activity.mListenSocket.close();
            }
        }
    }
}
