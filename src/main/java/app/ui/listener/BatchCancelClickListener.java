/*
 * Handles the cancel choice of the batch-transcode dialog by giving already existing outputs
 * numbered names, then restarting the batch from the first item. For each item whose output file
 * exists, candidates are FileUtils.stripExtension(outPath) plus "(1).mp4" up to "(99).mp4", and
 * the first one that does not exist becomes its outputUrl. The first item then gets state 13,
 * mLastPos and mCurrentItemIndex go back to zero, and a message with what 2 is sent to
 * mTranscodeHandler. The message carries index 0 and the first item's input path, output path and
 * URI. The list must hold at least one item.
 */
package app.ui.listener;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.BatchActivity;
import app.util.FileUtils;
import common.util.AppUtils;

/**
 * 批量转码 如果取消 文件名(2)
 */
public class BatchCancelClickListener implements View.OnClickListener {
    public final BatchActivity activity;
    public final CustomDialog dialog;

    public BatchCancelClickListener(BatchActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Log.v("BatchActivity", "mDialogButtonCancel onClick");
        dialog.dismiss();

        int index = -1;
        for (int i = 0; i < activity.mTranscodeItems.size(); i++) {
            String outPath = activity.mTranscodeItems.get(i).outputUrl;
            if (!AppUtils.fileExists(outPath)) {
                continue;
            }
            index = i;
            String outFileName = FileUtils.stripExtension(outPath);
            // If all 99 candidates exist, the item's outputUrl is left unchanged.
            for (int j = 1; j < 100; j++) {
                String s = outFileName + "(" + j + ").mp4";
                if (!AppUtils.fileExists(s)) {
                    activity.mTranscodeItems.get(index).outputUrl = s;
                    break;
                }
                Log.d("BatchActivity", "File : " + s + " exist, try another");
            }
        }
        dialog.dismiss();
        activity.mTranscodeItems.get(0).state = 13;
        activity.mLastPos = 0;
        BatchActivity.mCurrentItemIndex = 0;

        Message msg = new Message();
        msg.what = 2;
        Bundle b = new Bundle();
        String fileIn = activity.mTranscodeItems.get(0).inputUrl;
        String fileOut = activity.mTranscodeItems.get(0).outputUrl;
        Uri uriIn = activity.mTranscodeItems.get(0).fileUri;
        b.putInt("index", 0);
        b.putString("fileIn", fileIn);
        b.putString("fileOut", fileOut);
        b.putParcelable("uriIn", uriIn);
        msg.setData(b);

        // joinTranscodeThread is called before the message is sent.
        BatchActivity.joinTranscodeThread(activity);
        activity.mTranscodeHandler.sendMessage(msg);
    }
}
