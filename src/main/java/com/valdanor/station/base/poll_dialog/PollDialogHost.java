/*
 * Contract for a popup poll host: the delegate picks the first registered host reporting visible
 * and uses its sn and params.
 */
package com.valdanor.station.base.poll_dialog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public interface PollDialogHost {
    @Nullable Map<String, String> getPageParams();

    /**
     * 当前页面是否可见
     */
    boolean isPageVisible();


    /**
     * 获取当前页面的sn
     */
    @NonNull String getPageSn();
}
