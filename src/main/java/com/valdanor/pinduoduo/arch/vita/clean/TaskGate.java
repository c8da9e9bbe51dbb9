/*
 * Pairs an enabled flag with a check that implementations run.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

public interface TaskGate {

    boolean isEnabled();

    void runCheck();

}
