/* libyuv2rgb: the native side of com.zalvora.Common.HImageUtils.YUV2RGBHV.
 * Converts an NV21 preview frame (Y plane, then interleaved V/U at half resolution)
 * into the ARGB pixels of the given android.graphics.Bitmap, optionally mirrored
 * (flipH) and/or flipped upside down (flipV). The pixels go in through Bitmap.setPixels. */
#include <jni.h>
#include <stdlib.h>

static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

JNIEXPORT void JNICALL Java_com_zalvora_Common_HImageUtils_YUV2RGBHV(JNIEnv *env, jclass cls,
        jobject bitmap, jbyteArray nv21, jboolean flipH, jboolean flipV) {
    jclass bmpClass = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmpClass, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmpClass, "getHeight", "()I"));
    jsize len = (*env)->GetArrayLength(env, nv21);
    if (w <= 0 || h <= 0 || len < w * h * 3 / 2) return;
    jint *pixels = malloc(sizeof(jint) * w * h);
    if (pixels == NULL) return;
    jbyte *yuv = (*env)->GetByteArrayElements(env, nv21, NULL);
    const unsigned char *y = (const unsigned char *) yuv;
    const unsigned char *vu = y + w * h;
    for (int row = 0; row < h; row++) {
        int dstRow = flipV ? h - 1 - row : row;
        for (int col = 0; col < w; col++) {
            int c = y[row * w + col] - 16;
            const unsigned char *p = vu + (row >> 1) * w + (col & ~1);
            int v = p[0] - 128, u = p[1] - 128;
            if (c < 0) c = 0;
            int r = clamp((298 * c + 409 * v + 128) >> 8);
            int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
            int b = clamp((298 * c + 516 * u + 128) >> 8);
            int dstCol = flipH ? w - 1 - col : col;
            pixels[dstRow * w + dstCol] = (jint) (0xFF000000u | (r << 16) | (g << 8) | b);
        }
    }
    (*env)->ReleaseByteArrayElements(env, nv21, yuv, JNI_ABORT);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, pixels);
    free(pixels);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bmpClass, "setPixels", "([IIIIIII)V"),
            arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, arr);
}
