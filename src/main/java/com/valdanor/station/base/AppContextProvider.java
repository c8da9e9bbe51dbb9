package com.valdanor.station.base;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;

import com.valdanor.station.util.PageStackManager;

/**
 * Where station code that holds no Context gets one: the running Application, or, for what has
 * to be shown on screen, the activity on top of the page stack.
 */
public class AppContextProvider {
    private static final AppContextProvider INSTANCE = new AppContextProvider();

    public static AppContextProvider getInstance() {
        return INSTANCE;
    }

    public static Context getContext() {
        return PddActivityThread.getApplication();
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static Context getApplicationContext() {
        return getContext();
    }

    /**
     * The top activity while one is alive, else the Application.
     */
    public Context getCurrentContext() {
        Activity top = PageStackManager.getInstance().getTopActivity();
        return top != null && !top.isFinishing() ? top : getContext();
    }
}
