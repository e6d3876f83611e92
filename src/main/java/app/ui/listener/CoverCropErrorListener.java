/*
 * Receives errors from CoverActivity's picture crop through CropCallback.onError and only logs the
 * throwable, without changing any activity state.
 */
package app.ui.listener;

import android.util.Log;

import cn.calvitec.pro.huawei.activity.CoverActivity;

import app.crop.callback.CropCallback;

public class CoverCropErrorListener implements CropCallback {

    public final CoverActivity activity;

    public CoverCropErrorListener(CoverActivity act) {
        activity = act;
    }

    @Override
    public void onError(Throwable e) {
        Log.d("CoverActivity", "doCropPicture onError " + e);
    }

}
