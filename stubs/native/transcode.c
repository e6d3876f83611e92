/*
 * Stands in for the native library "transcode" of cn.calvitec.pro.huawei.transcode.Transcode.
 * Binds the service's native methods to the Java class stubs.transcode.FFmpegJobs, which runs
 * Debian's ffmpeg / ffprobe programs on its own threads and makes the service's callbacks.
 */
#include <jni.h>
#include <stdarg.h>
#include <unistd.h>

static jint call(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jclass c = (*env)->FindClass(env, "stubs/transcode/FFmpegJobs");
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    va_start(args, sig);
    jint r = (*env)->CallStaticIntMethodV(env, c, m, args);
    va_end(args);
    return r;
}

#define START "(Ljava/lang/Object;[Ljava/lang/String;IZZ)I"

JNIEXPORT jint JNICALL Java_cn_calvitec_pro_huawei_transcode_Transcode_doProbe(JNIEnv *env, jobject thiz, jobjectArray options, jint type)
{
    return call(env, "start", START, thiz, options, type, JNI_TRUE, JNI_FALSE);
}

JNIEXPORT jint JNICALL Java_cn_calvitec_pro_huawei_transcode_Transcode_doProbeAttach(JNIEnv *env, jobject thiz, jobjectArray options, jint type)
{
    return call(env, "start", START, thiz, options, type, JNI_TRUE, JNI_TRUE);
}

JNIEXPORT jint JNICALL Java_cn_calvitec_pro_huawei_transcode_Transcode_doTranscode(JNIEnv *env, jobject thiz, jobjectArray options, jint type)
{
    return call(env, "start", START, thiz, options, type, JNI_FALSE, JNI_FALSE);
}

JNIEXPORT jint JNICALL Java_cn_calvitec_pro_huawei_transcode_Transcode_doTranscodeAttach(JNIEnv *env, jobject thiz, jobjectArray options, jint type)
{
    return call(env, "start", START, thiz, options, type, JNI_FALSE, JNI_TRUE);
}

JNIEXPORT jint JNICALL Java_cn_calvitec_pro_huawei_transcode_Transcode_joinThread(JNIEnv *env, jobject thiz)
{
    return call(env, "join", "()I");
}

JNIEXPORT jint JNICALL Java_cn_calvitec_pro_huawei_transcode_Transcode_exitTranscode(JNIEnv *env, jobject thiz)
{
    return call(env, "exit", "()I");
}

/* A file://parcelFd:N input hands fd N over to the library, which closes it after the job. */
JNIEXPORT void JNICALL Java_stubs_transcode_FFmpegJobs_closeFd(JNIEnv *env, jclass c, jint fd)
{
    close(fd);
}
