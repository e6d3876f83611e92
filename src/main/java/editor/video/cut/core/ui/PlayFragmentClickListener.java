/*
 * Handles a click on a fragment's play item: closes the popup, checks the file name and the range
 * startValue to endValue, and hands the range of the holder's file to the EditorActivity's player,
 * creating that player on first use. A missing file name or a range that is negative or empty
 * gives a toast instead of playback.
 */
package editor.video.cut.core.ui;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.ui.listener.ItemPopupHolder;
import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.EditorActivity;

/**
 * Plays one fragment of the holder's file at normal speed, with sound, on the activity's shared
 * player.
 */
public class PlayFragmentClickListener implements View.OnClickListener {
    public final ItemPopupHolder holder;

    public PlayFragmentClickListener(ItemPopupHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the checks, so the popup closes even when playback fails.
        holder.popupWindow.dismiss();

        String fileName = holder.name;
        if (fileName == null) {
            Toast.makeText(holder.context, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // holder.context must be an EditorActivity, else the cast throws ClassCastException.
        EditorActivity activity = (EditorActivity) holder.context;
        int startPositionMs = holder.startValue;
        int endPositionMs = holder.endValue;
        // Start must be 0 or more and below end: 1000 to 5000 plays, 0 to 0 is refused.
        if (startPositionMs >= 0 && startPositionMs < endPositionMs) {
            // The player is stored on the activity, so later clicks reuse it.
            if (activity.player == null) {
                activity.player = new d.b.a.a.t1.b_2(activity).a();
            }
            d.b.a.a.t1 player = activity.player;
            player.C();
            player.d_4.a(new d.b.a.a.g1(1.0F, 1.0F));
            // The shared player view is attached to this player on each play.
            activity.playerView.setPlayer(activity.player);
            activity.playerView.setControllerAutoShow(false);
            activity.playerView.c();
            d.b.a.a.x0.c_2 builder = new d.b.a.a.x0.c_2();
            builder.a(fileName);
            builder.b(startPositionMs);
            builder.a(endPositionMs);
            activity.player.a(builder.a());
            activity.player.c();
            activity.player.a(true);
            activity.player.a(activity.playerListener);
            activity.player.a(1.0F);
        } else {
            // Both positions are logged before the failure toast.
            Log.v("EditorActivity", "playFragmentVideo exception , startPositionMs " + startPositionMs + " endPositionMs " + endPositionMs);
            Toast.makeText(activity, R.string.main_activity_play_fragment_failure_toast_text, Toast.LENGTH_SHORT).show();
        }
    }
}
