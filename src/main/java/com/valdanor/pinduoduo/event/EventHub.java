package com.valdanor.pinduoduo.event;

import com.valdanor.pinduoduo.event.init.EventInitConfig;

/**
 * Holds the process-wide EventInitConfig; the reflective handler is built once when the holder is
 * first touched.
 */
public class EventHub {

    private EventInitConfig handler;
    private static Class<? extends EventFactory> handlerClass;

    static {
        initClass();
    }

    EventHub() {
        if (handlerClass != null) {
            try {
                // Any failure leaves handler null; setHandler can replace it later.
                handler = handlerClass.newInstance().createHandler();
            } catch (Exception e) {
            }
        }
        init();
    }

    private static class SingletonHolder {
        private static final EventHub instance = new EventHub();
    }

    public static void setHandler(EventInitConfig handler) {
        // The first call here also triggers construction, which may build a handler that this one
        // then overwrites.
        SingletonHolder.instance.handler = handler;
    }

    public static EventInitConfig getHandler() {
        return SingletonHolder.instance.handler;
    }

    private static void initClass() {
    }

    private void init() {
    }
}
