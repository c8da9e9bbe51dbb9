/*
 * Lists the four startup stages in order, each carrying a value from 0 to 3.
 */
package com.valdanor.pinduoduo.startup;

public enum StartupStage {
    DEFAULT(0),
    COMPLETE(1),
    IDLE(2),
    USER_IDLE(3);

    private final int value;

    StartupStage(int value) {
        this.value = value;
    }
}
