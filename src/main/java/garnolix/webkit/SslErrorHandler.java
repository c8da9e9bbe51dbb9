package garnolix.webkit;

import android.os.Handler;

/**
 * Decides a certificate error for the kernel: proceed loads the page anyway, cancel stops it. The
 * kernel wrappers subclass it and forward to their engine's handler.
 */
public class SslErrorHandler extends Handler {

    public void proceed() {
    }

    public void cancel() {
    }
}
