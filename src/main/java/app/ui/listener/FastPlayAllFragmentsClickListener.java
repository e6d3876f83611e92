/*
 * Plays every valid segment of the current EditorActivity file back to back, at the speed set
 * below. It reads the ranges from getFragmentRanges and builds one item per range whose start is
 * non-negative and before its end; other ranges are logged and skipped. If no item is usable it
 * shows a failure toast. Otherwise it reuses or creates the activity's player, attaches it to
 * playerView with controller auto-show off and queues the whole list, so the segments play in the
 * order of the ranges.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.EditorActivity;

import app.video.frame.FrameRange;

import java.util.ArrayList;
import java.util.List;

public class FastPlayAllFragmentsClickListener implements View.OnClickListener {

    // field
    public final ItemPopupHolder holder;

    // construct method
    public FastPlayAllFragmentsClickListener (ItemPopupHolder holder) {
        this.holder = holder;
    }

    // override method
    @Override
    public void onClick (View v) {
        holder.popupWindow.dismiss();

        // Every segment comes from the same file, so a missing name stops the listener before any
        // range is read.
        String fileName = holder.name;
        if (fileName == null) {
            Toast.makeText(holder.context,
                    R.string.transcode_activity_file_not_exist_toast_text,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        EditorActivity activity = (EditorActivity) holder.context;
        List<FrameRange> ranges = activity.getFragmentRanges();
        ArrayList<d.b.a.a.x0> mediaItems = new ArrayList<>();
        for (int i = 0; i < ranges.size(); i++) {
            int startPositionMs = ranges.get(i).startMs;
            int endPositionMs = ranges.get(i).endMs;
            Log.v("EditorActivity", "fastPlayAllFragmentVideos startPositionMs " + startPositionMs + ", endPositionMs " + endPositionMs);
            // For example, 2000 to 6000 ms is queued, while a zero-length range such as 3000 to
            // 3000, or any range with a negative start, is skipped.
            if (startPositionMs >= 0 && startPositionMs < endPositionMs) {
                d.b.a.a.x0.c_2 builder = new d.b.a.a.x0.c_2();
                builder.a(fileName);
                builder.b(startPositionMs);
                builder.a(endPositionMs);
                mediaItems.add(builder.a());
            } else {
                Log.v("EditorActivity",
                        "fastPlayAllFragmentVideos item skip, startPositionMs " + startPositionMs + " endPositionMs " + endPositionMs);
            }
        }
        // If every range was skipped, the method ends here and the player is never touched.
        if (mediaItems.size() < 1) {
            Toast.makeText(activity, R.string.main_activity_play_fragment_failure_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            // The player is created only on first use and kept on activity.player, so later plays
            // and the other play listeners reuse the same instance.
            if (activity.player == null) {
                activity.player = new d.b.a.a.t1.b_2(activity).a();
            }
            // play at double speed
            d.b.a.a.g1 playbackParameters = new d.b.a.a.g1(2.0F, 1.0F);
            d.b.a.a.t1 player = activity.player;
            player.C();
            player.d_4.a(playbackParameters);
            // playerView gets the player before the items are queued, and it is set so the
            // controller does not show on its own.
            activity.playerView.setPlayer(activity.player);
            activity.playerView.setControllerAutoShow(false);
            activity.playerView.c();
            activity.player.a(mediaItems);
            activity.player.c();
            activity.player.a(true);
            activity.player.a(activity.playerListener);
            activity.player.a(0.0F);
        }
    }
}
