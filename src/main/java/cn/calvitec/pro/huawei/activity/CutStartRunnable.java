/*
 * Posted to the UI thread when the first frame pass ends, it requests 9 frames between the cut's
 * start and end times, which a new FrameSaveCallback handles.
 */
package cn.calvitec.pro.huawei.activity;

public class CutStartRunnable implements Runnable {
    public final FrameCutCallback frameCutCallback;

    public CutStartRunnable(FrameCutCallback frameCallback) {
        this.frameCutCallback = frameCallback;
    }

    @Override
    public void run() {
        // extractIndex numbers the files that FrameSaveCallback writes, so it is set to zero
        // before the pass begins.
        frameCutCallback.activity.extractIndex = 0;
        frameCutCallback.activity.frameExtractor.extractFrames(frameCutCallback.startTime, frameCutCallback.endTime,
                9, frameCutCallback.activity.thumbSampleSize, new FrameSaveCallback(this));
    }
}
