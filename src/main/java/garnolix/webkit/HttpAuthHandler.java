package garnolix.webkit;

import android.os.Handler;

/**
 * Answers an HTTP auth request for the kernel; the kernel wrappers subclass it and forward to
 * their engine's handler.
 */
public class HttpAuthHandler extends Handler {

    public boolean useHttpAuthUsernamePassword() {
        return false;
    }

    public void cancel() {
    }

    public void proceed(String username, String password) {
    }
}
