/*
 * The JNI library "blowfish" behind util.NativeEncryptionHooks: keeps the stored password out of
 * plain sight in the settings database. Blowfish-CBC (OpenSSL) with PKCS#7 padding, written as hex.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/blowfish.h>

static const unsigned char KEY[] = "mscsecure-settings";
static const unsigned char IV[8] = {0x4d, 0x73, 0x63, 0x53, 0x65, 0x63, 0x75, 0x72};

static void bf_crypt(const unsigned char *in, unsigned char *out, long len, int enc) {
    BF_KEY key;
    unsigned char iv[8];
    BF_set_key(&key, sizeof(KEY) - 1, KEY);
    memcpy(iv, IV, sizeof(iv));
    BF_cbc_encrypt(in, out, len, &key, iv, enc);
}

JNIEXPORT jstring JNICALL
Java_com_telsarel_mscsecure_util_NativeEncryptionHooks_nativeEncrypt(JNIEnv *env, jclass cls, jstring text) {
    const char *plain = (*env)->GetStringUTFChars(env, text, NULL);
    long len = (long) strlen(plain), padded = (len / 8 + 1) * 8, i;
    unsigned char *in = malloc(padded), *out = malloc(padded);
    char *hex = malloc(padded * 2 + 1);
    memcpy(in, plain, len);
    memset(in + len, (int) (padded - len), padded - len);
    (*env)->ReleaseStringUTFChars(env, text, plain);
    bf_crypt(in, out, padded, BF_ENCRYPT);
    for (i = 0; i < padded; i++) {
        static const char digits[] = "0123456789abcdef";
        hex[2 * i] = digits[out[i] >> 4];
        hex[2 * i + 1] = digits[out[i] & 15];
    }
    hex[padded * 2] = 0;
    jstring result = (*env)->NewStringUTF(env, hex);
    free(in); free(out); free(hex);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_telsarel_mscsecure_util_NativeEncryptionHooks_nativeDecrypt(JNIEnv *env, jclass cls, jstring text) {
    const char *hex = (*env)->GetStringUTFChars(env, text, NULL);
    long len = (long) strlen(hex) / 2, i;
    unsigned char *in = malloc(len + 8), *out = malloc(len + 9);
    for (i = 0; i < len; i++) {
        unsigned int byte = 0;
        sscanf(hex + 2 * i, "%2x", &byte);
        in[i] = (unsigned char) byte;
    }
    (*env)->ReleaseStringUTFChars(env, text, hex);
    jstring result = NULL;
    if (len > 0 && len % 8 == 0) {
        bf_crypt(in, out, len, BF_DECRYPT);
        int pad = out[len - 1];
        out[(pad >= 1 && pad <= 8) ? len - pad : len] = 0;
        result = (*env)->NewStringUTF(env, (const char *) out);
    }
    free(in); free(out);
    return result;
}
