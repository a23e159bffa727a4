/*
 * Stand-in for libUserAgent, the device's native library behind cISFStore and cQMDLFile
 * (System.loadLibrary("UserAgent")), with exactly the natives those classes declare.
 *
 * ISF store: the real format is not public, so this is a plain store. Each item is one record:
 * a 4-byte little-endian length counting the whole record (item length + 12), an 8-byte
 * little-endian FILETIME (100 ns units since 1601), then the item's bytes.
 * GeneratePCAP reads such a store back and writes a .pcap beside it, one packet per item.
 * HDLCEncode frames a packet as diag does: CRC-16/X.25 appended low byte first, 0x7D and 0x7E
 * escaped as 0x7D, byte ^ 0x20, then a 0x7E terminator.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libUserAgent.so stubs/useragent/UserAgent.c
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FILETIME_UNIX_EPOCH 116444736000000000ULL /* 1970-01-01 as a FILETIME */
#define PCAP_LINKTYPE_USER0 147
#define VERSION_TEXT "UserAgent stand-in 1.0"

typedef struct
{
    FILE *file;
} isf_store;

static void put_le(unsigned char *p, uint64_t v, int n)
{
    for (int i = 0; i < n; i++) p[i] = (unsigned char)(v >> (8 * i));
}

static uint64_t get_le(const unsigned char *p, int n)
{
    uint64_t v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | p[i];
    return v;
}

static uint64_t filetime_now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return FILETIME_UNIX_EPOCH + (uint64_t)ts.tv_sec * 10000000ULL + (uint64_t)ts.tv_nsec / 100;
}

static jint store_write(isf_store *store, uint64_t filetime, const jbyte *item, jsize len)
{
    unsigned char header[12];
    if (store == NULL || store->file == NULL) return 1;
    put_le(header, (uint64_t)len + sizeof(header), 4);
    put_le(header + 4, filetime, 8);
    if (fwrite(header, 1, sizeof(header), store->file) != sizeof(header)
        || fwrite(item, 1, (size_t)len, store->file) != (size_t)len
        || fflush(store->file) != 0)
        return -1;
    return 0;
}

/* Returns a new store handle, 0 when none could be allocated. */
JNIEXPORT jlong JNICALL Java_com_qualcomm_qti_logkit_cISFStore_GetISFStore(JNIEnv *env, jobject obj)
{
    (void)env; (void)obj;
    return (jlong)(intptr_t)calloc(1, sizeof(isf_store));
}

/* Creates (or empties) the file; 0 on success. */
JNIEXPORT jint JNICALL Java_com_qualcomm_qti_logkit_cISFStore_OpenNewFileStore(JNIEnv *env, jobject obj, jlong isf, jstring filename)
{
    isf_store *store = (isf_store *)(intptr_t)isf;
    (void)obj;
    if (store == NULL || filename == NULL) return 1;
    if (store->file != NULL) fclose(store->file);
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL) return 1;
    store->file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return store->file != NULL ? 0 : 1;
}

/* Stores the item stamped with the current time; 0 on success. */
JNIEXPORT jint JNICALL Java_com_qualcomm_qti_logkit_cISFStore_WriteItem(JNIEnv *env, jobject obj, jlong isf, jbyteArray data)
{
    (void)obj;
    if (data == NULL) return 1;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return 1;
    jint rc = store_write((isf_store *)(intptr_t)isf, filetime_now(), bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return rc;
}

/* The data's first 8 bytes are the item's FILETIME (little-endian), the rest is the item. */
JNIEXPORT jint JNICALL Java_com_qualcomm_qti_logkit_cISFStore_WriteItemWithTS(JNIEnv *env, jobject obj, jlong isf, jbyteArray data)
{
    (void)obj;
    if (data == NULL) return 1;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len < 8) return 1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return 1;
    jint rc = store_write((isf_store *)(intptr_t)isf, get_le((const unsigned char *)bytes, 8), bytes + 8, len - 8);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return rc;
}

