package com.valdanor.pinduoduo.meepo.annotation;

/**
 * Thread a subscriber method runs on; SYNC runs it on the caller's thread.
 */
public enum ThreadMode {
    SYNC
}
