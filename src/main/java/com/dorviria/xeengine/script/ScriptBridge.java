/*
 * Carries string calls between Java and the Lua side through native methods. Java-to-Lua calls go
 * through the engine's event queue unless already on the render thread: call then runs at once and
 * returns the Lua result, otherwise it queues the call and returns null. callAsync always queues,
 * storing an optional Callback under a generated call id that luaCallbackForNative looks up, runs
 * and removes. Lua-to-Java calls find a handler registered by name, either an instance or a Class
 * for static methods, and invoke the public method named by action through reflection; the async
 * form wraps a native callback pointer in JCallback.
 */
package com.dorviria.xeengine.script;

import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ScriptBridge {

    /**
     * call lua method on java
     *
     * @param handler
     * @param action
     * @param message
     * @return the lua result when called on the render thread, otherwise null
     */
    public static String call(final String handler, final String action, final String message) {
        // Off the render thread the call is queued and its Lua result is discarded, which is why
        // null is returned.
        if (XE3DEngine.getInstance().getDirector().isRenderThread()) {
            return nativeJavaCallLua(handler, action, message);
        } else {
            XE3DEngine.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeJavaCallLua(handler, action, message);
                }
            });
            return null;
        }
    }

    /**
     * Starts at zero and grows with each async call; with handler "ui" and action "show" the first
     * id is "ui.show.0" and the third is "ui.show.2".
     */
    private static int callNumID = 0;

    /**
     * asynccall lua method on java
     *
     * @param handler
     * @param action
     * @param message
     * @param callback
     */
    public static void callAsync(final String handler, final String action, final String message, final Callback callback) {
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                // The id is built inside the queued runnable, so the counter advances where queued
                // events run, not on the calling thread.
                String callID = handler + "." + action + "." + callNumID++;
                // The callback is stored before the native call so it is in place when the Lua
                // reply arrives; without a callback no entry exists and the reply is ignored.
                if (callback != null) {
                    callbacks.put(callID, callback);
                }
                nativeJavaAsyncCallLua(handler, action, message, callID);
            }
        });
    }

    /**
     * regist a handler object or class
     *
     * @param object
     * @param handlerName
     */
    public static void regist(Object object, String handlerName) {
        // A later registration under the same name replaces the earlier handler; registering a
        // Class object makes its static methods callable.
        handlers.put(handlerName, object);
    }

    /**
     * unregist a handler
     *
     * @param handlerName
     */
    public static void unregist(String handlerName) {
        handlers.remove(handlerName);
    }

    /**
     * clear all handlers
     */
    public static void unregistAll() {
        handlers.clear();
    }

    /**
     * call back message which from lua async call
     *
     * @param message
     * @param callID
     */
    public static void luaCallbackForNative(final String message, String callID) {
        // Unknown or already answered ids are ignored, and the entry is removed after running, so
        // each callback fires at most once.
        if (callbacks.get(callID) != null) {
            Callback callback = callbacks.get(callID);
            callback.call(message);
            callbacks.remove(callID);
        }
    }

    public static String luaCallJava(final String handler, final String action, final String message) {
        Object o = handlers.get(handler);
        Class<?> handlerClass;
        Object receiveObj;
        if (o == null) {
            Logger.e("[ScriptBridge]", handler + "未注册");
            return null;
        }
        // A Class handler is invoked statically with a null receiver; any other object is invoked
        // on itself using its runtime class.
        if (o instanceof Class) {
            handlerClass = (Class<?>) o;
            receiveObj = null;
        } else {
            handlerClass = o.getClass();
            receiveObj = o;
        }

        try {
            // getMethod finds only public methods, including inherited ones, taking exactly one
            // String parameter.
            Method method = handlerClass.getMethod(action, String.class);
            Object result = method.invoke(receiveObj, message);
            if (result == null)
                return null;
            return (String) result;
        } catch (NoSuchMethodException e) {
            Logger.e("[LUA][BRIDGE]", handler + "中并没有" + action + "这个方法");
            return null;
        } catch (IllegalAccessException e) {
            // Access and invocation failures print a stack trace and fall through to return null.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void luaCallJavaAsync(final String handler, final String action, final String message, final long pCallback) {
        Object o = handlers.get(handler);
        Class<?> handlerClass;
        Object receiveObj;
        if (o == null) {
            Logger.e("[ScriptBridge]", handler + "未注册");
            return;
        }
        if (o instanceof Class) {
            handlerClass = (Class<?>) o;
            receiveObj = null;
        } else {
            handlerClass = o.getClass();
            receiveObj = o;
        }

        try {
            // The async target must be public and take a String followed by a Callback, through
            // which it replies to Lua.
            Method method = handlerClass.getMethod(action, String.class, Callback.class);
            method.invoke(receiveObj, message, new JCallback(pCallback));
        } catch (NoSuchMethodException e) {
            Logger.e("[ScriptBridge]", handler + "中并没有" + action + "这个方法");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // The Lua caller still gets a reply: null, as luaCallJava returns on this failure.
            nativeCallback(pCallback, null);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            nativeCallback(pCallback, null);
        }
    }

    private static Map<String, Object> handlers = new HashMap<>();
    private static Map<String, Callback> callbacks = new HashMap<>();

    private static native String nativeJavaCallLua(final String handler, final String action, final String message);

    private static native void nativeCallback(long pCallback, String callbackMsg);

    private static native void nativeJavaAsyncCallLua(String handler, String action, String message, String callID);

    private static native void nativeDeleteCallbackFunc(long pCallback);

    public interface Callback {
        public void call(String callbackMsg);
    }

    /**
     * Wraps the native Lua callback pointer so Java handlers can answer from any thread: the reply
     * goes straight to native code on the render thread and is queued otherwise. When this wrapper
     * is garbage collected, finalize asks native code to delete the callback, so the pointer is
     * released only after Java no longer refers to it.
     */
    private static class JCallback implements Callback {

        private JCallback(long pCallback) {
            this.pCallback = pCallback;
        }

        @Override
        public void call(String callbackMsg) {
            if (XE3DEngine.getInstance().getDirector().isRenderThread()) {
                nativeCallback(pCallback, callbackMsg);
            } else {
                XE3DEngine.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeCallback(pCallback, callbackMsg);
                    }
                });
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            nativeDeleteCallbackFunc(pCallback);
        }

        private long pCallback;
    }
}
