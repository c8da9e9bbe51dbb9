package com.valdanor.pinduoduo.appstatus;

/**
 * Told once the foreground state of the app is known in a process that has to ask for it.
 */
public interface AppStatusCallback {

    void onStatusReady(boolean isForeground);
}
