/*
 * Wraps service instantiation with a log line per class name. When a service class cannot be
 * found, it optionally reports a handled Throwable, then rethrows the original exception.
 */
package com.valdanor.station.appinit.core;

import android.app.PddActivityThread;
import android.app.Service;
import android.content.Intent;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.station.uikit.util.AbUtils;

public class StationAppComponentFactory extends android.support.v4.app.CoreComponentFactory {

    @Override
    public Service instantiateService(ClassLoader cl, String className, Intent intent) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Logger.i("StationAppComponentFactory", "instantiateService: "+className);
        try{
            return super.instantiateService(cl, className, intent);
        } catch (ClassNotFoundException e) {
            if(AbUtils.isReportService()) {
                ClassLoader mAppClassLoader = PddActivityThread.getApplication().getClassLoader();
                // The message joins the application's class loader and the loader passed in,
                // separated by " ; ". The exception is rethrown whether or not it was reported,
                // and other exception types pass through untouched.
                Throwable handled = new Throwable(mAppClassLoader + " ; " + cl);
                CrashPlugin.getInstance().reportHandled(handled);
            }
            throw e;
        }
    }
}
