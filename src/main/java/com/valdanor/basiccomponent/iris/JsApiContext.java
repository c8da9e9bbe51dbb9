package com.valdanor.basiccomponent.iris;

import com.valdanor.core.log.Logger;

/**
 * Forwards the d_2 logging callbacks to Logger: a is error, b warn, c debug, d info.
 */
public class JsApiContext implements calnetec.core.d_2.b_2 {

    @Override
    public void a(String name, String msg, Exception e) {
        Logger.e(name, msg, e);
    }

    @Override
    public void b(String name, String msg) {
        Logger.w(name, msg);
    }

    @Override
    public void c(String name, String msg) {
        Logger.d(name, msg);
    }

    @Override
    public void d(String name, String msg) {
        Logger.i(name, msg);
    }
}
