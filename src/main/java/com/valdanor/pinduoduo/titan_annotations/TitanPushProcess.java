package com.valdanor.pinduoduo.titan_annotations;

/**
 * The processes a push handler (@TitanHandler) takes its messages in. TitanPushHandlerCollection
 * keeps them by name, so the name is the constant's own.
 */
public enum TitanPushProcess {
    MAIN;

    public String getName() {
        return name();
    }
}
