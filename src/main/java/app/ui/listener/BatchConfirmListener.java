/*
 * Handles the confirm button of a dialog in the batch screen by restarting the batch from its
 * first item. It marks item 0 with state 13, resets mLastPos and the static mCurrentItemIndex to
 * 0, and posts message 2 to mTranscodeHandler carrying that item's index, input path, output path
 * and content Uri.
 */
package app.ui.listener;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import app.dialogs.CustomDialog;
import cn.calvitec.pro.huawei.activity.BatchActivity;

public class BatchConfirmListener implements View.OnClickListener {
    public final BatchActivity activity;
    public final CustomDialog dialog;

    public BatchConfirmListener(BatchActivity batchActivity, CustomDialog customDialog) {
        activity = batchActivity;
        dialog = customDialog;
    }

    public void onClick(View view) {
        Log.v("BatchActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        // mTranscodeItems must hold at least one item; on an empty list get(0) throws here before
        // any message is built.
        activity.mTranscodeItems.get(0).state = 13;
        activity.mLastPos = 0;
        BatchActivity.mCurrentItemIndex = 0;
        Message msg = new Message();
        msg.what = 2;
        Bundle data = new Bundle();
        String fileIn = activity.mTranscodeItems.get(0).inputUrl;
        String fileOut = activity.mTranscodeItems.get(0).outputUrl;
        Uri uriIn = activity.mTranscodeItems.get(0).fileUri;
        data.putInt("index", 0);
        data.putString("fileIn", fileIn);
        data.putString("fileOut", fileOut);
        data.putParcelable("uriIn", uriIn);
        msg.setData(data);
        // joinTranscodeThread is called before sendMessage, so the handler receives the start
        // request only after that call has returned.
        BatchActivity.joinTranscodeThread(activity);
        activity.mTranscodeHandler.sendMessage(msg);
    }


}
