/*
 * Handles the second frame pass, writing each frame to the segment cache under the next segment's
 * number, counted by extractIndex; for example, index 2 gives 3-0.cache, 3-1.cache and so on. When
 * progress reaches the last frame it posts CutCompleteRunnable to the UI thread.
 */
package cn.calvitec.pro.huawei.activity;

import app.util.FileUtils;

import android.graphics.Bitmap;

import app.video.frame.FrameExtractThread;

public class FrameSaveCallback implements FrameExtractThread.FrameCallback {
    public final CutStartRunnable cutStartRunnable;

    public FrameSaveCallback(CutStartRunnable cutStartRunnable) {
        this.cutStartRunnable = cutStartRunnable;
    }

    @Override
    public void onFrame(Bitmap bitmap, long duration) {
        FileUtils.saveBitmap(bitmap, FileUtils.getSegmentCacheDir(),(cutStartRunnable.frameCutCallback.index + 1) + "-" + cutStartRunnable
                .frameCutCallback
                .activity
                .extractIndex + ".cache");
        cutStartRunnable.frameCutCallback.activity.extractIndex++;
    }

    @Override
    public void onProgress(int index, int count) {
        if (index + 1 >= count) {
            cutStartRunnable.frameCutCallback.activity.runOnUiThread(new CutCompleteRunnable(this));
        }
    }
}
