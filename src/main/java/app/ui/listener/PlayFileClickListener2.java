package app.ui.listener;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

/**
 * Plays the popup's audio file in whichever installed app handles audio.
 */
public class PlayFileClickListener2 implements View.OnClickListener {
    public final VideoInfoPopup owner;

    public PlayFileClickListener2(VideoInfoPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        if (owner.filePath == null) {
            Toast.makeText(owner.mContext, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + owner.filePath), "audio/*");
        if (owner.mContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            owner.mContext.startActivity(intent);
        } else {
            Toast.makeText(owner.mContext, R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT).show();
        }
    }
}
