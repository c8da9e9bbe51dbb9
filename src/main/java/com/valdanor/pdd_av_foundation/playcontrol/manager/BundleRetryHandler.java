package com.valdanor.pdd_av_foundation.playcontrol.manager;

import android.os.Bundle;

/**
 * 做了两件事：1、判断是否需要重试；2、执行重试
 */
public interface BundleRetryHandler {
    /**
     * @return 返回值为true，则为满足重试条件，已执行对应的操作；为false，则不满足重试条件
     */
    boolean retry(int what, Bundle bundle);
}
