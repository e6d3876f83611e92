/*
 * Receives callbacks from a frame extraction thread for the editor. Each frame handed to onFrame
 * is written to the cache directory as a numbered file, with the activity's mergeIndex serving as
 * both the name and the counter. Progress is mirrored on the extract progress bar. Once the last
 * frame is reported, the UI switches to the parsed state: the duration label is styled and bound
 * to the segment list, one full-length segment is seeded if none exist, and the task state is set
 * to 100 before EditorActivity.pushUndo is called.
 */
package app.ui.listener;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.EditorActivity;

import app.util.FileUtils;
import app.video.frame.FrameExtractThread;

import java.util.HashMap;

import widget.view.label.CutDurationView;

public class EditorFrameListener implements FrameExtractThread.FrameCallback {
    public final EditorActivity activity;

    public EditorFrameListener(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFrame(Bitmap image, long pts) {
        String cacheDir = FileUtils.getCacheDir();
        // Files are named 0.cache, 1.cache and so on in arrival order; mergeIndex is read for the
        // name and only then incremented.
        FileUtils.saveBitmap(image, cacheDir, activity.mergeIndex + ".cache");
        activity.mergeIndex += 1;
    }

    @Override
    public void onProgress(int index, int total) {
        // Without a progress bar nothing is updated, and the completion step below is skipped as
        // well.
        if (activity.extractProgressBar == null) {
            return;
        }
        // index arrives zero-based, so adding one turns it into a count: with total 50, the call
        // for index 49 sets progress to 50 and triggers completion.
        index += 1;
        activity.extractProgressBar.setProgress(index);
        if (index >= total) {
            // The completion work touches views, so it is posted to the UI thread rather than run
            // on the calling thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EditorActivity.hideProgressBar(activity);
                    activity.transcodingText.setText(activity.getString(R.string.main_activity_parsed_video_text));
                    activity.cutDurationView.setLabelColor(Color.RED);
                    activity.cutDurationView.bindTarget(activity.segmentListView);
                    activity.cutDurationView.updateText(activity.getString(R.string.main_activity_cut_duration_text) + FileUtils.formatDuration(activity.mFFDurationInMs));
                    activity.cutDurationView.setLabelGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    CutDurationView seekView = activity.cutDurationView;
                    // Text size and padding are given in dp and converted to pixels; each change
                    // is applied and the view is redrawn.
                    seekView.textSizePx = FileUtils.dpToPx(10.0F);
                    seekView.applyTextSize();
                    seekView.invalidate();
                    seekView = activity.cutDurationView;
                    seekView.paddingPx = FileUtils.dpToPx(2.0F);
                    seekView.applyPadding();
                    seekView.invalidate();
                    if (activity.cutDurationView.getVisibility() != View.VISIBLE) {
                        activity.cutDurationView.setVisibility(View.VISIBLE);
                    }
                    // Seeds one segment spanning the whole video, from 0 to mFFDurationInMs with a
                    // progress range of 0 to 100, only when the list is empty so existing segments
                    // are kept.
                    if (activity.listItems.size() == 0) {
                        HashMap<String, Integer> first = new HashMap<>();
                        first.put("list_start_time", 0);
                        first.put("list_end_time", activity.mFFDurationInMs);
                        first.put("list_cut_start_time", 0);
                        first.put("list_cut_end_time", activity.mFFDurationInMs);
                        first.put("list_progress_low", 0);
                        first.put("list_progress_high", 100);
                        activity.listItems.add(first);
                    }
                    // The adapter is notified after the list may have changed, so the seeded
                    // segment appears in the list view.
                    activity.segmentAdapter.notifyDataSetChanged();
                    activity.taskState = 100;
                    EditorActivity.pushUndo(activity);
                }
            });
        }
    }


}
