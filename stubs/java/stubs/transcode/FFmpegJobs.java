/*
 * Stands in for the work of the native library "transcode": stubs/native/transcode.c binds the
 * native methods of cn.calvitec.pro.huawei.transcode.Transcode to this class. Each job runs
 * Debian's ffmpeg or ffprobe on a new thread and reports through the service's probeCallback
 * (one call per field, by code), progressCallback (0 to 99, then 100 done or stopped, -200
 * failed) and exitThreadCallback. A stop that comes before ffmpeg starts ends the job the same way.
 */
package stubs.transcode;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class FFmpegJobs {

    public static volatile Process process;
    public static volatile boolean stopped;
    public static volatile Thread attached;

    static native void closeFd(int fd);

    public static int start(Object service, String[] options, int type, boolean probe, boolean attach) {
        List<String> args = new ArrayList<>();
        List<Integer> fds = new ArrayList<>();
        for (int i = 0; i < type; i++) {
            String arg = options[i];
            if (arg.startsWith("file://parcelFd:")) {
                int fd = Integer.parseInt(arg.substring(16));
                fds.add(fd);
                arg = fd > 0 ? "/proc/" + ProcessHandle.current().pid() + "/fd/" + fd : "";
            }
            args.add(arg);
        }
        stopped = false;
        Thread thread = new Thread(() -> {
            try {
                if (probe) {
                    probe(service, args);
                } else {
                    transcode(service, args);
                }
            } finally {
                for (int fd : fds) {
                    if (fd > 0) {
                        closeFd(fd);
                    }
                }
            }
        }, "transcode");
        if (attach) {
            attached = thread;
        }
        thread.start();
        return 0;
    }

    public static int join() throws InterruptedException {
        Thread thread = attached;
        if (thread != null && thread != Thread.currentThread()) {
            thread.join();
        }
        return 0;
    }

    public static synchronized int exit() {
        stopped = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
        return 0;
    }

    static synchronized Process run(List<String> args, String... global) throws Exception {
        if (stopped) {
            throw new InterruptedException("stopped");
        }
        List<String> cmd = new ArrayList<>(args);
        cmd.addAll(1, List.of(global));
        return process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    static void callback(Object service, String name, Object... values) {
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                try {
                    m.invoke(service, values);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
    }

    static String get(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static void send(Object service, int code, String value) {
        if (value != null && !value.isEmpty()) {
            callback(service, "probeCallback", code, value);
        }
    }

    static void probe(Object service, List<String> args) {
        callback(service, "probeCallback", 0, "");
        JsonObject root;
        try {
            Process p = run(args, "-v", "error", "-of", "json");
            root = JsonParser.parseReader(new InputStreamReader(p.getInputStream())).getAsJsonObject();
            if (p.waitFor() != 0 || !root.has("format")) {
                root = null;
            }
        } catch (Exception e) {
            root = null;
        }
        if (root == null) {
            callback(service, "probeCallback", -200, "");
            return;
        }
        JsonObject format = root.getAsJsonObject("format");
        JsonObject video = null, audio = null;
        if (root.has("streams")) {
            for (JsonElement e : root.getAsJsonArray("streams")) {
                JsonObject s = e.getAsJsonObject();
                if (video == null && "video".equals(get(s, "codec_type"))) {
                    video = s;
                } else if (audio == null && "audio".equals(get(s, "codec_type"))) {
                    audio = s;
                }
            }
        }
        String duration = get(format, "duration"), size = get(format, "size"), bitRate = get(format, "bit_rate");
        double seconds = duration == null ? 0 : Double.parseDouble(duration);
        long whole = (long) seconds;
        send(service, 11, get(format, "format_name"));
        if (duration != null) {
            send(service, 12, String.valueOf((long) Math.ceil(seconds)));
            send(service, 13, String.format("%02d:%02d:%02d", whole / 3600, whole / 60 % 60, whole % 60));
            send(service, 17, String.valueOf(Math.round(seconds * 1000)));
        }
        send(service, 14, size);
        send(service, 15, bitRate);
        send(service, 16, bitRate != null || size == null || seconds <= 0 ? bitRate : String.valueOf((long) (Long.parseLong(size) * 8 / seconds)));
        if (video != null) {
            send(service, 20, get(video, "codec_name"));
            send(service, 21, get(video, "width"));
            send(service, 22, get(video, "height"));
            String rate = get(video, "avg_frame_rate");
            if (rate == null || rate.startsWith("0/")) {
                rate = get(video, "r_frame_rate");
            }
            String[] nd = rate == null ? new String[0] : rate.split("/");
            if (nd.length == 2 && Double.parseDouble(nd[1]) > 0) {
                double fps = Double.parseDouble(nd[0]) / Double.parseDouble(nd[1]);
                String text = new BigDecimal(fps).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                send(service, 24, text);
                send(service, 51, text);
                send(service, 52, String.valueOf(Math.round(fps)));
            }
            send(service, 26, get(video, "nb_frames"));
        }
        if (audio != null) {
            send(service, 30, get(audio, "codec_name"));
            send(service, 31, get(audio, "channels"));
        }
        if (video != null) {
            String rotate = get(video.getAsJsonObject("tags"), "rotate");
            if (rotate == null && video.has("side_data_list")) {
                for (JsonElement e : video.getAsJsonArray("side_data_list")) {
                    String r = get(e.getAsJsonObject(), "rotation");
                    if (r != null) {
                        // The display matrix turns counter-clockwise; the rotate tag is clockwise.
                        rotate = String.valueOf((360 - (int) Double.parseDouble(r)) % 360);
                    }
                }
            }
            send(service, 33, "0".equals(rotate) ? null : rotate);
        }
        if (audio != null) {
            send(service, 36, get(audio, "bit_rate"));
        }
        callback(service, "probeCallback", 100, "");
    }

    static double seconds(String time) {
        double t = 0;
        for (String part : time.split(":")) {
            t = t * 60 + Double.parseDouble(part);
        }
        return t;
    }

    static void transcode(Object service, List<String> args) {
        callback(service, "progressCallback", 0);
        boolean ok;
        try {
            double total = 0;
            int t = args.indexOf("-t"), i = args.indexOf("-i");
            if (t > 0) {
                total = seconds(args.get(t + 1));
            } else if (i > 0) {
                Process p = run(List.of("ffprobe", "-show_entries", "format=duration", "-of", "csv=p=0", args.get(i + 1)), "-v", "error");
                String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
                if (p.waitFor() == 0 && line != null && !line.startsWith("N/A")) {
                    total = Double.parseDouble(line);
                }
            }
            Process p = run(args, "-nostdin", "-v", "error", "-nostats", "-progress", "pipe:1");
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            int last = 0;
            for (String line; (line = reader.readLine()) != null; ) {
                if (total > 0 && line.matches("out_time_us=\\d+")) {
                    int percent = (int) Math.min(99, Long.parseLong(line.substring(12)) / total / 1e4);
                    if (percent > last) {
                        callback(service, "progressCallback", last = percent);
                    }
                }
            }
            ok = p.waitFor() == 0 || stopped;
        } catch (Exception e) {
            ok = stopped;
        }
        callback(service, "progressCallback", ok ? 100 : -200);
        callback(service, "exitThreadCallback");
    }
}
