package com.dorviria.xeengine.event;

/**
 * An event sent to the engine: a name and its message.
 */
public class XEvent {
    public final String name;
    public final String message;

    public XEvent(String name, String message) {
        this.name = name;
        this.message = message;
    }
}
