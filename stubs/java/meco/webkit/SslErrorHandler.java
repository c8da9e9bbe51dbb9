package meco.webkit;

import android.os.Handler;

/**
 * Stand-in for the meco kernel's SslErrorHandler (the kernel can't be had here): hands the
 * decision on to the platform engine's handler.
 */
public class SslErrorHandler extends Handler {
    private final android.webkit.SslErrorHandler engine;

    public SslErrorHandler(android.webkit.SslErrorHandler engine) {
        this.engine = engine;
    }

    public void proceed() {
        engine.proceed();
    }

    public void cancel() {
        engine.cancel();
    }
}
