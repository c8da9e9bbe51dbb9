package com.valdanor.almighty.core;

/**
 * Names a component, gives its scope, and reports its setup, start, foreground and enabled state.
 */
public interface AiMode {

    String getName();

    AiScope getScope();

    boolean isSetup();

    boolean isStarted();

    boolean isForeground();

    boolean isEnabled();

    enum AiScope {
        MAIN,
        FRAMEWORK,
        ALL
    }
}
