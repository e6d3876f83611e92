/*
 * Crops the image in a CropImageView off the UI thread, saves it, then starts an ffmpeg job for
 * the cover screen. run sets the view's cropping flag and crops. It posts the bitmap to the result
 * callback on the view's handler and saves the bitmap to the uri. It then posts a second runnable
 * that reads the CoverActivity and, depending on its intervalMs, either renders the cover into a
 * short clip or attaches it to the video as a cover picture. Both commands are written into the
 * activity's shared commandArgs and argCount and passed to its transcode binder; the cropping flag
 * is cleared whether or not an error occurs.
 */
package app.crop;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import app.crop.callback.CropCallback;
import app.crop.callback.CropResultCallback;
import app.ui.listener.CoverCropErrorListener;
import app.util.FileUtils;

import cn.calvitec.pro.huawei.activity.CoverActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.crop.CropImageView;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

import java.util.Arrays;

import common.util.AppUtils;

public class CropTask implements Runnable {
    /**
     * When not null this must be a CoverCropErrorListener, because the save-success runnable casts
     * it to reach the activity.
     */
    public final CropCallback successCallback;
    /**
     * Receives the cropped bitmap on the handler's thread; may be null.
     */
    public final CropResultCallback callback;
    /**
     * Destination passed to saveCroppedBitmap.
     */
    public final Uri uri;
    public final CropImageView cropView;

    public CropTask(CropImageView cropImageView, CropResultCallback shareContent, Uri sourceUri, CropCallback successCallback) {
        this.cropView = cropImageView;
        this.callback = shareContent;
        this.uri = sourceUri;
        this.successCallback = successCallback;
    }

