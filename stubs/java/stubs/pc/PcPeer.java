/*
 * Stand-in for the PC side of the PC transfer screen (PcAcclActivity): the PC program is not in the
 * tree. It runs on this machine (loopback) and does the PC's part of the protocol: it answers the
 * phone's search on UDP 12036 and its heartbeats, takes a file the phone sends (written whole into
 * a folder), offers a file to the phone and reports progress. Its own message names are
 * SEARCH_PC_RESPONSE {name, p2pport, dport} and SEND_HEARTBEAT_RESPONSE; the others are the
 * phone's (SEND_FILE_INFO, FILE_INFO_RESPONSE, FILE_PROGRESS_NOTIFY).
 * By hand: java -cp target/classes:<gson jar> stubs.pc.PcPeer <folder> [file to offer]
 */
package stubs.pc;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class PcPeer implements Runnable {
    public final File folder;
    public final DatagramSocket udp;
    public final ServerSocket data;
    /** The answer to the phone's offers. */
    public volatile boolean agree = true;
    /** A file to offer the phone at its next heartbeat. */
    public volatile File offer;
    /** The phone's last answer to an offer ("yes" / "no"). */
    public volatile String answer;
    /** The last file taken whole from the phone. */
    public volatile File received;
    InetAddress phoneIp;
    int phonePort;
    File offered;

    public PcPeer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        InetAddress lo = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(lo, 12036));
        data = new ServerSocket(0, 1, lo);
    }

    public static void main(String[] args) throws IOException {
        PcPeer peer = new PcPeer(new File(args[0]));
        if (args.length > 1) {
            peer.offer = new File(args[1]);
        }
        System.out.println("PcPeer: UDP 127.0.0.1:12036, TCP 127.0.0.1:" + peer.data.getLocalPort() + ", files go to " + args[0]);
        peer.run();
    }

    public void close() throws IOException {
        udp.close();
        data.close();
    }

    public void run() {
        byte[] buf = new byte[4096];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String json = new String(p.getData(), 0, p.getLength(), "UTF-8");
                System.out.println("PcPeer: phone says " + json);
                Map<?, ?> m = new Gson().fromJson(json, Map.class);
                Object msg = m.get("msg");
                if ("SEARCH_PC_BROADCAST".equals(msg)) {
                    phoneIp = p.getAddress();
                    phonePort = Integer.parseInt((String) m.get("p2pport"));
                    send("msg", "SEARCH_PC_RESPONSE", "name", "PcPeer", "p2pport", "" + udp.getLocalPort(), "dport", "" + data.getLocalPort());
                } else if ("SEND_HEARTBEAT".equals(msg)) {
                    send("msg", "SEND_HEARTBEAT_RESPONSE");
                    if (offer != null) {
                        offered = offer;
                        offer = null;
                        send("msg", "SEND_FILE_INFO", "fileName", offered.getName(), "fileSize", "" + offered.length());
                    }
                } else if ("SEND_FILE_INFO".equals(msg)) {
                    String name = (String) m.get("fileName");
                    long size = Long.parseLong((String) m.get("fileSize"));
                    send("msg", "FILE_INFO_RESPONSE", "fileName", name, "fileSize", "" + size, "agree", agree ? "yes" : "no");
                    if (agree) {
                        new Thread(() -> take(new File(folder, new File(name).getName()), size)).start();
                    }
                } else if ("FILE_INFO_RESPONSE".equals(msg)) {
                    answer = (String) m.get("agree");
                    if ("yes".equals(answer)) {
                        File f = offered;
                        new Thread(() -> give(f)).start();
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("PcPeer: stopped, " + e);
        }
    }

    void send(String... keysAndValues) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        byte[] b = new Gson().toJson(map).getBytes("UTF-8");
        udp.send(new DatagramPacket(b, b.length, phoneIp, phonePort));
    }

    /** Reads exactly size bytes from the phone's connection into file, reporting each new percent. */
    void take(File file, long size) {
        try (Socket s = data.accept(); InputStream in = s.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] b = new byte[65536];
            long done = 0;
            long last = -1;
            while (done < size) {
                int n = in.read(b, 0, (int) Math.min(b.length, size - done));
                if (n < 0) {
                    throw new IOException("the phone closed after " + done + " of " + size + " bytes");
                }
                out.write(b, 0, n);
                done += n;
                if (done * 100 / size != last) {
                    last = done * 100 / size;
                    send("msg", "FILE_PROGRESS_NOTIFY", "progress", "" + last);
                }
            }
            received = file;
            System.out.println("PcPeer: received " + file + " (" + size + " bytes)");
        } catch (IOException e) {
            System.out.println("PcPeer: receive failed, " + e);
        }
    }

    /** Writes the offered file on the connection the phone opened. */
    void give(File file) {
        try (Socket s = data.accept(); OutputStream out = s.getOutputStream()) {
            Files.copy(file.toPath(), out);
            System.out.println("PcPeer: sent " + file);
        } catch (IOException e) {
            System.out.println("PcPeer: send failed, " + e);
        }
    }
}
