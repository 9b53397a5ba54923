package com.welnenia.freerdpcore.services;

/**
 * Java binding of the native RDP engine (libwelnenia-android, loaded by GlobalApp). The engine
 * reports connection events through the static On* methods below, which it calls from its own
 * threads; they are passed on to the one registered EventListener.
 * No library is loaded here: the class must load without the native libraries present.
 */
public class LibWelneNia {

    public interface EventListener {
        void OnConnectionSuccess(int instance);

        void OnConnectionFailure(int instance);

        void OnDisconnecting(int instance);

        void OnDisconnected(int instance);

        void OnWebpCompress(int raw, int comp);
    }

    // true once GlobalApp has loaded the native libraries
    public static boolean isWorked = false;

    private static EventListener listener;

    private static native int welnenia_new();

    private static native boolean welnenia_free(int inst);

    private static native boolean welnenia_disconnect(int inst);

    public static void setEventListener(EventListener l) {
        listener = l;
    }

    public static int newInstance() {
        return welnenia_new();
    }

    public static boolean freeInstance(int inst) {
        return welnenia_free(inst);
    }

    public static boolean disconnect(int inst) {
        return welnenia_disconnect(inst);
    }

    // 以下由native层回调
    private static void OnConnectionSuccess(int inst) {
        if (listener != null) {
            listener.OnConnectionSuccess(inst);
        }
    }

    private static void OnConnectionFailure(int inst) {
        if (listener != null) {
            listener.OnConnectionFailure(inst);
        }
    }

    private static void OnDisconnecting(int inst) {
        if (listener != null) {
            listener.OnDisconnecting(inst);
        }
    }

    private static void OnDisconnected(int inst) {
        if (listener != null) {
            listener.OnDisconnected(inst);
        }
    }

    private static void OnWebpCompress(int raw, int comp) {
        if (listener != null) {
            listener.OnWebpCompress(raw, comp);
        }
    }
}
