/*
 * Plays the owner's media file in an external player: it closes the popup, rejects a null path
 * with a toast, and otherwise sends a view intent with a video MIME type.
 */
package app.ui.listener;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

public class PlayVideoListener implements View.OnClickListener {
    public final MediaInfoPopup owner;

    public PlayVideoListener(MediaInfoPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        // A null filePath means there is nothing to play, so only the not-exist toast is shown.
        if (owner.filePath == null) {
            Toast.makeText(owner.context, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // 使用系统播放器播放
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + owner.filePath), "video/*");
        // resolveActivity first checks that some app can handle the intent, so startActivity is
        // only reached when a player exists; otherwise the no-player toast is shown.
        if (owner.context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            owner.context.startActivity(intent);
        } else {
            Toast.makeText(owner.context, R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT).show();
        }
    }
}
