package xmg.mobilebase.sensitiveapi;

import android.util.Log;

/**
 * The policy in force until the app sets its own: every guarded call is allowed, and a report
 * only goes to the log.
 */
class PlaySessionConfigLoader implements ApiPolicy {

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void report(String scene, String log) {
        Log.w(scene, log);
    }
}
