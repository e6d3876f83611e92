/*
 * Final UI-thread step of a segment cut, posted when the second frame pass ends. It hides the
 * progress bar, sets the activity's taskState to 100, shows the cut-finished text, calls
 * updateCutDuration, pushes an undo entry and refreshes the segment list.
 */
package cn.calvitec.pro.huawei.activity;

import cn.calvitec.pro.huawei.R;

public class CutCompleteRunnable implements Runnable {
    public final FrameSaveCallback frameSaveCallback;

    public CutCompleteRunnable(FrameSaveCallback frameSaveCallback) {
        this.frameSaveCallback = frameSaveCallback;
    }

    @Override
    public void run() {
        EditorActivity.hideProgressBar(frameSaveCallback.cutStartRunnable.frameCutCallback.activity);
        frameSaveCallback.cutStartRunnable.frameCutCallback.activity.taskState = 100;
        frameSaveCallback.cutStartRunnable.frameCutCallback.activity.transcodingText.setText(R.string.main_activity_video_cutted_text);
        frameSaveCallback.cutStartRunnable.frameCutCallback.activity.updateCutDuration();
        EditorActivity.pushUndo(frameSaveCallback.cutStartRunnable.frameCutCallback.activity);
        frameSaveCallback.cutStartRunnable.frameCutCallback.activity.segmentAdapter.notifyDataSetChanged();
    }
}