    @Override
    public void run() {
        // The outer finally clears the cropping flag even if an error notifier itself throws.
        try {
            // Declared outside the inner try so the catch can tell a crop failure (still null)
            // from a save failure.
            Bitmap bitmap = null;
            try {
                cropView.cropping.set(true);
                bitmap = CropImageView.cropBitmap(cropView);
                // A final copy is needed for the anonymous runnable to capture it.
                final Bitmap result = bitmap;
                // The result is posted before saving, so the caller gets the bitmap even if saving
                // fails; both posts go to the same handler and so run in order.
                cropView.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                        if (cropView.needsRedraw) {
                            cropView.invalidate();
                        }
                    }
                });
                // Runs on the worker thread; if it throws, bitmap is set, so the save error path
                // is taken and the second runnable is never queued.
                CropImageView.saveCroppedBitmap(cropView, bitmap, uri);
                cropView.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (successCallback != null) {
                            // Any other CropCallback type throws ClassCastException here, on the
                            // handler thread, outside this task's catch.
                            CoverCropErrorListener listener = (CoverCropErrorListener) successCallback;
                            Log.d("CoverActivity", "doCropPicture onSuccess");
                            CoverActivity activity = listener.activity;
                            int duration = activity.intervalMs;
                            // Durations in this range turn the cover into a clip; otherwise it is attached to the video
                            if (duration >= 100 && duration <= 5000) {
                                // transcodeStage records which of the two commands is running.
                                activity.transcodeStage = 104;
                                Log.d("CoverActivity", "doCover2Video");
                                // Only the first argCount slots are passed to the binder. Slots
                                // from a longer earlier command stay in commandArgs and still show in
                                // the logged array.
                                activity.argCount = 0;
                                // Inputs are numbered in order: 0 is a black lavfi colour source,
                                // 1 the cover image, 2 the source video; all are limited to
                                // duration.
                                activity.commandArgs[activity.argCount++] = "ffmpeg";
                                activity.commandArgs[activity.argCount++] = "-y";
                                activity.commandArgs[activity.argCount++] = "-ss";
                                activity.commandArgs[activity.argCount++] = FileUtils.formatTime(0);
                                activity.commandArgs[activity.argCount++] = "-t";
                                activity.commandArgs[activity.argCount++] = FileUtils.formatTime(duration);
                                activity.commandArgs[activity.argCount++] = "-f";
                                activity.commandArgs[activity.argCount++] = "lavfi";
                                activity.commandArgs[activity.argCount++] = "-i";
                                // CalviTec.locale is tested for "90" or "270"; null or empty falls
                                // through to the unrotated sizes.
                                String rotation = CalviTec.locale;
                                String size;
                                if (rotation != null && rotation.length() > 0) {
                                    // Rotated videos swap width and height
                                    if (!rotation.contains("90") && !rotation.contains("270")) {
                                        // Example: rotation "0", enabled true, width 1920, height
                                        // 1080 gives "1920x1080"; with "90" the next branches give
                                        // "1080x1920".
                                        size = !activity.enabled ? CalviTec.timeoutSeconds + "x" + CalviTec.retryLimit : CalviTec.width + "x" + CalviTec.height;
                                    } else if (!activity.enabled) {
                                        size = CalviTec.retryLimit + "x" + CalviTec.timeoutSeconds;
                                    } else {
                                        size = CalviTec.height + "x" + CalviTec.width;
                                    }
                                } else if (!activity.enabled) {
                                    size = CalviTec.timeoutSeconds + "x" + CalviTec.retryLimit;
                                } else {
                                    size = CalviTec.width + "x" + CalviTec.height;
                                }
                                // Example: size "1280x720", frameRateValue 29.97, frameRateInt 30
                                // gives max 30.0, rounded to 30, so
                                // "color=c=0x000000:s=1280x720:r=30".
                                String colorSource = AppUtils.newBuilder("color=c=0x000000:s=", size).append(":r=")
                                        .append(Math.round(Math.max(activity.frameRateValue.floatValue(), activity.frameRateInt))).toString();
                                activity.commandArgs[activity.argCount++] = colorSource;
                                activity.commandArgs[activity.argCount++] = "-i";
                                activity.commandArgs[activity.argCount++] = FileUtils.getCacheDir() + "/cover.png";
                                activity.commandArgs[activity.argCount++] = "-t";
                                activity.commandArgs[activity.argCount++] = FileUtils.formatTime(duration);
                                activity.commandArgs[activity.argCount++] = "-i";
                                activity.commandArgs[activity.argCount++] = activity.inputPath;
                                activity.commandArgs[activity.argCount++] = "-filter_complex";
                                // The cover is scaled to the same size and laid over the black
                                // frame at 0:0, so the clip's frame size is size whatever the
                                // image's size.
                                activity.commandArgs[activity.argCount++] = AppUtils.appendParts("[1:v]scale=", size, "[v1];[0:v][v1]overlay=0:0[outv]");
                                activity.commandArgs[activity.argCount++] = "-map";
                                activity.commandArgs[activity.argCount++] = "[outv]";
                                // The video's own sound (input 2), muted, is the clip's audio, so
                                // the clip's track matches the video's for the join.
                                activity.commandArgs[activity.argCount++] = "-map";
                                // The trailing "?" makes this mapping optional, so a video with no
                                // audio track does not fail the command.
                                activity.commandArgs[activity.argCount++] = "2:a:0?";
                                activity.commandArgs[activity.argCount++] = "-af";
                                activity.commandArgs[activity.argCount++] = "volume=0";
                                activity.commandArgs[activity.argCount++] = "-c:v";
                                activity.commandArgs[activity.argCount++] = "libx264";
                                activity.commandArgs[activity.argCount++] = "-c:a";
                                activity.commandArgs[activity.argCount++] = "aac";
                                activity.commandArgs[activity.argCount++] = FileUtils.getCacheDir() + "/cover.mp4";
                                AppUtils.appendAndLog(AppUtils.newBuilder("doCover2Video : command line : "),
                                        Arrays.toString(activity.commandArgs), "CoverActivity");
                                TranscodeBinderInterface binder = activity.transcodeBinder;
                                // With no binder nothing runs and no callback fires, though
                                // transcodeStage has already been set.
                                if (binder != null) {
                                    // Only the clip path registers the activity as exit-thread
                                    // callback; the attach path sets just the progress callback.
                                    binder.setExitThreadCallback(activity);
                                    activity.transcodeBinder.setProgressCallback(activity);
                                    activity.transcodeBinder.doFFmpegTranscode(activity.commandArgs, activity.argCount);
                                }
                            } else {
                                // Marks the attach-picture command as the stage now running.
                                activity.transcodeStage = 106;
                                String inputPath = activity.inputPath;
                                String outputPath = activity.outputPath;
                                Log.d("CoverActivity", "doVideoAttachPic");
                                activity.argCount = 0;
                                activity.commandArgs[activity.argCount++] = "ffmpeg";
                                activity.commandArgs[activity.argCount++] = "-y";
                                activity.commandArgs[activity.argCount++] = "-i";
                                activity.commandArgs[activity.argCount++] = inputPath;
                                activity.commandArgs[activity.argCount++] = "-i";
                                activity.commandArgs[activity.argCount++] = FileUtils.getCacheDir() + "/cover.png";
                                // Mapping the picture first makes it output stream 0, which is
                                // what -disposition:0 attached_pic marks; -c copy keeps every
                                // stream without re-encoding.
                                activity.commandArgs[activity.argCount++] = "-map";
                                activity.commandArgs[activity.argCount++] = "1";
                                activity.commandArgs[activity.argCount++] = "-map";
                                activity.commandArgs[activity.argCount++] = "0";
                                activity.commandArgs[activity.argCount++] = "-c";
                                activity.commandArgs[activity.argCount++] = "copy";
                                activity.commandArgs[activity.argCount++] = "-disposition:0";
                                activity.commandArgs[activity.argCount++] = "attached_pic";
                                activity.commandArgs[activity.argCount++] = outputPath;
                                AppUtils.appendAndLog(AppUtils.newBuilder("doVideoAttachPic : command line : "),
                                        Arrays.toString(activity.commandArgs), "CoverActivity");
                                TranscodeBinderInterface binder = activity.transcodeBinder;
                                if (binder != null) {
                                    binder.setProgressCallback(activity);
                                    activity.transcodeBinder.doFFmpegTranscode(activity.commandArgs, activity.argCount);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A null bitmap means cropBitmap failed or returned null, so the crop callback is
                // told; otherwise the save failed and the success callback's error path is used.
                if (bitmap == null) {
                    CropImageView.notifyError(cropView, callback, e);
                } else {
                    CropImageView.notifySaveError(cropView, successCallback, e);
                }
            }
        } finally {
            cropView.cropping.set(false);
        }
    }
}
