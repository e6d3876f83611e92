/*
 * Transcodes a video file to H.264 in an MP4 container on a background thread, reporting progress
 * to a hardware activity's handler and binder. The caller sets size, bit rate and an optional
 * separate audio source in the constructor, then runs the task with an input path and an output
 * path. doInBackground decodes the video track onto an output surface, redraws each frame onto the
 * encoder's input surface, and writes the encoded frames to a MediaMuxer. It copies the audio
 * track's samples unchanged, interleaving them behind each written video frame. onPreExecute,
 * onProgressUpdate and onPostExecute send 0, percentages, and then 100 or -200 to the same two
 * sinks.
 */
package app.transcode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.util.Log;

import app.base.util.ResourceHelper;
import cn.calvitec.pro.huawei.activity.HardwareActivity;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;
import common.util.AppUtils;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Stop state and source path live on the shared Transcoder singleton, so a stop request there
 * applies to whichever task is running.
 */
public class TranscodeTask extends AsyncTask<String, Float, Boolean> {

    /**
     * Must be a HardwareActivity.TranscodeCallback; every callback casts it to that type, so any
     * other implementation fails with a ClassCastException.
     */
    public TranscodeListener listener;

    public int width;

    public int height;

    public int bitRate;

    /**
     * Optional separate file for the audio track; when null, audio is read from the input video
     * file itself.
     */
    public String audioPath;

    /**
     * Width, height and bit rate are not applied directly; they are passed to
     * Transcoder.getVideoParams, whose result decides the output format.
     */
    public TranscodeTask(String path, TranscodeListener listener, int width, int height, int bitRate) {
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.audioPath = path;
    }

