/*
 * STAND-IN for the native XEngine (libxeengine.so), which is a whole 3D engine and renderer and is
 * not part of this project. This file only lets the Java side run: it serves every native method
 * of the project, keeps only the state that Java reads back, and prints one line per call to
 * standard error. It draws nothing and runs no scripts.
 * - A window exists while the engine runs; its size is the last one given to run or resizeWindow;
 *   the mouse position is the last touch's first pointer; a hit test is true inside the window.
 * - arIsActive is what activeARSupport last set; getActorLocationFrame gives the last frame that
 *   was given for a relation location (null before any).
 * - A script engine's handle is a non-zero number while it exists.
 * - A call from Java into the script side is answered by the Java handler registered in
 *   ScriptBridge under the same name; an async call answers through luaCallbackForNative.
 * - A dispatched message is sent back out to the message-send listeners.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define J(cls, name) Java_com_dorviria_ ## cls ## _ ## name

static struct {
    int width, height, mouse_x, mouse_y;
} window;
static int ar_active;
static jfloat *frame;
static jsize frame_length;
static jlong last_handle;

static void say(const char *format, ...) {
    va_list args;
    va_start(args, format);
    fputs("[xeengine stand-in] ", stderr);
    vfprintf(stderr, format, args);
    fputc('\n', stderr);
    fflush(stderr);
    va_end(args);
}

/* Copies a Java string into buf; "null" for a null string. */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        return "null";
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

static void keep_frame(JNIEnv *env, jfloatArray values) {
    free(frame);
    frame_length = (*env)->GetArrayLength(env, values);
    frame = malloc(sizeof(jfloat) * frame_length);
    (*env)->GetFloatArrayRegion(env, values, 0, frame_length, frame);
}

static void touches(JNIEnv *env, const char *call, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    char line[1024];
    int used = snprintf(line, sizeof line, "%s count=%d", call, num);
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    for (jint i = 0; i < num && used < (int) sizeof line; i++) {
        used += snprintf(line + used, sizeof line - used, " [id=%d x=%.1f y=%.1f]", id[i], x[i], y[i]);
    }
    if (num > 0) {
        window.mouse_x = (int) x[0];
        window.mouse_y = (int) y[0];
    }
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    say("%s", line);
}

/* ---- XEDirector ---- */

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeConfigLibraryPath)(JNIEnv *env, jobject self, jstring path) {
    char a[512];
    say("configLibraryPath path=%s", text(env, path, a, sizeof a));
}

JNIEXPORT jlong JNICALL J(xeengine_xnative_XEDirector, nativeRun)(JNIEnv *env, jobject self, jint width, jint height) {
    window.width = width;
    window.height = height;
    say("run width=%d height=%d", width, height);
    return (jlong) (intptr_t) &window;
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeEnd)(JNIEnv *env, jobject self) {
    say("end");
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeRender)(JNIEnv *env, jobject self) {
    say("render");
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeRenderFbo)(JNIEnv *env, jobject self, jstring name) {
    char a[512];
    say("render name=%s", text(env, name, a, sizeof a));
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeResizeWindow)(JNIEnv *env, jobject self, jint width, jint height) {
    window.width = width;
    window.height = height;
    say("resizeWindow width=%d height=%d", width, height);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeClearBackground)(JNIEnv *env, jobject self) {
    say("clearBackground");
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeEnableClearColor)(JNIEnv *env, jobject self, jboolean enable) {
    say("enableClearColor enable=%d", enable);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeSendEvent)(JNIEnv *env, jobject self, jstring name, jstring message) {
    char a[512], b[512];
    say("sendEvent name=%s message=%s", text(env, name, a, sizeof a), text(env, message, b, sizeof b));
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeDispatchMessage)(JNIEnv *env, jobject self, jstring message) {
    char a[512];
    say("dispatchMessage message=%s", text(env, message, a, sizeof a));
    jclass manager = (*env)->FindClass(env, "com/dorviria/xeengine/xnative/XEMessageManager");
    jmethodID send = (*env)->GetStaticMethodID(env, manager, "onMessageSend", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, manager, send, message);
}

JNIEXPORT jboolean JNICALL J(xeengine_xnative_XEDirector, nativeArIsActive)(JNIEnv *env, jobject self) {
    say("arIsActive -> %d", ar_active);
    return (jboolean) ar_active;
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeActiveARSupport)(JNIEnv *env, jobject self, jboolean active, jboolean light) {
    ar_active = active;
    say("activeARSupport active=%d lightEstimation=%d", active, light);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEDirector, nativeRegisterARModule)(JNIEnv *env, jobject self, jobject module) {
    say("registerARModule module=%s", module == NULL ? "null" : "set");
}

/* ---- XEWindow ---- */

