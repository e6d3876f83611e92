package app.transcode;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;

/** The one MediaCodec transcode job of the app: its source and its stop request. */
public class Transcoder {

    private static Transcoder instance;

    public String srcPath;

    public volatile boolean stopRequested;

    public static synchronized Transcoder getInstance() {
        if (instance == null) {
            instance = new Transcoder();
        }
        return instance;
    }

    public static class VideoParams {
        public int width;
        public int height;
        public int bitRate;
        public long duration;
    }

    /** The requested size and rate with the source's video duration (us); 0x0 when no video track can be read. */
    public VideoParams getVideoParams(String inPath, int width, int height, int bitRate) {
        VideoParams params = new VideoParams();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(inPath);
            int track = findTrack(extractor, false);
            if (track >= 0) {
                MediaFormat format = extractor.getTrackFormat(track);
                params.width = width;
                params.height = height;
                params.bitRate = bitRate;
                params.duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            }
        } catch (IOException e) {
            Log.e("MediacodecCore", "getVideoParams " + inPath, e);
        } finally {
            extractor.release();
        }
        return params;
    }

    /** Index of the first audio (or video) track, -1 if there is none. */
    public int findTrack(MediaExtractor extractor, boolean audio) {
        String prefix = audio ? "audio/" : "video/";
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
