package com.valdanor.station.base;

import android.app.PddActivityThread;
import android.content.Context;

/**
 * Where station code that holds no Context gets one: the running Application.
 */
public class AppContextProvider {

    public static Context getContext() {
        return PddActivityThread.getApplication();
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static Context getApplicationContext() {
        return getContext();
    }
}
