/*
 * Stand-in for the native log-detection library "logdetection-lib" that
 * dk.pritavan.logdetection.LogDetection loads (not in the tree, not to be had here). A plain
 * stand-in: there is no detector model here, so loading one keeps nothing and a detection finds no
 * log ends (an empty array of left, top, right, bottom quadruples). The build compiles it to
 * target/native/liblogdetection-lib.so.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_dk_pritavan_logdetection_LogDetection_loadModel(JNIEnv *env, jobject self, jstring modelPath)
{
}

JNIEXPORT jintArray JNICALL
Java_dk_pritavan_logdetection_LogDetection_detectLogEndsByPath(JNIEnv *env, jobject self, jstring imagePath)
{
    return (*env)->NewIntArray(env, 0);
}
