/*
 * Stand-in for the native URL resolver library iptv2jni (the box maker's own resolver, not to be
 * had here); see README.md, "Stand-ins". It resolves a virtual URL to itself: for a non-empty
 * JniData.virtualUrl it sets realUrls[0] to that URL and realUrlCount to 1, leaves cookie and
 * referer empty and returns true; for an empty or null one it returns false.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_jalravex_cinebox_jni_JniFunc_getVodContents(JNIEnv *env, jclass cls, jobject entry, jshort vodId)
{
    (void) cls;
    (void) vodId;
    jclass type = (*env)->GetObjectClass(env, entry);
    jstring virtualUrl = (jstring) (*env)->GetObjectField(env, entry,
            (*env)->GetFieldID(env, type, "virtualUrl", "Ljava/lang/String;"));
    if (virtualUrl == NULL || (*env)->GetStringLength(env, virtualUrl) == 0)
        return JNI_FALSE;

    jobjectArray realUrls = (jobjectArray) (*env)->GetObjectField(env, entry,
            (*env)->GetFieldID(env, type, "realUrls", "[Ljava/lang/String;"));
    (*env)->SetObjectArrayElement(env, realUrls, 0, virtualUrl);
    (*env)->SetIntField(env, entry, (*env)->GetFieldID(env, type, "realUrlCount", "I"), 1);

    jstring empty = (*env)->NewStringUTF(env, "");
    (*env)->SetObjectField(env, entry, (*env)->GetFieldID(env, type, "cookie", "Ljava/lang/String;"), empty);
    (*env)->SetObjectField(env, entry, (*env)->GetFieldID(env, type, "referer", "Ljava/lang/String;"), empty);
    return JNI_TRUE;
}