JNIEXPORT void JNICALL Java_com_qualcomm_qti_logkit_cISFStore_CloseFileStore(JNIEnv *env, jobject obj, jlong isf)
{
    isf_store *store = (isf_store *)(intptr_t)isf;
    (void)env; (void)obj;
    if (store != NULL && store->file != NULL)
    {
        fclose(store->file);
        store->file = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_qualcomm_qti_logkit_cISFStore_DeleteISFStore(JNIEnv *env, jobject obj, jlong isf)
{
    isf_store *store = (isf_store *)(intptr_t)isf;
    (void)env; (void)obj;
    if (store != NULL && store->file != NULL) fclose(store->file);
    free(store);
}

/*
 * Writes <log without its extension>.pcap, one packet per stored item, stamped with the item's
 * time. The pcap is made only when the log starts with a valid record. 0 on success.
 */
JNIEXPORT jint JNICALL Java_com_qualcomm_qti_logkit_cISFStore_GeneratePCAP(JNIEnv *env, jclass cls, jstring inPath)
{
    (void)cls;
    if (inPath == NULL) return 1;
    const char *path = (*env)->GetStringUTFChars(env, inPath, NULL);
    if (path == NULL) return 1;
    size_t len = strlen(path);
    char *out_path = malloc(len + 6);
    if (out_path == NULL)
    {
        (*env)->ReleaseStringUTFChars(env, inPath, path);
        return 1;
    }
    strcpy(out_path, path);
    char *dot = strrchr(out_path, '.');
    if (dot != NULL && strchr(dot, '/') == NULL) *dot = '\0';
    strcat(out_path, ".pcap");
    FILE *in = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, inPath, path);

    FILE *out = NULL;
    unsigned char header[16];
    unsigned char *item = NULL;
    while (in != NULL && fread(header, 1, 12, in) == 12)
    {
        uint64_t total = get_le(header, 4);
        uint64_t filetime = get_le(header + 4, 8);
        if (total < 12) break;
        size_t size = (size_t)(total - 12);
        unsigned char *grown = realloc(item, size ? size : 1);
        if (grown == NULL) break;
        item = grown;
        if (fread(item, 1, size, in) != size) break;
        if (out == NULL)
        {
            out = fopen(out_path, "wb");
            if (out == NULL) break;
            unsigned char global[24];
            put_le(global, 0xa1b2c3d4, 4);
            put_le(global + 4, 2, 2);
            put_le(global + 6, 4, 2);
            put_le(global + 8, 0, 8);          /* thiszone, sigfigs */
            put_le(global + 16, 0x40000, 4);   /* snaplen */
            put_le(global + 20, PCAP_LINKTYPE_USER0, 4);
            fwrite(global, 1, sizeof(global), out);
        }
        uint64_t unix100ns = filetime > FILETIME_UNIX_EPOCH ? filetime - FILETIME_UNIX_EPOCH : 0;
        put_le(header, unix100ns / 10000000ULL, 4);
        put_le(header + 4, (unix100ns % 10000000ULL) / 10, 4);
        put_le(header + 8, size, 4);
        put_le(header + 12, size, 4);
        fwrite(header, 1, 16, out);
        fwrite(item, 1, size, out);
    }
    free(item);
    free(out_path);
    if (in != NULL) fclose(in);
    if (out == NULL) return 1;
    return fclose(out) == 0 ? 0 : 1;
}

/* Diag's HDLC framing: CRC-16/X.25 (reflected 0x1021, init and final xor 0xFFFF). */
JNIEXPORT jbyteArray JNICALL Java_com_qualcomm_qti_logkit_cQMDLFile_HDLCEncode(JNIEnv *env, jclass cls, jbyteArray in)
{
    (void)cls;
    if (in == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, in);
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    if (bytes == NULL) return NULL;
    unsigned char *out = malloc(2 * ((size_t)len + 2) + 1);
    if (out == NULL)
    {
        (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
        return NULL;
    }
    uint16_t crc = 0xFFFF;
    for (jsize i = 0; i < len; i++)
    {
        crc ^= (unsigned char)bytes[i];
        for (int b = 0; b < 8; b++) crc = (crc & 1) ? (crc >> 1) ^ 0x8408 : crc >> 1;
    }
    crc ^= 0xFFFF;
    size_t n = 0;
    for (jsize i = 0; i < len + 2; i++)
    {
        unsigned char c = i < len ? (unsigned char)bytes[i] : (unsigned char)(i == len ? crc : crc >> 8);
        if (c == 0x7D || c == 0x7E)
        {
            out[n++] = 0x7D;
            c ^= 0x20;
        }
        out[n++] = c;
    }
    out[n++] = 0x7E;
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, (jsize)n);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize)n, (const jbyte *)out);
    free(out);
    return result;
}

/*
 * The tool version record cQMDLFile writes ahead of a time-stamp response: this library's
 * version text, a 0 byte, then the bytes it was given. NULL (nothing written) for no bytes.
 */
JNIEXPORT jbyteArray JNICALL Java_com_qualcomm_qti_logkit_cQMDLFile_GetVerInfo(JNIEnv *env, jclass cls, jbyteArray in)
{
    (void)cls;
    if (in == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, in);
    if (len == 0) return NULL;
    jsize text = (jsize)sizeof(VERSION_TEXT); /* includes the 0 byte */
    jbyteArray result = (*env)->NewByteArray(env, text + len);
    if (result == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, result, 0, text, (const jbyte *)VERSION_TEXT);
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    if (bytes == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, result, text, len, bytes);
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    return result;
}
