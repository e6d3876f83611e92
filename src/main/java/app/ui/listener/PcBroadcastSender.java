/*
 * Background loop for PcAcclActivity that finds a PC on the local network over UDP and keeps the
 * link alive. While mHasMCConnected is false it sends a JSON search message with this device's
 * model, IP and port 12037 to port 12036 every 2 seconds. Once the flag is true it clears it,
 * sends a heartbeat to mRemoteIp at mRemoteRecvPort and waits 2 seconds. Other code must set the
 * flag true again during each wait, or message 8 is posted to mMessageHandler.
 */
package app.ui.listener;

import android.os.Build;
import android.os.Message;
import android.util.Log;

import app.util.FileUtils;
import cn.calvitec.pro.huawei.activity.PcAcclActivity;
import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * Runs on its own thread until activity.mIsActivityDestroy is set. Interrupts never end it, since each
 * sleep catches InterruptedException and the loop goes on.
 */
public class PcBroadcastSender implements Runnable {

    public final PcAcclActivity activity;

    public PcBroadcastSender(PcAcclActivity pcAcclActivity) {
        activity = pcAcclActivity;
    }

    // Broadcasts a search request until a PC answers, then sends heartbeats to it.
    public void run() {
        while (true) {
            // Checked once per cycle, so after mIsActivityDestroy is set the thread can still
            // finish one send and a 2-second sleep before leaving.
            if (activity.mIsActivityDestroy) {
                break;
            }
            if (!activity.mHasMCConnected) {
                DatagramSocket socket = null;
                try {
                    // A new socket is opened for each packet, and the finally block closes it even
                    // when address lookup or sending fails.
                    socket = new DatagramSocket();
                    Gson encoder = new Gson();
                    HashMap<String, String> map = new HashMap<>();
                    // localIp is refreshed every cycle, so a changed network address appears in
                    // the next search message.
                    activity.localIp = FileUtils.getLocalIpAddress(activity);
                    map.put("msg", "SEARCH_PC_BROADCAST");
                    map.put("name", Build.MODEL);
                    map.put("ip", activity.localIp);
                    map.put("bport", String.valueOf(12037));
                    map.put("p2pport", String.valueOf(12037));
                    String json = encoder.toJson(map);
                    Log.e("PcAcclActivity", "sendBroadcast json " + json);
                    byte[] bytes = json.getBytes();
                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
                            InetAddress.getByName(System.getProperty("calvitec.pcBroadcast", "255.255.255.255")), 12036);
                    packet.setData(bytes);
                    socket.send(packet);
                    Log.d("PcAcclActivity", "sendBroadcast over.");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("PcAcclActivity", "sendBroadcast exception, e is " + e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Clearing the flag before the heartbeat means each round needs a fresh
                // confirmation; if nothing sets it true during the sleep, the check below sees
                // false.
                activity.mHasMCConnected = false;
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    Gson encoder = new Gson();
                    HashMap<String, String> map = new HashMap<>();
                    activity.localIp = FileUtils.getLocalIpAddress(activity);
                    map.put("msg", "SEND_HEARTBEAT");
                    String json = encoder.toJson(map);
                    Log.e("PcAcclActivity", "send heartbeat json " + json);
                    byte[] bytes = json.getBytes();
                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
                            InetAddress.getByName(activity.mRemoteIp), activity.mRemoteRecvPort);
                    packet.setData(bytes);
                    socket.send(packet);
                    Log.d("PcAcclActivity", "send heartbeat over.");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("PcAcclActivity", "send heartbeat exception, e is " + e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // legacyMode, which SendFileInfoTask sets after a successful send, suppresses
                // message 8. Either way the loop goes back to broadcasting next cycle, because the
                // flag is now false.
                if (!activity.mHasMCConnected && !activity.legacyMode) {
                    Message msg = new Message();
                    msg.what = 8;
                    activity.mMessageHandler.sendMessage(msg);
                }
            }
        }
    }

}
