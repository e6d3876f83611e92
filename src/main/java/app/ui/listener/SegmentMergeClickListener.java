/*
 * Merges one segment of the editor's cut list into a neighbour when merge is picked from that
 * segment's popup. Each segment is a map of start, end, cut-start and cut-end times plus low and
 * high progress percentages. FrameRange entries in editor.ranges are matched to segments by exact
 * start and end, and cut point i in mCutPointView and manager lies between segments i and i+1. A
 * merge widens one neighbour to cover both segments and removes the other's list entry and the cut
 * point between them. It then deletes both original ranges and refreshes the adapter and cut
 * duration.
 */
package app.ui.listener;

import android.view.View;
import android.widget.Toast;

import app.video.frame.FrameRange;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.EditorActivity;
import cn.calvitec.pro.huawei.edit.CutPointView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SegmentMergeClickListener implements View.OnClickListener {
    public final ItemPopupHolder holder;

    public SegmentMergeClickListener(ItemPopupHolder container) {
        holder = container;
    }

    static void mergeSegment(EditorActivity editor, int position) {
        // With one segment or none there is nothing to merge into, so a failure toast is shown and
        // nothing changes.
        if (editor.listItems.size() <= 1) {
            Toast.makeText(editor,
                    R.string.main_activity_cancel_fragment_failure_toast_text,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Position 0 is checked before the last position, so with exactly two segments tapping the
        // first merges it into the second.
        if (position == 0) {
            // merge the first segment into the second one
            Map<String, Integer> first = editor.listItems.get(0);
            int firstStart = first.get("list_start_time").intValue();
            int firstEnd = first.get("list_end_time").intValue();
            int firstCutStart = first.get("list_cut_start_time").intValue();
            first.get("list_cut_end_time").intValue();
            Map<String, Integer> second = editor.listItems.get(1);
            int secondStart = second.get("list_start_time").intValue();
            int secondEnd = second.get("list_end_time").intValue();
            second.get("list_cut_start_time").intValue();
            int secondCutEnd = second.get("list_cut_end_time").intValue();

            // The second segment takes the first's start and cut start and keeps its own end and
            // cut end. Example: first 0–4000 ms cut from 1000, second 4000–10000 ms cut to 8000;
            // length is 10000, low 1000*100/10000 = 10, high 8000*100/10000 = 80.
            second.put("list_start_time", Integer.valueOf(firstStart));
            second.put("list_end_time", Integer.valueOf(secondEnd));
            second.put("list_cut_start_time", Integer.valueOf(firstCutStart));
            second.put("list_cut_end_time", Integer.valueOf(secondCutEnd));
            // The percentages are truncated integers. The length must be non-zero, and because the
            // offset is multiplied by 100 first, an offset above 21,474,836 ms overflows int.
            int length = secondEnd - firstStart;
            second.put("list_progress_low", Integer.valueOf((firstCutStart - firstStart) * 100 / length));
            second.put("list_progress_high", Integer.valueOf((secondCutEnd - firstStart) * 100 / length));

            // Point 0 is the boundary between the first two segments, so it goes together with the
            // first list entry.
            editor.listItems.remove(0);
            editor.mCutPointView.removePointAt(0);
            editor.manager.removeAt(0);

            // Both original ranges are removed by exact start and end match; no range for the
            // merged span is added in this method.
            Iterator<FrameRange> iterator = editor.ranges.iterator();
            while (iterator.hasNext()) {
                FrameRange range = iterator.next();
                if ((firstStart == range.startMs) && (firstEnd == range.endMs))
                    iterator.remove();
                else if ((secondStart == range.startMs) && (secondEnd == range.endMs))
                    iterator.remove();
            }
        } else if (position == editor.listItems.size() - 1) {
            // merge the last segment into the one before it
            List<Map<String, Integer>> segments = editor.listItems;
            Map<String, Integer> previous = segments.get(segments.size() - 2);
            int previousStart = previous.get("list_start_time").intValue();
            int previousEnd = previous.get("list_end_time").intValue();
            int previousCutStart = previous.get("list_cut_start_time").intValue();
            previous.get("list_cut_end_time").intValue();
            Map<String, Integer> last = segments.get(segments.size() - 1);
            int lastStart = last.get("list_start_time").intValue();
            int lastEnd = last.get("list_end_time").intValue();
            last.get("list_cut_start_time").intValue();
            int lastCutEnd = last.get("list_cut_end_time").intValue();

            // The previous segment keeps its start and cut start and takes the last segment's end
            // and cut end, and then the list loses its final entry.
            previous.put("list_start_time", Integer.valueOf(previousStart));
            previous.put("list_end_time", Integer.valueOf(lastEnd));
            previous.put("list_cut_start_time", Integer.valueOf(previousCutStart));
            previous.put("list_cut_end_time", Integer.valueOf(lastCutEnd));
            int length = lastEnd - previousStart;
            previous.put("list_progress_low", Integer.valueOf((previousCutStart - previousStart) * 100 / length));
            previous.put("list_progress_high", Integer.valueOf((lastCutEnd - previousStart) * 100 / length));

            editor.listItems.remove(editor.listItems.size() - 1);

            // The last cut point separates the final two segments. The size check keeps removeAt
            // from receiving -1 when the manager has no points.
            int pointCount = editor.manager.points.size();
            if (pointCount > 0) {
                CutPointView cutPointView = editor.mCutPointView;
                int lastPoint = pointCount - 1;
                cutPointView.removePointAt(lastPoint);
                editor.manager.removeAt(lastPoint);
            }
            Iterator<FrameRange> iterator = editor.ranges.iterator();
            while (iterator.hasNext()) {
                FrameRange range = iterator.next();
                if ((previousStart == range.startMs) && (previousEnd == range.endMs))
                    iterator.remove();
                else if ((lastStart == range.startMs) && (lastEnd == range.endMs))
                    iterator.remove();
            }
        } else {
            // merge a middle segment with the neighbour that has the same count
            int previousIndex = position - 1;
            Map<String, Integer> previous = editor.listItems.get(previousIndex);
            int previousStart = previous.get("list_start_time").intValue();
            int previousEnd = previous.get("list_end_time").intValue();
            int previousCutStart = previous.get("list_cut_start_time").intValue();
            previous.get("list_cut_end_time").intValue();

            Map<String, Integer> current = editor.listItems.get(position);
            int currentStart = current.get("list_start_time").intValue();
            int currentEnd = current.get("list_end_time").intValue();
            int currentCutStart = current.get("list_cut_start_time").intValue();
            int currentCutEnd = current.get("list_cut_end_time").intValue();

            Map<String, Integer> next = editor.listItems.get(position + 1);
            int nextStart = next.get("list_start_time").intValue();
            int nextEnd = next.get("list_end_time").intValue();
            next.get("list_cut_start_time").intValue();
            int nextCutEnd = next.get("list_cut_end_time").intValue();

            // These distinct negative starting values mean that a segment with no matching range
            // can never equal another, so such a segment is not merged.
            int previousCount = -100;
            int currentCount = -200;
            int nextCount = -300;

            // Because of the else-if chain, each range is counted for at most one segment, tested
            // in previous, current, next order.
            for (FrameRange range : editor.ranges) {
                if ((previousStart == range.startMs) && (previousEnd == range.endMs)) {
                    previousCount = range.count;
                } else if ((currentStart == range.startMs) && (currentEnd == range.endMs)) {
                    currentCount = range.count;
                } else if ((nextStart == range.startMs) && (nextEnd == range.endMs)) {
                    nextCount = range.count;
                }
            }
            // A match with the previous segment wins over one with the next. If neither count
            // matches, the lists stay unchanged and only the refresh at the end runs.
            if (previousCount == currentCount) {
                previous.put("list_start_time", Integer.valueOf(previousStart));
                previous.put("list_end_time", Integer.valueOf(currentEnd));
                previous.put("list_cut_start_time", Integer.valueOf(previousCutStart));
                previous.put("list_cut_end_time", Integer.valueOf(currentCutEnd));
                int length = currentEnd - previousStart;
                previous.put("list_progress_low", Integer.valueOf((previousCutStart - previousStart) * 100 / length));
                previous.put("list_progress_high", Integer.valueOf((currentCutEnd - previousStart) * 100 / length));
                editor.listItems.remove(position);
                // Point previousIndex lies between previous and current, so it is the one removed.
                editor.mCutPointView.removePointAt(previousIndex);
                editor.manager.removeAt(previousIndex);

                Iterator<FrameRange> iterator = editor.ranges.iterator();
                while (iterator.hasNext()){
                    FrameRange range = iterator.next();
                    if ((previousStart == range.startMs) && (previousEnd == range.endMs))
                        iterator.remove();
                    else if (currentStart == range.startMs && currentEnd == range.endMs)
                        iterator.remove();
                }
            } else if (currentCount == nextCount) {
                current.put("list_start_time", Integer.valueOf(currentStart));
                current.put("list_end_time", Integer.valueOf(nextEnd));
                current.put("list_cut_start_time", Integer.valueOf(currentCutStart));
                current.put("list_cut_end_time", Integer.valueOf(nextCutEnd));
                int length = nextEnd - currentStart;
                current.put("list_progress_low", Integer.valueOf((currentCutStart - currentStart) * 100 / length));
                current.put("list_progress_high", Integer.valueOf((nextCutEnd - currentStart) * 100 / length));
                // Here the boundary is point position, between current and next. It is removed
                // directly from both point lists, and the view is invalidated so it redraws.
                editor.listItems.remove(position + 1);
                CutPointView cutPointView = editor.mCutPointView;
                cutPointView.points.remove(position);
                cutPointView.invalidate();
                editor.manager.points.remove(position);

                Iterator<FrameRange> iterator = editor.ranges.iterator();
                while (iterator.hasNext()) {
                    FrameRange range = iterator.next();
                    if ((currentStart == range.startMs) && (currentEnd == range.endMs))
                        iterator.remove();
                    else if ((nextStart == range.startMs) && (nextEnd == range.endMs)) {
                        iterator.remove();
                    }
                }
            }
        }
        // Runs after every branch, including a middle merge where no count matched.
        editor.segmentAdapter.notifyDataSetChanged();
        editor.updateCutDuration();
    }

    @Override
    public void onClick(View view) {
        // The popup is closed before the name check, so it disappears even when the merge is
        // refused.
        holder.popupWindow.dismiss();
        if (holder.name == null) {
            Toast.makeText(holder.context,
                    R.string.transcode_activity_file_not_exist_toast_text,Toast.LENGTH_SHORT).show();
            return;
        }
        // holder.context must be an EditorActivity, or this cast throws ClassCastException.
        mergeSegment((EditorActivity) holder.context, holder.position);
    }

}
