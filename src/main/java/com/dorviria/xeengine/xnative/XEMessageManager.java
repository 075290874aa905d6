package com.dorviria.xeengine.xnative;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners that the messages the engine sends out reach. A listener is registered once,
 * however often it is passed in.
 */
public class XEMessageManager {
    private static final List<IMessageSendListener> listeners = new CopyOnWriteArrayList<>();

    public static void register(IMessageSendListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unRegister(IMessageSendListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called by the engine, on its own thread, for each message it sends.
     */
    private static void onMessageSend(String messageName) {
        for (IMessageSendListener listener : listeners) {
            listener.onMessageSend(messageName);
        }
    }

    public interface IMessageSendListener {
        void onMessageSend(String messageName);
    }
}
