/*
 * Stand-in for the native crash handler library kuro_diagnostics, which can't be had here (the
 * real one writes a minidump on a native crash). install(path) answers whether the folder that
 * the dump would be written to can be written. Built with gcc into libkuro_diagnostics.so and
 * loaded through java.library.path.
 */
#include <jni.h>
#include <libgen.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL
Java_com_norvovex_loader_diagnostics_NativeCapture_install(JNIEnv *env, jclass type, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    char *copy = strdup(chars);
    int writable = access(dirname(copy), W_OK) == 0;
    free(copy);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return writable ? JNI_TRUE : JNI_FALSE;
}
