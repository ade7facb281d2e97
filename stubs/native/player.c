/*
 * Stand-in for the video player SDK's native side: the hook util.NativePlayerHooks declares. The
 * stand-in player keeps no native playback, so there is nothing to stop.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_telsarel_mscsecure_util_NativePlayerHooks_nativeOnPlayStop(JNIEnv *env, jclass cls, jint exitMode) {
}
