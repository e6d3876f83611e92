/*
 * Handles the delete action from a segment item popup in EditorActivity. Instead of removing the
 * entry from listItems, it collapses the chosen segment: cut start and cut end both become its
 * start time, and both progress values become zero. The list therefore keeps its length and every
 * position stays valid. The action is refused with a toast when listItems holds one entry or none.
 */
package app.ui.listener;

import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.EditorActivity;

import java.util.Map;

public class DeleteFragmentClickListener implements View.OnClickListener {

    // field
    public final ItemPopupHolder holder;

    // construct method
    public DeleteFragmentClickListener (ItemPopupHolder holder) {
        this.holder = holder;
    }

    // override method
    @Override
    public void onClick (View v) {
        holder.popupWindow.dismiss();

        String fileName = holder.name;
        // A holder with no file name gets the not-found toast and leaves the list unchanged.
        if (fileName == null) {
            Toast.makeText(holder.context, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
            return;
        } else {
            EditorActivity activity = (EditorActivity) holder.context;
            int itemPosition = holder.position;
            int size = activity.listItems.size();
            // With a size of 1 the only segment would be emptied, so only lists with two or more
            // entries are collapsed.
            if (size <= 1) {
                Toast.makeText(activity, R.string.main_activity_delete_fragment_failure_toast_text, Toast.LENGTH_SHORT).show();
            } else {
                // collapse the fragment to an empty range at its start time
                Map<String, Integer> item = activity.listItems.get(itemPosition);
                // For example, a segment whose list_start_time is 5000 gets a cut start and cut
                // end of 5000, which is a zero-length range.
                int startTime = item.get("list_start_time").intValue();
                item.put("list_cut_start_time", startTime);
                item.put("list_cut_end_time", startTime);
                item.put("list_progress_low", 0);
                item.put("list_progress_high", 0);
                // The adapter is notified before updateCutDuration runs.
                activity.segmentAdapter.notifyDataSetChanged();
                activity.updateCutDuration();
            }
        }
    }
}
