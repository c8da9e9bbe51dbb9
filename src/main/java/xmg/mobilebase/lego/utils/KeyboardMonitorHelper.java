/*
 * Turns on the host's keyboard monitor for a given context, gated by an AB flag that is read once
 * and cached.
 */
package xmg.mobilebase.lego.utils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;

public class KeyboardMonitorHelper {
    /**
     * -1 means the flag has not been read yet; 1 and 0 hold its cached on or off value.
     */
    private static volatile int cachedEnabled = -1;

    public static boolean isMonitorEnabled() {
        if (cachedEnabled == -1) {
            // The flag defaults to on when it is not set.
            cachedEnabled = LegoUtils.getAbFlag("ab_lego_android_opt_keyboard_monitor_6890", true) ? 1 : 0;
        }
        return cachedEnabled == 1;
    }

    public static void init(LegoContext legoContext) {
        if (legoContext == null) {
            PLog.i("LegoV8.KeyboardMonitHelper", "initKeyBoardMonitor legoContext is null");
            return;
        }
        if (!isMonitorEnabled()) return;
        LegoDependency.getHost().initKeyboardMonitor(legoContext);
    }
}
