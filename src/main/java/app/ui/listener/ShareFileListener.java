package app.ui.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

import java.io.File;

public class ShareFileListener implements View.OnClickListener {
    public final VideoPopupWindow holder;

    public ShareFileListener(VideoPopupWindow videoPopupWindow) {
        holder = videoPopupWindow;
    }

    public void onClick(View view) {
        holder.mPopupWindow.dismiss();
        // A null path shows the not-exist toast and returns.
        if (holder.videoPath == null) {
            Toast toast = Toast.makeText(holder.mContext, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (holder.videoPath == null) {
            Toast.makeText(holder.mContext, R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(holder.videoPath);
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                Uri uri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("video/*");
                holder.mContext.startActivity(Intent.createChooser(intent,
                        holder.mContext.getResources().getText(R.string.transcode_activity_result_share_btn_text)));
            }
        }

    }

}
