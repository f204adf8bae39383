/*
 * libtalritec: the natives of cn.talritec.platform.util.EvpUtil.
 *
 * Real encodings: encrypt/decrypt type 1 (MD5, as StringUtil.md5) and type 2 (DES-CBC with hex
 * text, as DESUtil.encryptCbc/decryptCbc, under this library's own key), and the request signing
 * of getSign/httpSignedQuery.
 * Stand-ins (the maker's own values are not rebuilt): getAppInfo returns the stand-in platform's
 * registration "appId,serverId,appKey" and decodes nothing; getHttpUrl gives the stand-in
 * server's URL for each WebConsts index the code uses; getDataPath gives a plain folder name for
 * each EvpUtil.PATH_ type.
 * Every function takes null strings and arrays without crashing.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define HOST "http://service.pay-backend.example"
#define DES_KEY "tr98pk01"
#define DES_IV "98pkiv01"
#define APP_INFO "1001,1,standin-app-key"

struct url_entry { int index; const char *path; };

static const struct url_entry URLS[] = {
    {1, "/avatar/upload"}, {2, "/avatar/"}, {3, "/service/synctime"}, {4, "/service/serverlist"},
    {5, "/account/login"}, {6, "/account/guestlogin"}, {7, "/account/loginmerge"},
    {8, "/account/phoneregsms"}, {9, "/account/phonereg"}, {12, "/account/bindphonesms"},
    {13, "/account/bindphone"}, {14, "/account/changepwd"}, {15, "/account/findpwdsms"},
    {16, "/account/findpwd"}, {17, "/account/findpwdemail"}, {18, "/page/feedback"},
    {19, "/account/list"}, {20, "/service/message"}, {21, "/service/onlineconfig"},
    {22, "/service/apprecommend"}, {23, "/service/appversion"}, {24, "/service/appresversion"},
    {26, "/activation/submit"}, {27, "/account/checkusername"}, {28, "/account/resetaccount"},
    {29, "/account/resetpassword"}, {30, "/account/bindemail"}, {31, "/account/resetpasswordemail"},
    {50, "/voice/upload"}, {100, "/mobilepay/index"}, {101, "/mobilepay/history"},
    {102, "/mobilepay/bank"}, {103, "/mobilepay/package"},
};

static const char *PATHS[] = {NULL, "talritec/db", "talritec/head", "talritec/native", "talritec/speak"};

/* A growing byte buffer for the query and signing text. */
struct buf { char *data; size_t len, cap; };

static void buf_add(struct buf *b, const char *s) {
    size_t n = strlen(s);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n + 1);
    b->len += n;
}

static void buf_add_jstring(JNIEnv *env, struct buf *b, jstring s) {
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    buf_add(b, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Appends "k1=v1&k2=v2..." for each non-empty key, in the given order; a null value counts as "". */
static void buf_add_pairs(JNIEnv *env, struct buf *b, jobjectArray keys, jobjectArray values) {
    if (keys == NULL) return;
    jsize n = (*env)->GetArrayLength(env, keys);
    jsize nv = values == NULL ? 0 : (*env)->GetArrayLength(env, values);
    int first = 1;
    for (jsize i = 0; i < n; i++) {
        jstring k = (jstring) (*env)->GetObjectArrayElement(env, keys, i);
        if (k == NULL || (*env)->GetStringLength(env, k) == 0) continue;
        jstring v = i < nv ? (jstring) (*env)->GetObjectArrayElement(env, values, i) : NULL;
        if (!first) buf_add(b, "&");
        first = 0;
        buf_add_jstring(env, b, k);
        buf_add(b, "=");
        buf_add_jstring(env, b, v);
        (*env)->DeleteLocalRef(env, k);
        if (v != NULL) (*env)->DeleteLocalRef(env, v);
    }
}

static jstring md5(JNIEnv *env, jstring text) {
    jclass cls = (*env)->FindClass(env, "cn/talritec/platform/util/StringUtil");
    if (cls == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "md5", "(Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, text);
}

static jstring des_cbc(JNIEnv *env, const char *method, jstring text) {
    jclass cls = (*env)->FindClass(env, "cn/talritec/platform/util/DESUtil");
    if (cls == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, method,
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m,
            (*env)->NewStringUTF(env, DES_KEY), (*env)->NewStringUTF(env, DES_IV), text);
}

JNIEXPORT jstring JNICALL Java_cn_talritec_platform_util_EvpUtil_getDataPath(JNIEnv *env, jclass cls, jint type) {
    if (type < 1 || type > 4) return NULL;
    return (*env)->NewStringUTF(env, PATHS[type]);
}

/* The sign is the MD5 of "k1=v1&k2=v2...&" followed by the app key, over the raw values. */
JNIEXPORT jstring JNICALL Java_cn_talritec_platform_util_EvpUtil_getSign(JNIEnv *env, jclass cls,
        jobjectArray keys, jobjectArray values, jstring appKey) {
    struct buf b = {NULL, 0, 0};
    buf_add(&b, "");
    buf_add_pairs(env, &b, keys, values);
    buf_add(&b, "&");
    buf_add_jstring(env, &b, appKey);
    jstring text = (*env)->NewStringUTF(env, b.data);
    free(b.data);
    return md5(env, text);
}

JNIEXPORT jstring JNICALL Java_cn_talritec_platform_util_EvpUtil_getHttpUrl(JNIEnv *env, jclass cls, jint index) {
    for (size_t i = 0; i < sizeof(URLS) / sizeof(URLS[0]); i++) {
        if (URLS[i].index == index) {
            char url[128];
            strcpy(url, HOST);
            strcat(url, URLS[i].path);
            return (*env)->NewStringUTF(env, url);
        }
    }
    return NULL;
}

JNIEXPORT jstring JNICALL Java_cn_talritec_platform_util_EvpUtil_getAppInfo(JNIEnv *env, jclass cls, jstring param) {
    return (*env)->NewStringUTF(env, APP_INFO);
}

/* "k1=v1&k2=v2...&sign=SIGN" from the already URL-encoded values; no sign part for a null sign. */
JNIEXPORT jstring JNICALL Java_cn_talritec_platform_util_EvpUtil_httpSignedQuery(JNIEnv *env, jclass cls,
        jobjectArray keys, jobjectArray values, jstring sign) {
    struct buf b = {NULL, 0, 0};
    buf_add(&b, "");
    buf_add_pairs(env, &b, keys, values);
    if (sign != NULL) {
        buf_add(&b, b.len > 0 ? "&sign=" : "sign=");
        buf_add_jstring(env, &b, sign);
    }
    jstring result = (*env)->NewStringUTF(env, b.data);
    free(b.data);
    return result;
}

JNIEXPORT jstring JNICALL Java_cn_talritec_platform_util_EvpUtil_encrypt(JNIEnv *env, jclass cls, jint type, jstring str) {
    if (str == NULL) return NULL;
    if (type == 1) return md5(env, str);
    if (type == 2) return des_cbc(env, "encryptCbc", str);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_cn_talritec_platform_util_EvpUtil_decrypt(JNIEnv *env, jclass cls, jint type, jstring str) {
    if (str == NULL) return NULL;
    if (type == 2) return des_cbc(env, "decryptCbc", str);
    return NULL;
}
