/*
 * Methods a bound client calls on the Transcode binder: it registers progress, media-info and exit
 * callbacks, runs probe and transcode calls with option arrays and a type, joins or exits the
 * transcode, feeds batch position and progress, and switches the service into or out of
 * foreground.
 */
package cn.calvitec.pro.huawei.transcode;

import app.ui.callback.ActionCallback;
import app.ui.callback.NameResultCallback;
import app.ui.callback.IndexCallback;

public interface TranscodeBinderInterface {

    void setProgressCallback(IndexCallback progressCallback);

    void setMediaInfoCallback(NameResultCallback mediaInfoCallback);

    void setExitThreadCallback(ActionCallback exitThreadCallback);

    int doFFmpegProbe(String[] options, int type);

    int doFFmpegProbeAttach(String[] options, int type);

    int doFFmpegTranscode(String[] options, int type);

    int doFFmpegTranscodeAttach(String[] options, int type);

    int exitFFmpegTranscode();

    int joinFFmpegTranscodeThread();

    void setBatchNumProgress(int current, int total);

    void setHwNaviProgress(int progress);

    void startServiceForeground(Class<?> currentClass);

    void stopServiceForeground();
}