JNIEXPORT jint JNICALL J(xeengine_xnative_XEWindow, nativeGetWidth)(JNIEnv *env, jobject self) {
    say("window.getWidth -> %d", window.width);
    return window.width;
}

JNIEXPORT jint JNICALL J(xeengine_xnative_XEWindow, nativeGetHeight)(JNIEnv *env, jobject self) {
    say("window.getHeight -> %d", window.height);
    return window.height;
}

JNIEXPORT jboolean JNICALL J(xeengine_xnative_XEWindow, nativeIsFullScreen)(JNIEnv *env, jobject self) {
    say("window.isFullScreen -> 1");
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL J(xeengine_xnative_XEWindow, nativeGetMouseX)(JNIEnv *env, jobject self) {
    say("window.getMouseX -> %d", window.mouse_x);
    return window.mouse_x;
}

JNIEXPORT jint JNICALL J(xeengine_xnative_XEWindow, nativeGetMouseY)(JNIEnv *env, jobject self) {
    say("window.getMouseY -> %d", window.mouse_y);
    return window.mouse_y;
}

JNIEXPORT jfloat JNICALL J(xeengine_xnative_XEWindow, nativeGetScaleX)(JNIEnv *env, jobject self) {
    say("window.getScaleX -> 1");
    return 1.0f;
}

JNIEXPORT jfloat JNICALL J(xeengine_xnative_XEWindow, nativeGetScaleY)(JNIEnv *env, jobject self) {
    say("window.getScaleY -> 1");
    return 1.0f;
}

JNIEXPORT jboolean JNICALL J(xeengine_xnative_XEWindow, nativeHandleToucheHitTest)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    jboolean inside = x >= 0 && y >= 0 && x < window.width && y < window.height;
    say("window.touchHitTest x=%.1f y=%.1f -> %d", x, y, inside);
    return inside;
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEWindow, nativeHandleTouchesBegin)(JNIEnv *env, jobject self, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    touches(env, "window.touchesBegin", num, ids, xs, ys);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEWindow, nativeHandleTouchesMove)(JNIEnv *env, jobject self, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    touches(env, "window.touchesMove", num, ids, xs, ys);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEWindow, nativeHandleTouchesEnd)(JNIEnv *env, jobject self, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    touches(env, "window.touchesEnd", num, ids, xs, ys);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEWindow, nativeHandleTouchesCancel)(JNIEnv *env, jobject self, jint num, jintArray ids, jfloatArray xs, jfloatArray ys) {
    touches(env, "window.touchesCancel", num, ids, xs, ys);
}

/* ---- XESceneFilterManager ---- */

JNIEXPORT void JNICALL J(xeengine_xnative_XESceneFilterManager, nativeLoadSceneWithId)(JNIEnv *env, jobject self, jstring path, jstring id) {
    char a[512], b[512];
    say("loadSceneWithId path=%s id=%s", text(env, path, a, sizeof a), text(env, id, b, sizeof b));
}

JNIEXPORT void JNICALL J(xeengine_xnative_XESceneFilterManager, nativeUnloadScene)(JNIEnv *env, jobject self, jstring id) {
    char a[512];
    say("unloadScene id=%s", text(env, id, a, sizeof a));
}

JNIEXPORT void JNICALL J(xeengine_xnative_XESceneFilterManager, nativeRotateCamera)(JNIEnv *env, jobject self, jboolean front) {
    say("rotateCamera front=%d", front);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XESceneFilterManager, nativeEnabledRecoreding)(JNIEnv *env, jobject self, jboolean enable) {
    say("enableRecording enable=%d", enable);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XESceneFilterManager, nativeUpdateRelationLocationFrame)(JNIEnv *env, jobject self, jfloatArray values, jstring id) {
    char a[512];
    keep_frame(env, values);
    say("updateRelationLocation floats=%d id=%s", frame_length, text(env, id, a, sizeof a));
}

JNIEXPORT void JNICALL J(xeengine_xnative_XESceneFilterManager, nativeUpdateRelationLocationFrameWithTrackId)(JNIEnv *env, jobject self, jint track, jfloatArray values, jstring id) {
    char a[512];
    keep_frame(env, values);
    say("updateRelationLocationWithTrackId track=%d floats=%d id=%s", track, frame_length, text(env, id, a, sizeof a));
}

JNIEXPORT void JNICALL J(xeengine_xnative_XESceneFilterManager, nativeTickTimeLineAndFrameSequence)(JNIEnv *env, jobject self, jfloat position, jint index, jstring id) {
    char a[512];
    say("tickTimeLineAndFrameSequence position=%.3f index=%d id=%s", position, index, text(env, id, a, sizeof a));
}

