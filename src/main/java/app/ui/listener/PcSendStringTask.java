package app.ui.listener;

import cn.calvitec.pro.huawei.activity.PcAcclActivity;

import java.io.IOException;

public class PcSendStringTask implements Runnable {
    public final PcAcclActivity activity;
    public final String path;

    public PcSendStringTask(PcAcclActivity pcAcclActivity, String str) {
        activity = pcAcclActivity;
        path = str;
    }

    /**
     * secondaryState is 202 during the send and becomes 203 only if sendFileData returns. An
     * IOException closes the connection and the file, clears it and shows the transfer failure
     * (message 3), as a failed receive does.
     */
    public void run() {
        try {
            activity.mSecondaryState = 202;
            PcAcclActivity.sendFileData(activity, path);
            activity.mSecondaryState = 203;
        } catch (IOException e) {
            e.printStackTrace();
            activity.closeTransfer(activity.mSendFile);
            activity.mSecondaryState = 0;
            activity.mMessageHandler.sendEmptyMessage(3);
        }
    }
}
