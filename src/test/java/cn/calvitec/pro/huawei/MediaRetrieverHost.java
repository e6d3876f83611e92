/*
 * Replaces MediaMetadataRetriever under Robolectric by shelling out. A setDataSource call records
 * a file path in the path field, and each later extractMetadata or getFrameAtTime call runs a
 * command against that path, so a data source must be set first. run is the single process helper,
 * also used by the tests to build and probe clips.
 */
package cn.calvitec.pro.huawei;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's MediaMetadataRetriever: it reads the file as the system's does, through Debian's
 * ffprobe (duration, width, height, bit rate) and ffmpeg (a frame). Registered for every test in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaRetrieverHost {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws Exception {
        // The descriptor's contents are copied to a temporary file because the command-line tools
        // take file names.
        File copy = File.createTempFile("retriever", ".media");
        Files.copy(new FileInputStream(fd), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        path = copy.getPath();
    }

    @Implementation
    protected String extractMetadata(int key) throws Exception {
        Map<String, String> v = new HashMap<>();
        for (String line : run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration,bit_rate", "-of", "default=nw=1", path).split("\n")) {
            // Each "key=value" line splits at its first '='. The greedy pattern strips from there
            // to the end to leave the key, and the lazy one strips up to it to leave the value,
            // e.g. duration=1.900000 gives "1.900000".
            v.put(line.replaceAll("=.*", ""), line.replaceAll(".*?=", ""));
        }
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                // Seconds become whole milliseconds, e.g. 1.9 gives "1900"; with no duration line
                // the result is null.
                return v.containsKey("duration") ? String.valueOf(Math.round(Double.parseDouble(v.get("duration")) * 1000)) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return v.get("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return v.get("height");
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return v.get("bit_rate");
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime() throws Exception {
        return getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) throws Exception {
        File png = File.createTempFile("frame", ".png");
        // Negative times are clamped to 0 and microseconds become seconds, e.g. 1500000 gives
        // "1.5".
        run("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(Math.max(timeUs, 0) / 1e6), "-i", path,
                "-frames:v", "1", png.getPath());
        return png.length() > 0 ? BitmapFactory.decodeFile(png.getPath()) : null;
    }

    /** Runs a program and returns what it printed. */
    public static String run(String... command) throws Exception {
        // stderr is merged into stdout and read in full before waitFor, so no pipe fills and
        // stalls the process. A non-zero exit throws with the command and its output.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + out);
        }
        return out;
    }
}
