/*
 * Holds an error callback and a throwable so a failure can be delivered later as a Runnable,
 * calling onError with the stored throwable when run.
 */
package app.crop;

import app.crop.callback.CropErrorCallback;

import cn.calvitec.pro.huawei.crop.CropImageView;

public class CropErrorTask implements Runnable {
    public final CropErrorCallback callback;
    public final Throwable t;

    public CropErrorTask(CropImageView cropImageView, CropErrorCallback callback, Throwable t) {
        this.callback = callback;
        this.t = t;
    }

    @Override
    public void run() {
        callback.onError(t);
    }
}
