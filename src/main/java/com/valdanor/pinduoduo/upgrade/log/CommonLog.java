/*
 * Writes info logs under the tag prefix Upgrade.CommonLog followed by the caller's tag.
 */
package com.valdanor.pinduoduo.upgrade.log;

import com.valdanor.core.log.Logger;

public class CommonLog {
    public static void log(String tag, String msg) {
        Logger.i("Upgrade.CommonLog." + tag, msg);
    }
}
