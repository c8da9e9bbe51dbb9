/*
 * Keeps static load-count state and compares the count with the limit read from
 * ImageFlowControl.getIpv4DowngradeLevel.
 */
package com.valdanor.pinduoduo.glide.component;

import com.valdanor.pinduoduo.glide.config.ImageFlowControl;

import java.util.concurrent.atomic.AtomicBoolean;

public class ComponentCounter {

    // 加载次数
    static int loadCount;

    // 加载检查
    final static AtomicBoolean reported = new AtomicBoolean(false);

    static int lastVersion = -1;

    public static boolean isOverLimit() {
        int limit = ImageFlowControl.getInstance().getIpv4DowngradeLevel();
        // The comparison is strict: a count of 5 with a limit of 5 is not over the limit.
        return loadCount > limit;
    }
}
