/*
 * Gives static access to the Application and Context, using fields set elsewhere first and falling
 * back to PddActivityThread's application while they are null.
 */
package com.valdanor.pinduoduo.putils;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;

public class NewBaseApplication {

    public static Application application;
    public static Context context;

    public static Application getApplication() {
        return application != null ? application : PddActivityThread.getApplication();
    }

    public static Context getContext() {
        return context != null ? context : PddActivityThread.getApplication();
    }
}
