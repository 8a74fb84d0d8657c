/*
 * Stand-in for libtun2socks: no TCP/IP stack and no relay to a SOCKS5 server. JNIinitTun2Sock
 * writes the fd, the MTU and the arguments it got into logFilePath when one is given, then blocks
 * until JNIStopTun2Sock is called, and returns 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stop_signal = PTHREAD_COND_INITIALIZER;
static int stop_requested = 0;

JNIEXPORT jint JNICALL Java_com_miririo_tun2socks_JNIinitTun2Sock(JNIEnv *env, jclass cls,
        jint fd, jint mtu, jobjectArray otherArgs, jstring logFilePath)
{
    const char *path = (*env)->GetStringUTFChars(env, logFilePath, NULL);
    FILE *log = path[0] ? fopen(path, "w") : NULL;
    if (log) {
        fprintf(log, "fd %d\nmtu %d\nargs", fd, mtu);
        for (jsize i = 0; i < (*env)->GetArrayLength(env, otherArgs); i++) {
            jstring arg = (*env)->GetObjectArrayElement(env, otherArgs, i);
            const char *text = (*env)->GetStringUTFChars(env, arg, NULL);
            fprintf(log, " %s", text);
            (*env)->ReleaseStringUTFChars(env, arg, text);
        }
        fprintf(log, "\n");
        fclose(log);
    }
    (*env)->ReleaseStringUTFChars(env, logFilePath, path);

    pthread_mutex_lock(&lock);
    while (!stop_requested)
        pthread_cond_wait(&stop_signal, &lock);
    stop_requested = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_miririo_tun2socks_JNIStopTun2Sock(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_signal(&stop_signal);
    pthread_mutex_unlock(&lock);
}