JNIEXPORT jfloatArray JNICALL J(xeengine_xnative_XESceneFilterManager, nativeGetActorLocationFrame)(JNIEnv *env, jobject self, jstring name) {
    char a[512];
    say("getActorLocationFrame name=%s -> %d floats", text(env, name, a, sizeof a), frame == NULL ? -1 : frame_length);
    if (frame == NULL) {
        return NULL;
    }
    jfloatArray result = (*env)->NewFloatArray(env, frame_length);
    (*env)->SetFloatArrayRegion(env, result, 0, frame_length, frame);
    return result;
}

/* ---- script engines ---- */

JNIEXPORT jlong JNICALL J(xeengine_lua_XELuaEngine, nativeCreate)(JNIEnv *env, jobject self) {
    say("luaEngine.create -> %lld", (long long) (last_handle + 1));
    return ++last_handle;
}

JNIEXPORT void JNICALL J(xeengine_lua_XELuaEngine, nativeDestroy)(JNIEnv *env, jobject self, jlong handle) {
    say("luaEngine.destroy handle=%lld", (long long) handle);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEScriptEngineManager, nativeSetScriptEngine)(JNIEnv *env, jobject self, jlong handle) {
    say("setScriptEngine handle=%lld", (long long) handle);
}

JNIEXPORT void JNICALL J(xeengine_xnative_XEScriptEngineManager, nativeRemoveScriptEngine)(JNIEnv *env, jobject self) {
    say("removeScriptEngine");
}

/* ---- ScriptBridge: the script side has no scripts, so Java's own handlers answer ---- */

static jstring java_handler(JNIEnv *env, jclass bridge, jstring handler, jstring action, jstring message) {
    jmethodID call = (*env)->GetStaticMethodID(env, bridge, "luaCallJava",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, bridge, call, handler, action, message);
}

JNIEXPORT jstring JNICALL J(xeengine_script_ScriptBridge, nativeJavaCallLua)(JNIEnv *env, jclass bridge, jstring handler, jstring action, jstring message) {
    char a[512], b[512], c[512], d[512];
    jstring reply = java_handler(env, bridge, handler, action, message);
    say("javaCallLua handler=%s action=%s message=%s -> %s", text(env, handler, a, sizeof a),
        text(env, action, b, sizeof b), text(env, message, c, sizeof c), text(env, reply, d, sizeof d));
    return reply;
}

JNIEXPORT void JNICALL J(xeengine_script_ScriptBridge, nativeJavaAsyncCallLua)(JNIEnv *env, jclass bridge, jstring handler, jstring action, jstring message, jstring callId) {
    char a[512], b[512], c[512], d[512], e[512];
    jstring reply = java_handler(env, bridge, handler, action, message);
    say("javaAsyncCallLua handler=%s action=%s message=%s callID=%s -> %s", text(env, handler, a, sizeof a),
        text(env, action, b, sizeof b), text(env, message, c, sizeof c), text(env, callId, d, sizeof d),
        text(env, reply, e, sizeof e));
    jmethodID back = (*env)->GetStaticMethodID(env, bridge, "luaCallbackForNative", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, bridge, back, reply, callId);
}

JNIEXPORT void JNICALL J(xeengine_script_ScriptBridge, nativeCallback)(JNIEnv *env, jclass bridge, jlong callback, jstring message) {
    char a[512];
    say("callback pCallback=%lld message=%s", (long long) callback, text(env, message, a, sizeof a));
}

JNIEXPORT void JNICALL J(xeengine_script_ScriptBridge, nativeDeleteCallbackFunc)(JNIEnv *env, jclass bridge, jlong callback) {
    say("deleteCallbackFunc pCallback=%lld", (long long) callback);
}

/* ---- system, audio, sensors, edit boxes ---- */

JNIEXPORT void JNICALL J(xeengine_xnative_XESystemEventDispatcher, nativeCallResume)(JNIEnv *env, jclass cls) {
    say("systemEvent.resume");
}

JNIEXPORT void JNICALL J(xeengine_xnative_XESystemEventDispatcher, nativeCallPause)(JNIEnv *env, jclass cls) {
    say("systemEvent.pause");
}

JNIEXPORT void JNICALL J(xeengine_audio_AudioEngine, nativeOnEnterForeground)(JNIEnv *env, jclass cls) {
    say("audio.enterForeground");
}

JNIEXPORT void JNICALL J(xeengine_audio_AudioEngine, nativeOnEnterBackground)(JNIEnv *env, jclass cls) {
    say("audio.enterBackground");
}

JNIEXPORT void JNICALL J(xeengine_sensor_XESensorHelper, nativeOnSensorChanged)(JNIEnv *env, jclass cls, jint type, jfloatArray values, jlong timestamp) {
    say("sensorChanged type=%d floats=%d timestamp=%lld", type, (*env)->GetArrayLength(env, values), (long long) timestamp);
}

JNIEXPORT void JNICALL J(widget_XUIEditBoxHelper, nativeRelease)(JNIEnv *env, jclass cls) {
    say("editBox.release");
}
