package meco.webkit;

import android.os.Handler;

/**
 * Stand-in for the meco kernel's HttpAuthHandler (the kernel can't be had here): hands the answer
 * on to the platform engine's handler.
 */
public class HttpAuthHandler extends Handler {
    private final android.webkit.HttpAuthHandler engine;

    public HttpAuthHandler(android.webkit.HttpAuthHandler engine) {
        this.engine = engine;
    }

    public boolean useHttpAuthUsernamePassword() {
        return engine.useHttpAuthUsernamePassword();
    }

    public void cancel() {
        engine.cancel();
    }

    public void proceed(String username, String password) {
        engine.proceed(username, password);
    }
}
