/*
 * libspeex JNI glue for cn.talritec.platform.speak.encode.Speex, on the real Speex codec
 * (narrowband, 8 kHz mono). One encoder and one decoder are shared by every Speex object; open
 * and close are counted, so the states live while any object has them open, and one lock keeps
 * the recorder's and players' threads from using them at once.
 */
#include <jni.h>
#include <pthread.h>
#include <speex/speex.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int open_count = 0;
static int frame_size = 0;
static void *enc_state, *dec_state;
static SpeexBits ebits, dbits;

static jint locked_open(JNIEnv *env, jobject obj, jint compression) {
    if (open_count++ > 0) return 0;
    int quality = compression;
    enc_state = speex_encoder_init(&speex_nb_mode);
    dec_state = speex_decoder_init(&speex_nb_mode);
    speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
    speex_bits_init(&ebits);
    speex_bits_init(&dbits);
    return 0;
}

static void locked_close(JNIEnv *env, jobject obj) {
    if (open_count == 0 || --open_count > 0) return;
    speex_bits_destroy(&ebits);
    speex_bits_destroy(&dbits);
    speex_encoder_destroy(enc_state);
    speex_decoder_destroy(dec_state);
}

static jint locked_getFrameSize(JNIEnv *env, jobject obj) {
    return open_count > 0 ? frame_size : 0;
}

/* Encodes size samples of lin from offset (whole frames) into encoded; returns the bytes written. */
static jint locked_encode(JNIEnv *env, jobject obj,
        jshortArray lin, jint offset, jbyteArray encoded, jint size) {
    if (open_count == 0 || lin == NULL || encoded == NULL || frame_size == 0) return 0;
    jint len = (*env)->GetArrayLength(env, lin);
    jint max = (*env)->GetArrayLength(env, encoded);
    if (offset < 0 || size < 0 || offset + size > len) return 0;
    jshort *samples = (*env)->GetShortArrayElements(env, lin, NULL);
    speex_bits_reset(&ebits);
    for (jint i = 0; i + frame_size <= size; i += frame_size) {
        speex_encode_int(enc_state, samples + offset + i, &ebits);
    }
    (*env)->ReleaseShortArrayElements(env, lin, samples, JNI_ABORT);
    jbyte *out = (*env)->GetByteArrayElements(env, encoded, NULL);
    jint written = speex_bits_write(&ebits, (char *) out, max);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    return written;
}

/* Decodes one frame from the first size bytes of encoded into lin; returns the samples written. */
static jint locked_decode(JNIEnv *env, jobject obj,
        jbyteArray encoded, jshortArray lin, jint size) {
    if (open_count == 0 || encoded == NULL || lin == NULL) return 0;
    if ((*env)->GetArrayLength(env, lin) < frame_size || size > (*env)->GetArrayLength(env, encoded)) return 0;
    jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
    speex_bits_read_from(&dbits, (char *) in, size);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    jshort *out = (*env)->GetShortArrayElements(env, lin, NULL);
    int rc = speex_decode_int(dec_state, &dbits, out);
    (*env)->ReleaseShortArrayElements(env, lin, out, 0);
    return rc == 0 ? frame_size : 0;
}

JNIEXPORT jint JNICALL Java_cn_talritec_platform_speak_encode_Speex_open(JNIEnv *env, jobject obj, jint compression) {
    pthread_mutex_lock(&lock);
    jint result = locked_open(env, obj, compression);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_cn_talritec_platform_speak_encode_Speex_close(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    locked_close(env, obj);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_cn_talritec_platform_speak_encode_Speex_getFrameSize(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    jint result = locked_getFrameSize(env, obj);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_cn_talritec_platform_speak_encode_Speex_encode(JNIEnv *env, jobject obj,
        jshortArray lin, jint offset, jbyteArray encoded, jint size) {
    pthread_mutex_lock(&lock);
    jint result = locked_encode(env, obj, lin, offset, encoded, size);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_cn_talritec_platform_speak_encode_Speex_decode(JNIEnv *env, jobject obj,
        jbyteArray encoded, jshortArray lin, jint size) {
    pthread_mutex_lock(&lock);
    jint result = locked_decode(env, obj, encoded, lin, size);
    pthread_mutex_unlock(&lock);
    return result;
}
