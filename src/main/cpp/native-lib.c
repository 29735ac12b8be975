// libnative-lib: the image code behind cam.camy.NativeBridge (motion blocks, adaptive threshold,
// night mode). Buffers are luma planes of w*h bytes, NV21 frames for night mode.
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define BLOCK 60        /* block side of findMovement, as MotionDetector's CONV_S */
#define THRESH_T 15     /* a pixel must exceed (100 - T)% of its window's mean */
#define MIN_DIFF 20     /* and a difference below this is sensor noise */
#define NIGHT_GAIN_X10 25 /* luma gain 2.5 */

/* Sums of the input over BLOCK x BLOCK blocks, row-major into result[(w/BLOCK) * (h/BLOCK)]. */
JNIEXPORT void JNICALL Java_cam_camy_NativeBridge_findMovement(
        JNIEnv *env, jobject thiz, jbyteArray input, jint w, jint h, jintArray result) {
    int bw = w / BLOCK, bh = h / BLOCK;
    jsize n = (*env)->GetArrayLength(env, result);
    if ((*env)->GetArrayLength(env, input) < w * h || n < bw * bh) return;
    uint8_t *in = (uint8_t *) (*env)->GetByteArrayElements(env, input, NULL);
    jint *out = (*env)->GetIntArrayElements(env, result, NULL);
    for (int i = 0; i < bw * bh; i++) out[i] = 0;
    for (int y = 0; y < bh * BLOCK; y++) {
        const uint8_t *row = in + (size_t) y * w;
        jint *dst = out + (y / BLOCK) * bw;
        for (int x = 0; x < bw * BLOCK; x++) dst[x / BLOCK] += row[x];
    }
    (*env)->ReleaseIntArrayElements(env, result, out, 0);
    (*env)->ReleaseByteArrayElements(env, input, (jbyte *) in, JNI_ABORT);
}

/*
 * Bradley-Roth adaptive threshold: builds the integral image of input into result (w*h ints,
 * row-major), then sets output to 255 where a pixel exceeds (100 - THRESH_T)% of the mean of the
 * w/8 wide window around it and MIN_DIFF, else 0.
 */
JNIEXPORT void JNICALL Java_cam_camy_NativeBridge_applyDynamicThresh(
        JNIEnv *env, jobject thiz, jbyteArray input, jbyteArray output, jintArray result, jint w, jint h) {
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, input) < w * h
            || (*env)->GetArrayLength(env, output) < w * h || (*env)->GetArrayLength(env, result) < w * h) return;
    uint8_t *in = (uint8_t *) (*env)->GetByteArrayElements(env, input, NULL);
    uint8_t *out = (uint8_t *) (*env)->GetByteArrayElements(env, output, NULL);
    jint *integral = (*env)->GetIntArrayElements(env, result, NULL);
    for (int y = 0; y < h; y++) {
        int64_t rowSum = 0;
        for (int x = 0; x < w; x++) {
            rowSum += in[(size_t) y * w + x];
            integral[(size_t) y * w + x] = (jint) (rowSum + (y > 0 ? integral[(size_t) (y - 1) * w + x] : 0));
        }
    }
    int s2 = w / 16 > 0 ? w / 16 : 1;
    for (int y = 0; y < h; y++) {
        int y1 = y - s2 < 0 ? 0 : y - s2, y2 = y + s2 >= h ? h - 1 : y + s2;
        for (int x = 0; x < w; x++) {
            int x1 = x - s2 < 0 ? 0 : x - s2, x2 = x + s2 >= w ? w - 1 : x + s2;
            int64_t count = (int64_t) (x2 - x1 + 1) * (y2 - y1 + 1);
            int64_t sum = (int64_t) integral[(size_t) y2 * w + x2]
                    - (x1 > 0 ? integral[(size_t) y2 * w + x1 - 1] : 0)
                    - (y1 > 0 ? integral[(size_t) (y1 - 1) * w + x2] : 0)
                    + (x1 > 0 && y1 > 0 ? integral[(size_t) (y1 - 1) * w + x1 - 1] : 0);
            int v = in[(size_t) y * w + x];
            out[(size_t) y * w + x] = (v >= MIN_DIFF && (int64_t) v * count * 100 > sum * (100 - THRESH_T)) ? 255 : 0;
        }
    }
    (*env)->ReleaseIntArrayElements(env, result, integral, 0);
    (*env)->ReleaseByteArrayElements(env, output, (jbyte *) out, 0);
    (*env)->ReleaseByteArrayElements(env, input, (jbyte *) in, JNI_ABORT);
}

/*
 * Night vision on an NV21 frame (input and output may be the same array): the luma plane, the
 * first 2/3 of the frame, gains 2.5x (saturating); every chroma byte becomes gr (128 keeps the
 * picture grey, lower values tint it green).
 */
JNIEXPORT void JNICALL Java_cam_camy_NativeBridge_applyNightMode(
        JNIEnv *env, jobject thiz, jbyteArray input, jbyteArray output, jint gr) {
    jsize n = (*env)->GetArrayLength(env, input);
    if ((*env)->GetArrayLength(env, output) < n) return;
    uint8_t *in = (uint8_t *) (*env)->GetByteArrayElements(env, input, NULL);
    uint8_t *buf = malloc(n > 0 ? n : 1);
    jsize luma = n * 2 / 3;
    for (jsize i = 0; i < luma; i++) {
        int v = in[i] * NIGHT_GAIN_X10 / 10;
        buf[i] = (uint8_t) (v > 255 ? 255 : v);
    }
    for (jsize i = luma; i < n; i++) buf[i] = (uint8_t) gr;
    (*env)->ReleaseByteArrayElements(env, input, (jbyte *) in, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, output, 0, n, (jbyte *) buf);
    free(buf);
}
