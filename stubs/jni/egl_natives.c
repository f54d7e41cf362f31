/*
 * Stand-in for the native libraries behind com.welteren.egl.ECGL2Jni ("gl2jni") and ECPlaneJni
 * ("planejni"): every native method is a no-op, so the views and buttons that call the renderer
 * (fisheye models, gestures, clearing a window) run where no GL renderer is built. Compiled by
 * build/natives.sh against the JDK's jni.h into both libraries.
 */
#include <jni.h>

#define GL2(name, ...) JNIEXPORT void JNICALL Java_com_welteren_egl_ECGL2Jni_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__) {}
#define PLANE(name, ...) JNIEXPORT void JNICALL Java_com_welteren_egl_ECPlaneJni_##name(JNIEnv *env, jclass cls, jint method, ##__VA_ARGS__) {}

GL2(init, jint w, jint h, jintArray position)
GL2(nativeInit)
GL2(nativeFree)
GL2(nativeInitParam, jint degree, jint erect, jint type, jfloat rate, jfloat rateMax, jfloat rateMin)
GL2(change, jint w, jint h)
GL2(setRate, jfloat rate)
GL2(setAngleX, jfloat angle)
GL2(setAngleY, jfloat angle)
GL2(setAutoPtz, jboolean on, jint wait)
GL2(setRotateEnlarge, jboolean on, jint wait)
GL2(onSingleTapUp)
GL2(onUp)
GL2(onZoom, jfloat x0, jfloat y0, jfloat x1, jfloat y1, jfloat dx, jfloat dy)
GL2(onScroll, jfloat x0, jfloat y0, jfloat x1, jfloat y1, jfloat dx, jfloat dy)
GL2(onDoubleTap, jfloat x, jfloat y)
GL2(onFling, jfloat x0, jfloat y0, jfloat x1, jfloat y1, jfloat vx, jfloat vy)
GL2(changeModel, jint type)
GL2(changeModelErect, jint erect)
GL2(changeModelDegree, jint degree)
GL2(processBitmap, jobject bitmap)
GL2(onDrawFrame, jint mode, jobject bitmap, jbyteArray yuv, jint w, jint h)

PLANE(nativeInit)
PLANE(nativeFree)
PLANE(change, jint w, jint h)
PLANE(setRate, jfloat rate)
PLANE(setAngleX, jfloat angle)
PLANE(setAngleY, jfloat angle)
PLANE(onDrawFrame, jint mode, jobject bitmap, jbyteArray yuv, jint w, jint h)