    /**
     * Runs on the UI thread after doInBackground; a true result reports 100, anything else reports
     * -200. In both cases the activity's pendingResource is released.
     */
    @Override // android.os.AsyncTask
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        TranscodeListener listener = this.listener;
        if (listener != null) {
            // A null result would throw here; doInBackground returns a non-null Boolean on each of
            // its paths.
            if (result.booleanValue()) {
                HardwareActivity.TranscodeCallback callback = (HardwareActivity.TranscodeCallback) listener;
                if (callback != null) {
                    Log.v("HardwareActivity", "doTranscode onSuccess");
                    callback.activity.progressHandler.sendEmptyMessage(100);
                    TranscodeBinderInterface binderInterface = callback.activity.transcodeBinder;
                    if (binderInterface != null) {
                        binderInterface.setHwNaviProgress(100);
                    }
                    ResourceHelper.release(callback.activity.pendingResource);
                    return;
                }
                throw null;
            }
            HardwareActivity.TranscodeCallback callback2 = (HardwareActivity.TranscodeCallback) listener;
            if (callback2 != null) {
                Log.v("HardwareActivity", "doTranscode onFail");
                callback2.activity.progressHandler.sendEmptyMessage(-200);
                TranscodeBinderInterface binderInterface2 = callback2.activity.transcodeBinder;
                if (binderInterface2 != null) {
                    binderInterface2.setHwNaviProgress(-200);
                }
                ResourceHelper.release(callback2.activity.pendingResource);
                return;
            }
            throw null;
        }
    }

    /**
     * Reports 0 before the background work starts, so the handler sees a reset before any
     * percentage arrives.
     */
    @Override // android.os.AsyncTask
    public void onPreExecute() {
        super.onPreExecute();
        TranscodeListener listener = this.listener;
        if (listener != null) {
            HardwareActivity.TranscodeCallback callback = (HardwareActivity.TranscodeCallback) listener;
            if (callback != null) {
                Log.v("HardwareActivity", "doTranscode onStart");
                callback.activity.progressHandler.sendEmptyMessage(0);
                TranscodeBinderInterface binderInterface = callback.activity.transcodeBinder;
                if (binderInterface != null) {
                    binderInterface.setHwNaviProgress(0);
                    return;
                }
                return;
            }
            throw null;
        }
    }

    /**
     * Receives the percentages published from the decode loop and forwards them, truncated to int,
     * to both the handler and the binder when the binder is present.
     */
    @Override // android.os.AsyncTask
    public void onProgressUpdate(Float[] progress) {
        super.onProgressUpdate(progress);
        TranscodeListener listener = this.listener;
        if (listener != null) {
            // Only the first element is used; the decode loop always publishes a one-element
            // array.
            float value = progress[0];
            HardwareActivity.TranscodeCallback callback = (HardwareActivity.TranscodeCallback) listener;
            callback.activity.progressHandler.sendEmptyMessage((int) value);
            TranscodeBinderInterface binderInterface = callback.activity.transcodeBinder;
            if (binderInterface != null) {
                binderInterface.setHwNaviProgress((int) value);
            }
        }
    }

    /**
     * params[0] is the source video and params[1] the output MP4 path; at least two entries are
     * required. Returns false when the source can't be read, when the video parameters have zero
     * width or height, when there is no video track, or when setup or the loop throws.
     */
    @Override // android.os.AsyncTask
    public Boolean doInBackground(String... params) {
        Transcoder transcoder = Transcoder.getInstance();
        String inPath = params[0];
        String outPath = params[1];
        String audioPath = this.audioPath;
        int width = this.width;
        int height = this.height;
        int bitRate = this.bitRate;
        // Stored on the singleton so the final log can report the source length from the same
        // path.
        transcoder.srcPath = inPath;
        File inFile = new File(transcoder.srcPath);
        if (!inFile.canRead()) {
            return Boolean.FALSE;
        }
        // A zero width or height here makes the task return false without opening any codec or
        // muxer.
        Transcoder.VideoParams videoParams = transcoder.getVideoParams(inPath, width, height, bitRate);
        long nowTime = System.currentTimeMillis();
        // One reusable 1 MiB buffer receives each audio sample before it is written to the muxer.
        ByteBuffer audioBuffer = ByteBuffer.allocate(1048576);
        // Cleared before the loop starts; another caller setting it to true ends the loop early,
        // and the result is then still reported as success.
        transcoder.stopRequested = false;
        int videoWidth = videoParams.width;
        if (videoWidth != 0) {
            int videoHeight = videoParams.height;
            if (videoHeight != 0) {
                boolean success = false;
                MediaMuxer muxer = null;
                MediaExtractor videoExtractor = null;
                MediaExtractor audioExtractor = null;
                try {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Created before the extractors so that the finally block can stop and release
                    // it even when a later setup step throws.
                    muxer = new MediaMuxer(outPath, 0);
                    videoExtractor = new MediaExtractor();
                    audioExtractor = new MediaExtractor();
                    videoExtractor.setDataSource(inFile.toString());
                    // Video and audio come from two separate extractors, so each one keeps its own
                    // read position; that lets the audio be read in step with the encoded video
                    // timestamps.
                    if (audioPath != null) {
                        audioExtractor.setDataSource(audioPath);
                    } else {
                        audioExtractor.setDataSource(inFile.toString());
                    }
                    // A negative index means that track was not found; the audio index only
                    // switches audio copying on or off.
                    int videoTrackIndex = transcoder.findTrack(videoExtractor, false);
                    boolean hasAudioTrack = false;
                    int audioTrackIndex = transcoder.findTrack(audioExtractor, true);
                    StringBuilder message = new StringBuilder("convert : videoIndex ");
                    message.append(videoTrackIndex);
                    message.append(",audioIndex ");
                    message.append(audioTrackIndex);
                    Log.v("MediacodecCore", message.toString());
                    if (audioTrackIndex >= 0) {
                        hasAudioTrack = true;
                    }
                    // With no video track, nothing is transcoded and the result is false.
                    if (videoTrackIndex >= 0) {
                        MediaCodec mEncoder = null;
                        InputSurface inputSurface = null;
                        MediaCodec mDecoder = null;
                        OutputSurface outputSurface = null;
                        try {
                            videoExtractor.selectTrack(videoTrackIndex);
                            if (hasAudioTrack) {
                                audioExtractor.selectTrack(audioTrackIndex);
                            }
                            videoExtractor.seekTo(0, 0);
                            if (hasAudioTrack) {
                                audioExtractor.seekTo(0, 0);
                            }
                            MediaFormat inVideoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
                            // Output is always H.264 at the computed size; the decoder's MIME type
                            // can differ, since it is taken from the source format.
                            MediaFormat outVideoFormat = MediaFormat.createVideoFormat("video/avc", videoParams.width, videoParams.height);
                            outVideoFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                            outVideoFormat.setInteger("bitrate", videoParams.bitRate);
                            if (inVideoFormat.containsKey("frame-rate")) {
                                outVideoFormat.setInteger("frame-rate", inVideoFormat.getInteger("frame-rate"));
                            } else {
                                outVideoFormat.setInteger("frame-rate", 25);
                            }
                            outVideoFormat.setInteger("i-frame-interval", 1);
                            outVideoFormat.setInteger("profile", 8);
                            outVideoFormat.setInteger("level", 4096);
                            // Stride is the width plus 32, so 1280 wide gives a stride of 1312;
                            // slice height equals the height.
                            outVideoFormat.setInteger("stride", videoParams.width + 32);
                            outVideoFormat.setInteger("slice-height", videoParams.height);
                            mEncoder = MediaCodec.createEncoderByType("video/avc");
                            // The last argument marks the codec as an encoder; no output surface
                            // is passed because the encoder is fed through its input surface.
                            mEncoder.configure(outVideoFormat, null, null, 1);
                            // The input surface has to be created after configure and made current
                            // before start, so that frames drawn later go into the encoder.
                            inputSurface = new InputSurface(mEncoder.createInputSurface());
                            inputSurface.makeCurrent();
                            mEncoder.start();
                            // Falls back to H.264 when the source format carries no MIME key.
                            String inMime = inVideoFormat.containsKey("mime") ? inVideoFormat.getString("mime") : "video/avc";
                            mDecoder = MediaCodec.createDecoderByType(inMime);
                            outputSurface = new OutputSurface();
                            // Decoded frames are rendered into the output surface's texture rather
                            // than handed back as byte buffers.
                            mDecoder.configure(inVideoFormat, outputSurface.getSurface(), null, 0);
                            mDecoder.start();
                            boolean videoExtractorDone = false;
                            boolean videoEncoderDone = false;
                            long lastAudioTimeUs = 0;
                            // -5 marks a muxer track that has not been added yet; whichever of the
                            // two paths below sees it first adds both tracks and starts the muxer
                            // exactly once.
                            int outputVideoTrackIndex = -5;
                            int outputAudioTrackIndex = -5;
                            // runs until a stop is requested or the encoder reports end of stream
                            while (!transcoder.stopRequested && !videoEncoderDone) {
                                if (!videoExtractorDone) {
                                    int sampleTrackIndex = videoExtractor.getSampleTrackIndex();
                                    if (sampleTrackIndex == videoTrackIndex) {
                                        // A timeout of 0 means no waiting: if no input buffer is
                                        // free this pass, the sample stays in the extractor and is
                                        // tried again on the next outer loop.
                                        int inputIndex = mDecoder.dequeueInputBuffer(0);
                                        if (inputIndex >= 0) {
                                            ByteBuffer inputBuffer = mDecoder.getInputBuffer(inputIndex);
                                            int videoChunkSize = videoExtractor.readSampleData(inputBuffer, 0);
                                            if (videoChunkSize < 0) {
                                                // Flag 4 is the end-of-stream flag, queued with an
                                                // empty buffer once readSampleData has nothing left
                                                // to return.
                                                mDecoder.queueInputBuffer(inputIndex, 0, 0, 0, 4);
                                                videoExtractorDone = true;
                                            } else {
                                                mDecoder.queueInputBuffer(inputIndex, 0, videoChunkSize, videoExtractor.getSampleTime(), 0);
                                                videoExtractor.advance();
                                            }
                                        }
                                    } else if (sampleTrackIndex == -1) {
                                        // An index of -1 means the extractor has no more samples,
                                        // so end of stream is queued the same way.
                                        int inputIndex2 = mDecoder.dequeueInputBuffer(0);
                                        if (inputIndex2 >= 0) {
                                            mDecoder.queueInputBuffer(inputIndex2, 0, 0, 0, 4);
                                            videoExtractorDone = true;
                                        }
                                    }
                                }
                                boolean encoderOutputAvailable = true;
                                boolean decoderOutputAvailable = true;
                                // Drains repeatedly until neither codec has output ready. The
                                // encoder is checked first on each pass, and the decoder only when
                                // the encoder returns -1 (try again later). Both use the same
                                // bufferInfo, so the encoder's values are used up before the
                                // decoder overwrites them.
                                while (encoderOutputAvailable || decoderOutputAvailable) {
                                    int encoderIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 0);
                                    if (encoderIndex == -1) {
                                        encoderOutputAvailable = false;
                                    } else if (encoderIndex == -3) {
                                        // output buffers changed, nothing to do
                                    } else if (encoderIndex == -2) {
                                        MediaFormat newFormat = mEncoder.getOutputFormat();
                                        // Code -2 is the output format change, which carries the
                                        // encoder's codec config; the muxer needs all tracks added
                                        // before start, so audio is added here too.
                                        if (outputVideoTrackIndex == -5) {
                                            outputVideoTrackIndex = muxer.addTrack(newFormat);
                                            if (hasAudioTrack) {
                                                outputAudioTrackIndex = muxer.addTrack(audioExtractor.getTrackFormat(audioTrackIndex));
                                            }
                                            muxer.start();
                                        }
                                    } else {
                                        if (encoderIndex < 0) {
                                            throw new RuntimeException("unexpected result from encoder.dequeueOutputBuffer: " + encoderIndex);
                                        }
                                        ByteBuffer outputBuffer = mEncoder.getOutputBuffer(encoderIndex);
                                        if (outputBuffer == null) {
                                            throw new RuntimeException("encoderOutputBuffer " + encoderIndex + " was null");
                                        }
                                        // Buffers of size 0 or 1 are not written, but their flags
                                        // still end the loop below.
                                        if (bufferInfo.size > 1) {
                                            // Flag 2 marks codec config data. It is only used when
                                            // the format change has not already added the tracks,
                                            // and it is never written as a sample.
                                            if ((bufferInfo.flags & 2) != 0) {
                                                if (outputVideoTrackIndex == -5) {
                                                    byte[] csd = new byte[bufferInfo.size];
                                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                                    outputBuffer.position(bufferInfo.offset);
                                                    outputBuffer.get(csd);
                                                    // split the codec config at the last 00 00 00 01 start code
                                                    ByteBuffer csd0 = null;
                                                    ByteBuffer csd1 = null;
                                                    // Scans backward so the last start code is found.
                                                    // With 30 config bytes and a last start code at
                                                    // bytes 18 to 21, i is 21 and the split is 18, so
                                                    // csd-0 gets 18 bytes and csd-1 gets 12. Since i
                                                    // stops above 3, a start code at offset 0 is never
                                                    // matched.
                                                    for (int i = bufferInfo.size - 1; i > 3; i--) {
                                                        if (csd[i] == 1 && csd[i - 1] == 0 && csd[i - 2] == 0 && csd[i - 3] == 0) {
                                                            int splitIndex = i - 3;
                                                            csd0 = ByteBuffer.allocate(splitIndex);
                                                            csd1 = ByteBuffer.allocate(bufferInfo.size - splitIndex);
                                                            csd0.put(csd, 0, splitIndex).position(0);
                                                            csd1.put(csd, splitIndex, bufferInfo.size - splitIndex).position(0);
                                                            break;
                                                        }
                                                    }
                                                    Log.v("MediacodecCore", "convert : come here.");
                                                    MediaFormat newVideoFormat = MediaFormat.createVideoFormat("video/avc", videoParams.width, videoParams.height);
                                                    // When no split was found, the track is added
                                                    // without csd buffers.
                                                    if (csd0 != null && csd1 != null) {
                                                        newVideoFormat.setByteBuffer("csd-0", csd0);
                                                        newVideoFormat.setByteBuffer("csd-1", csd1);
                                                    }
                                                    outputVideoTrackIndex = muxer.addTrack(newVideoFormat);
                                                    if (hasAudioTrack) {
                                                        outputAudioTrackIndex = muxer.addTrack(audioExtractor.getTrackFormat(audioTrackIndex));
                                                    }
                                                    muxer.start();
                                                }
                                            } else {
                                                // Written with the encoder's buffer and bufferInfo,
                                                // which assumes a muxer track has already been
                                                // added. Audio then catches up to this frame's time,
                                                // so the output stays interleaved in time order.
                                                muxer.writeSampleData(outputVideoTrackIndex, outputBuffer, bufferInfo);
                                                // interleave audio samples up to the timestamp of the written video frame
                                                if (hasAudioTrack) {
                                                    // Each read comes before advance(). The loop ends
                                                    // when the extractor has no more samples or the last
                                                    // audio time passes the video frame time.
                                                    while (bufferInfo.presentationTimeUs > lastAudioTimeUs) {
                                                        int chunkSize = audioExtractor.readSampleData(audioBuffer, 0);
                                                        if (chunkSize < 0) {
                                                            break;
                                                        }
                                                        if (chunkSize == 0) {
                                                            audioExtractor.advance();
                                                            continue;
                                                        }
                                                        // Each audio sample keeps its source timestamp; if a
                                                        // sample runs past the video frame, the next frame's
                                                        // check stops audio until video catches up.
                                                        lastAudioTimeUs = audioExtractor.getSampleTime();
                                                        MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                                                        audioBufferInfo.offset = 0;
                                                        audioBufferInfo.size = chunkSize;
                                                        audioBufferInfo.presentationTimeUs = lastAudioTimeUs;
                                                        muxer.writeSampleData(outputAudioTrackIndex, audioBuffer, audioBufferInfo);
                                                        audioExtractor.advance();
                                                    }
                                                }
                                            }
                                        }
                                        // Set from flag 4 on every encoder buffer, including
                                        // skipped and config ones, so end of stream ends the outer
                                        // loop even on an empty buffer.
                                        videoEncoderDone = (bufferInfo.flags & 4) != 0;
                                        mEncoder.releaseOutputBuffer(encoderIndex, false);
                                    }
                                    // the decoder is drained only while the encoder has no output
                                    if (encoderIndex == -1) {
                                        // Reached only while the encoder has nothing to give, so
                                        // the encoder's queue is emptied before more frames are
                                        // fed into it.
                                        int decoderIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 0);
                                        if (decoderIndex == -1) {
                                            decoderOutputAvailable = false;
                                        } else if (decoderIndex == -3) {
                                            // output buffers changed, nothing to do
                                        } else if (decoderIndex == -2) {
                                            Log.e("MediacodecCore", "newFormat = " + mDecoder.getOutputFormat());
                                        } else {
                                            if (decoderIndex < 0) {
                                                throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + decoderIndex);
                                            }
                                            // An empty decoder buffer is released without
                                            // rendering, so no frame is drawn and no progress is
                                            // published for it.
                                            boolean doRender = bufferInfo.size != 0;
                                            mDecoder.releaseOutputBuffer(decoderIndex, doRender);
                                            if (doRender) {
                                                boolean frameFailed;
                                                try {
                                                    outputSurface.awaitNewImage();
                                                    frameFailed = false;
                                                } catch (Exception e) {
                                                    Log.e("MediacodecCore", e.getMessage());
                                                    frameFailed = true;
                                                }
                                                if (!frameFailed) {
                                                    outputSurface.drawImage(false);
                                                    // The decoder timestamp in microseconds is
                                                    // multiplied by 1000, which gives nanoseconds for
                                                    // the encoder frame.
                                                    inputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
                                                    // Percentage of duration reached: a frame at 5000000
                                                    // with a duration of 10000000 gives 50.0, which
                                                    // onProgressUpdate sends as 50.
                                                    publishProgress(new Float[]{(float) bufferInfo.presentationTimeUs / videoParams.duration * 100.0f});
                                                    inputSurface.swapBuffers();
                                                }
                                            }
                                            // Decoder end of stream is passed on to the encoder
                                            // through signalEndOfInputStream, because a
                                            // surface-fed encoder takes no queued end-of-stream
                                            // buffer; the encoder then returns its own flag 4.
                                            if ((bufferInfo.flags & 4) != 0) {
                                                Log.e("MediacodecCore", "decoder stream end");
                                                mEncoder.signalEndOfInputStream();
                                                decoderOutputAvailable = false;
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached after the encoder's end of stream or after a stop request;
                            // both count as success.
                            success = true;
                        } catch (Exception e2) {
                            Log.e("MediacodecCore", e2.getMessage());
                            success = false;
                        }
                        // Codec cleanup runs after either outcome of the inner try: surfaces
                        // first, then decoder, then encoder. Extractors and the muxer are left to
                        // the outer finally.
                        videoExtractor.unselectTrack(videoTrackIndex);
                        if (hasAudioTrack) {
                            audioExtractor.unselectTrack(audioTrackIndex);
                        }
                        if (outputSurface != null) {
                            outputSurface.release();
                        }
                        if (inputSurface != null) {
                            inputSurface.release();
                        }
                        if (mDecoder != null) {
                            mDecoder.stop();
                            mDecoder.release();
                        }
                        if (mEncoder != null) {
                            mEncoder.stop();
                            mEncoder.release();
                        }
                    } else {
                        success = false;
                    }
                } catch (Exception e2) {
                    Log.e("MediacodecCore", e2.getMessage());
                    success = false;
                } finally {
                    if (videoExtractor != null) {
                        videoExtractor.release();
                    }
                    if (audioExtractor != null) {
                        audioExtractor.release();
                    }
                    // stop throws if the muxer was never started, as when setup failed before a
                    // track was added; that is logged and release still runs.
                    if (muxer != null) {
                        try {
                            muxer.stop();
                        } catch (Exception e3) {
                            Log.e("MediacodecCore", e3.getMessage());
                        }
                        muxer.release();
                    }
                    Log.e("MediacodecCore", AppUtils.newBuilder("time = ").append(System.currentTimeMillis() - nowTime).toString());
                }
                Log.e("MediacodecCore", AppUtils.newBuilder("original file length = ").append(new File(transcoder.srcPath).length()).toString());
                Log.e("MediacodecCore", "target file length = " + new File(outPath).length());
                Log.e("MediacodecCore", "" + inFile.getPath());
                // Reports only the success flag; the logs above give timing and the input and
                // output file sizes.
                return Boolean.valueOf(success);
            }
        }
        // Reached when the computed video width or height is zero.
        return Boolean.FALSE;
    }
}
