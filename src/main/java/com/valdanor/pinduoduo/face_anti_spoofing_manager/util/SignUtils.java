/*
 * Produces MD5 signatures over a message wrapped in values from ServiceLocator. signWithSuffixC
 * digests prefix + msg + the sign suffix, signWithSuffixD uses the secondary suffix instead, and
 * signWithPrefix digests prefix + msg with no suffix.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.util;

import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.service.ServiceLocator;

public class SignUtils {
    public static String signWithSuffixC(String msg) {
        String prefix = getPrefix();
        String suffix = ServiceLocator.getInstance().getSignSuffix();
        return MD5Utils.digest(prefix + msg + suffix);
    }

    public static String signWithPrefix(String msg) {
        String prefix = getPrefix();
        return MD5Utils.digest(prefix + msg);
    }

    public static String signWithSuffixD(String msg) {
        String prefix = getPrefix();
        String suffix = ServiceLocator.getInstance().getSecondarySignSuffix();
        return MD5Utils.digest(prefix + msg + suffix);
    }

    /**
     * The prefix is fetched from ServiceLocator on each call, not cached here.
     */
    private static String getPrefix() {
        return ServiceLocator.getInstance().getSignPrefix();
    }

}
