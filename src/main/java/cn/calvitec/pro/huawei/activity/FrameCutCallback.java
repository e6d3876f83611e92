/*
 * Handles the first frame pass of a cut. Each non-null frame is saved to the segment cache as
 * index-cutIndex.cache; when progress reaches the last frame, for example index 8 of count 9,
 * CutStartRunnable is posted to the UI thread to start the second pass.
 */
package cn.calvitec.pro.huawei.activity;

import app.util.FileUtils;

import android.graphics.Bitmap;

import app.video.frame.FrameExtractThread;

public class FrameCutCallback implements FrameExtractThread.FrameCallback {
    public final EditorActivity activity;
    public final int index;
    public final int startTime;
    public final int endTime;

    public FrameCutCallback(EditorActivity activity, int index, int startTime, int endTime) {
        this.activity = activity;
        this.index = index;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void onFrame(Bitmap bitmap, long duration) {
        if (null != bitmap) {
            FileUtils.saveBitmap(bitmap, FileUtils.getSegmentCacheDir(), index + "-" + activity.cutIndex + ".cache");
        }
        // cutIndex advances even for a null frame, so each file name keeps its frame's slot.
        activity.cutIndex++;
    }

    @Override
    public void onProgress(int index, int count) {
        if (index + 1 >= count) {
            activity.runOnUiThread(new CutStartRunnable(this));
        }
    }
}
