package app.ui.listener;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

public class PlayFileListener implements View.OnClickListener {
    public final VideoPopupWindow holder;

    public PlayFileListener(VideoPopupWindow videoPopupWindow) {
        holder = videoPopupWindow;
    }

    public void onClick(View view) {
        holder.mPopupWindow.dismiss();
        // A null path shows the file-not-exist toast and starts nothing.
        if (holder.videoPath == null) {
            Toast toast = Toast.makeText(holder.mContext, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT);
            toast.show();
            return;
        } else {
            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file://" + holder.videoPath);
            openFileIntent.setDataAndType(uri, "video/*");
            // resolveActivity with MATCH_DEFAULT_ONLY checks for a handler first, so startActivity
            // runs only when some app can view the Uri; otherwise the no-player toast is shown.
            if (holder.mContext.getPackageManager().resolveActivity(openFileIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                holder.mContext.startActivity(openFileIntent);
            } else {
                Toast toast = Toast.makeText(holder.mContext.getApplicationContext(),
                        R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

}
