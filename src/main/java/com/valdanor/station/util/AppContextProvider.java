package com.valdanor.station.util;

import android.app.Activity;
import android.content.Context;

/**
 * The station's context source ({@link com.valdanor.station.base.AppContextProvider}) under the
 * package these callers import, plus the context for what has to be shown on screen.
 */
public class AppContextProvider extends com.valdanor.station.base.AppContextProvider {
    private static final AppContextProvider INSTANCE = new AppContextProvider();

    public static AppContextProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The activity on top of the page stack while it is alive, else the Application.
     */
    public Context getCurrentContext() {
        Activity top = PageStackManager.getInstance().getTopActivity();
        return top != null && !top.isFinishing() ? top : getContext();
    }
}
