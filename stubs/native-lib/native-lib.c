/*
 * Stand-in for the app's native library "native-lib" (crypto/MultiroomCipher), whose original is not part
 * of the source. getKey()/getIV() return the speaker protocol's AES key and IV from a setting that the
 * speaker stand-in reads too: the system property multiroom.cipher.key / multiroom.cipher.iv, else the
 * environment variable MULTIROOM_CIPHER_KEY / MULTIROOM_CIPHER_IV; null where neither is set.
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *property, const char *variable) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, property));
    if (value != NULL) {
        return value;
    }
    const char *fromEnv = getenv(variable);
    return fromEnv != NULL ? (*env)->NewStringUTF(env, fromEnv) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_lge_media_musicflow_crypto_MultiroomCipher_getKey(JNIEnv *env, jobject self) {
    return setting(env, "multiroom.cipher.key", "MULTIROOM_CIPHER_KEY");
}

JNIEXPORT jstring JNICALL Java_com_lge_media_musicflow_crypto_MultiroomCipher_getIV(JNIEnv *env, jobject self) {
    return setting(env, "multiroom.cipher.iv", "MULTIROOM_CIPHER_IV");
}
