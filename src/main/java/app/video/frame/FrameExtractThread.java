/*
 * Decodes still frames from the first video track of a file on its own handler thread and turns
 * them into scaled, rotated ARGB bitmaps. setDataSource runs on the caller's thread and must come
 * first: it picks the track, chooses a YUV colour format and starts a decoder that has no output
 * surface. extractFrames and extractFrameAt post tasks to this thread. Each task flushes the codec
 * and calls extractFrame, which seeks back to a sync sample and feeds samples until it accepts an
 * output. That output's Image goes to a YuvUtils converter chosen by colorFormat. release sets the
 * shared volatile stopped flag and posts teardown behind any queued tasks.
 */
package app.video.frame;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.calvitec.editor.transcode.YuvUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FrameExtractThread extends HandlerThread {
    private static final String TAG = "ExtractFrameThread";
    /**
     * Created in setDataSource, and set back to null on setup failure or by release's posted task.
     */
    public MediaCodec codec;
    public MediaExtractor extractor;
    public final Handler handler;
    public MediaFormat format;
    /**
     * Volatile so that a release call from another thread is seen by the decode loop in
     * extractFrame; nothing here sets it back to false.
     */
    public volatile boolean stopped;
    /**
     * Holds the last posted single-frame task so the next extractFrameAt call can drop it if it
     * has not run yet; rapid seeks then collapse to the latest one.
     */
    public Runnable seekRunnable;
    /**
     * Holds extractFrameAt's timeMs as given. The task multiplies it by 1000 when it runs, so it
     * uses whatever the latest call stored.
     */
    public long seekTimeUs;
    /**
     * Result of selectColorFormat. extractFrame uses it to choose the converter for YUV_420_888
     * images.
     */
    public int colorFormat;
    /**
     * extractFrames replaces this with its list of target times, in the same unit as its startMs
     * and endMs.
     */
    public ArrayList<Integer> timestampsUs = new ArrayList();
    /**
     * Computed as (endMs - startMs) / frames with integer division; for example, 0 to 1000 with 4
     * frames gives 250.
     */
    public long frameIntervalUs;

    // Picks the first YUV420 colour format (19, 20, 21 or 39) the decoder supports, else the
    // flexible format if listed, 0 if none.
    public final int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        int result = 0;
        boolean flexible = false;
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

        // The decoder's own list order decides: the first of the four codes to appear wins,
        // whatever its value.
        for(int i = 0; i < capabilities.colorFormats.length; ++i) {
            int colorFormat = capabilities.colorFormats[i];
            if (colorFormat == 19 || colorFormat == 20 || colorFormat == 21 || colorFormat == 39) {
                result = colorFormat;
                break;
            }
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                flexible = true;
        }
        // For example, a list of [flexible, 21] yields 21, while [flexible] alone yields the
        // flexible constant.
        if (result == 0 && flexible)
            result = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

        // Only logs the choice and does not change the result.
        switch(result) {
            case 19:
                Log.d(TAG, "COLOR_FormatYUV420Planar");
                break;
            case 20:
                Log.d(TAG, "COLOR_FormatYUV420PackedPlanar");
                break;
            case 21:
                Log.d(TAG, "COLOR_FormatYUV420SemiPlanar");
                break;
            case 39:
                Log.d(TAG, "COLOR_FormatYUV420PackedSemiPlanar");
                break;
            // This literal equals COLOR_FormatYUV420Flexible.
            case 2135033992:
                Log.d(TAG, "COLOR_FormatYUV420Flexible");
        }

        // A result of 0 means no supported format was found. setDataSource still writes it into
        // the track format.
        return result;
    }

    /**
     * start is in microseconds. Returns null with no data source, when the first plane has no
     * buffer, when stopped, or when the end-of-stream output carries no image.
     */
    public Bitmap extractFrame(long start, int ratio, FrameCallback callback) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        if(format == null){
            Log.v(TAG,"Please setDataSource first");
            return null;
        }

        int rotation = 0;
        // Comes from the track format and is passed to every converter, which swap output width
        // and height for 90 and 270.
        if(format.containsKey("rotation-degrees"))
            rotation = format.getInteger("rotation-degrees");
        boolean isEOF = false;
        boolean hasFrame = false;
        // Tracks the time of the last queued input sample, not the output's
        // info.presentationTimeUs. The first output dequeued after an input at or past start is
        // therefore accepted.
        long timestamp = -1;
        // Seeking to the previous sync sample lets decoding begin at a key frame. For example,
        // with key frames every 2 s and a start of 3.5 s, reading begins at 2 s. Earlier outputs
        // are released unconverted.
        extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        Bitmap frameBitmap = null;

        while (!hasFrame && !stopped) {
            int index;

            if (!isEOF) {
                // Zero timeouts make both dequeue calls non-blocking, so the loop polls instead of
                // waiting.
                index = this.codec.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer byteBuffer = this.codec.getInputBuffer(index);
                    int size = extractor.readSampleData(byteBuffer, 0);
                    if (size < 0) {
                        // An empty buffer flagged end-of-stream. isEOF then stops further input so
                        // the decoder can drain its remaining frames.
                        this.codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isEOF = true;
                    } else {
                        timestamp = extractor.getSampleTime();
                        this.codec.queueInputBuffer(index, 0, size, timestamp, 0);
                        // Once advance() reports no more samples, the next read returns -1 and
                        // queues end-of-stream.
                        extractor.advance();
                    }
                }
            }

            index = this.codec.dequeueOutputBuffer(info, 0L);
            if (index >= 0) {
                if (timestamp >= start || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    hasFrame = true;
                    // A zero-size end-of-stream output carries no picture, so hasFrame ends the
                    // loop while frameBitmap stays null.
                    boolean doRender = (info.size != 0);
                    if (doRender) {
                        Image img = this.codec.getOutputImage(index);
                        try {
                            if (img == null) {
                                Log.v(TAG,"onImageAvailable : img is null");
                            } else {
                                // The finally block still closes img on this return.
                                if (img.getPlanes()[0].getBuffer() == null) {
                                    return null;
                                }

                                // Non-YUV_420_888 images go straight to the planar converter. For
                                // YUV_420_888 images, the colour format chosen at setup picks the
                                // converter.
                                if (img.getFormat() != ImageFormat.YUV_420_888) {
                                    frameBitmap = convertYuv420PlanarToBitmap(img, ratio, rotation);
                                }else {
                                    // For the flexible format, a chroma pixel stride of 1 means
                                    // separate U and V planes; any other stride is handled as
                                    // interleaved NV12. With colorFormat 0 no branch matches and
                                    // frameBitmap stays null.
                                    if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                                        frameBitmap = convertYuv420PlanarToBitmap(img, ratio, rotation);
                                    else if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                                        frameBitmap = convertNv12ToBitmap(img, ratio, rotation);
                                    else if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                                        frameBitmap = convertYuv420PackedToBitmap(img, ratio, rotation);
                                    else if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                                        frameBitmap = convertNv21ToBitmap(img, ratio, rotation);
                                    else if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                                        frameBitmap = img.getPlanes()[1].getPixelStride() == 1
                                                ? convertYuv420PlanarToBitmap(img, ratio, rotation)
                                                : convertNv12ToBitmap(img, ratio, rotation);
                                }
                                // The callback receives 0 as the presentation time, not the
                                // frame's time.
                                if(callback != null && frameBitmap != null)
                                    callback.onFrame(frameBitmap,0);
                            }
                        }catch (Exception e){
                            // Any failure in conversion or in onFrame, including its
                            // InterruptedException, is only printed. The method then returns
                            // whatever frameBitmap holds.
                            e.printStackTrace();
                        }finally {
                            if(img != null)
                                img.close();
                        }
                    }
                }
                // Every dequeued output, accepted or not, goes back to the codec. With no surface
                // configured, render=true only returns the buffer.
                this.codec.releaseOutputBuffer(index, true);
            }
            // With no output ready, the loop keeps draining until the end-of-stream output arrives.
        }

        return frameBitmap;
    }

    /**
     * Each dimension is divided by downRatio, at 4 bytes per pixel. For example, 1920x1080 with
     * ratio 2 gives 960x540 and a 2,073,600-byte array.
     */
    public final Bitmap convertYuv420PlanarToBitmap(Image img, int downRatio, int rotation) {
        int ww = img.getWidth() / downRatio;
        int hh = img.getHeight() / downRatio;
        int width = img.getWidth();
        int height = img.getHeight();
        Bitmap bitmap = null;
        Image.Plane[] images = img.getPlanes();
        byte[] data = new byte[width/downRatio * height/downRatio * 4];
        // The converter fills data from the three planes using their row strides. Pixel strides
        // are not passed.
        YuvUtils.yuvI420ToABGRWithScale(data, images[0].getBuffer(), images[0].getRowStride(), images[1].getBuffer(),
                images[1].getRowStride(), images[2].getBuffer(), images[2].getRowStride(), width, height, downRatio, rotation);

        // For 90 or 270 the bitmap is hh wide and ww tall. The pixel count is the same either way,
        // so data fits copyPixelsFromBuffer.
        if (rotation == 90 || rotation == 270)
            bitmap = Bitmap.createBitmap(hh, ww, Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        return bitmap;
    }

    /**
     * Same steps as the planar path, but passes luma plus plane 1 as the start of interleaved
     * chroma.
     */
    public final Bitmap convertNv12ToBitmap(Image img, int downRatio, int rotation) {
        int ww = img.getWidth() / downRatio;
        int hh = img.getHeight() / downRatio;
        int width = img.getWidth();
        int height = img.getHeight();
        Bitmap bitmap = null;
        Image.Plane[] images = img.getPlanes();
        byte[] data = new byte[width/downRatio * height/downRatio * 4];
        YuvUtils.yuvNV12ToABGRWithScale(data, images[0].getBuffer(), images[0].getRowStride(), images[1].getBuffer(),
                images[1].getRowStride(), width, height, downRatio, rotation);

        if (rotation == 90 || rotation == 270)
            bitmap = Bitmap.createBitmap(hh, ww, Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        return bitmap;
    }

    /**
     * Passes plane 2 as the start of interleaved chroma to the NV21 routine.
     */
    public final Bitmap convertNv21ToBitmap(Image img, int downRatio, int rotation) {
        int ww = img.getWidth() / downRatio;
        int hh = img.getHeight() / downRatio;
        int width = img.getWidth();
        int height = img.getHeight();
        Bitmap bitmap = null;
        Image.Plane[] images = img.getPlanes();
        byte[] data = new byte[width/downRatio * height/downRatio * 4];
        YuvUtils.yuvNV21ToABGRWithScale(data, images[0].getBuffer(), images[0].getRowStride(), images[2].getBuffer(),
                images[2].getRowStride(), width, height, downRatio, rotation);

        if (rotation == 90 || rotation == 270)
            bitmap = Bitmap.createBitmap(hh, ww, Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        return bitmap;
    }

    /**
     * Makes the same I420 call as convertYuv420PlanarToBitmap, using the Image's three planes.
     */
    public final Bitmap convertYuv420PackedToBitmap(Image img, int downRatio, int rotation) {
        int ww = img.getWidth() / downRatio;
        int hh = img.getHeight() / downRatio;
        int width = img.getWidth();
        int height = img.getHeight();
        Bitmap bitmap = null;
        Image.Plane[] images = img.getPlanes();
        byte[] data = new byte[width/downRatio * height/downRatio * 4];
        YuvUtils.yuvI420ToABGRWithScale(data, images[0].getBuffer(), images[0].getRowStride(), images[1].getBuffer(),
                images[1].getRowStride(), images[2].getBuffer(), images[2].getRowStride(), width, height, downRatio, rotation);

        if (rotation == 90 || rotation == 270)
            bitmap = Bitmap.createBitmap(hh, ww, Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        return bitmap;
    }


    /**
     * onFrame receives each converted bitmap. onProgress is called by extractFrames after each
     * target.
     */
    public interface FrameCallback {
        void onFrame(Bitmap frame, long presentationTimeUs) throws InterruptedException;
        void onProgress(int frame, int total);
    }

    /**
     * start() must run before getLooper(), which waits until the thread's looper exists, so the
     * handler posts to this thread.
     */
    public FrameExtractThread() {
        super("ExtractFrameThread");
        start();

        handler = new Handler(getLooper());
        extractor = new MediaExtractor();
        stopped = false;
    }

    /**
     * Selects the first track whose mime contains "video". The decoder has no output surface, so
     * frames are read back as Images. Errors are logged and leave codec and format null.
     */
    public void setDataSource(String filePath){
        try {
            this.extractor.setDataSource(filePath);

            // Only the first matching track is selected, so readSampleData returns only that
            // track's samples.
            for (int i = 0; i < this.extractor.getTrackCount(); i++) {
                MediaFormat format = this.extractor.getTrackFormat(i);
                String mimeType = format.getString("mime");

                if (mimeType.contains("video")) {
                    this.format = format;
                    this.extractor.selectTrack(i);
                    break;
                }
            }

            if(format == null) {
                Log.v(TAG,"setDataSource : Can not get video format");
                return;
            }

            String mime = format.getString("mime");
            codec = MediaCodec.createDecoderByType(mime);
            colorFormat = selectColorFormat(codec.getCodecInfo(),mime);
            // The chosen format, even 0, is written into the track format before configure, so the
            // decoder is asked for it.
            format.setInteger("color-format",colorFormat);
            codec.configure(format, null, null, 0);
            codec.start();
        }catch (Exception e){
            e.printStackTrace();
            Log.v(TAG,"setDataSource exception , " + e.getMessage());
            if (codec != null) {
                codec.release();
                codec = null;
            }
            format = null;
        }
    }

    /**
     * Builds frames+1 targets, and the last is exactly endMs; for example, 0 to 1000 with frames 4
     * gives 0, 250, 500, 750, 1000. A frames value of 0 throws ArithmeticException on the
     * division.
     */
    public void extractFrames(long startMs, long endMs, final int frames, final int downRatio, final FrameCallback callback) {
        frameIntervalUs = (endMs - startMs) / (long)frames;
        final ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i <= frames; i++) {
            if (i == frames)
                list.add((int)endMs);
            else
                list.add((int)(startMs + i * frameIntervalUs));
        }
        timestampsUs = list;
        // All targets run in order within one posted task. Each flush discards decoder state from
        // the previous seek before the millisecond target is converted to microseconds.
        handler.post(new Runnable() {
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        if (codec != null)
                            codec.flush();
                        extractFrame(((Integer)list.get(i)).intValue() * 1000L, downRatio, callback);
                        // Receives the zero-based index and the list size, so the final call
                        // reports total-1 of total.
                        callback.onProgress(i, list.size());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void extractFrameAt(long timeMs, final int downRatio, final FrameCallback callback) {
        // Drops a pending earlier seek so only the newest request decodes.
        handler.removeCallbacks(seekRunnable);
        seekRunnable = new Runnable() {
            public void run() {
                try {
                    if (codec != null)
                        codec.flush();
                    // Reads seekTimeUs when the task runs, not when it was posted.
                    extractFrame(seekTimeUs * 1000, downRatio, callback);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        seekTimeUs = timeMs;
        handler.post(seekRunnable);
    }

    public void release() {
        // Setting stopped makes a running extractFrame loop exit. The thread's looper is not quit
        // here. The codec and extractor are released on this thread after queued work.
        if (!stopped)
            stopped = true;
        // Queued extraction tasks run before this teardown, but their loops exit at once because
        // stopped is already set.
        handler.post(new Runnable() {
            public void run() {
                format = null;
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
            }
        });
    }
}
