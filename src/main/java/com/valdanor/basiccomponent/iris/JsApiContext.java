/*
 * Holds no state. Each of the four callbacks hands its tag, message and, for errors, the exception
 * straight to the matching Logger level.
 */
package com.valdanor.basiccomponent.iris;

import com.liulishuo.okdownload.core.Util;
import com.valdanor.core.log.Logger;

/**
 * Forwards OkDownload's Util.Logger callbacks to Logger.
 */
public class JsApiContext implements Util.Logger {

    @Override
    public void e(String name, String msg, Exception e) {
        Logger.e(name, msg, e);
    }

    @Override
    public void w(String name, String msg) {
        Logger.w(name, msg);
    }

    @Override
    public void d(String name, String msg) {
        Logger.d(name, msg);
    }

    @Override
    public void i(String name, String msg) {
        Logger.i(name, msg);
    }
}
