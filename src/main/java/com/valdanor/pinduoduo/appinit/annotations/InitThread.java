/*
 * The two choices for the thread element of HomeReadyInit and UserIdleInit, where BACKGROUND is
 * the default.
 */
package com.valdanor.pinduoduo.appinit.annotations;

public enum InitThread {
    MAIN,
    BACKGROUND
}
