package com.valdanor.almighty.core;

/**
 * Names a component, gives its scope, reports whether it is set up and started, and sets it up and starts it.
 */
public interface AiMode {

    String getName();

    AiScope getScope();

    boolean isSetup();

    boolean isStarted();

    boolean setup();

    boolean start();

    enum AiScope {
        MAIN,
        FRAMEWORK,
        ALL
    }
}
