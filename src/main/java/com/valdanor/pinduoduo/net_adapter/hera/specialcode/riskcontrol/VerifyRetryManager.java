/*
 * Lazily created singleton that collects asynchronous calls hit by error 54001 so they can be
 * retried after verification. A call is accepted only when its URL path is outside a blacklist,
 * which is read from configuration at construction and replaced whenever that configuration key
 * changes. Accepted calls are appended to pendingPairs under the instance lock.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeContext;
import com.valdanor.pinduoduo.net_base.hera.util.ApiUtils;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.util.ArrayList;
import java.util.List;

public class VerifyRetryManager {
    /**
     * Uses double-checked locking on the class; the field is volatile so other threads see a fully
     * constructed instance.
     */
    private static volatile VerifyRetryManager instance;
    /**
     * Holds calls paired with their context in arrival order; guarded by the instance's monitor.
     */
    private final ArrayList<Pair<QuickCall, SpecialCodeContext>> pendingPairs =
        new ArrayList<>();

    /**
     * Starts empty, so until configuration supplies a list every non-empty URL qualifies; it is
     * reassigned whole instead of being mutated.
     */
    private static List<String> retryBlackList = new ArrayList<>();

    public static VerifyRetryManager getInstance() {
        if (instance == null) {
            synchronized (VerifyRetryManager.class) {
                if (instance == null) {
                    instance = new VerifyRetryManager();
                }
            }
        }
        return instance;
    }

    private VerifyRetryManager() {
        // A missing key gives null, which updateBlackList ignores, leaving the empty default in
        // place.
        String currentConfig =
            Configuration.getInstance().getConfiguration(
                "RiskControl.apis_verify_retry_black_list_config", null);
        updateBlackList(currentConfig);
        Configuration.getInstance().registerListener(
            "RiskControl.apis_verify_retry_black_list_config", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                // 匹配key的情况
                if (NullSafeOps.safeStringEquals("RiskControl.apis_verify_retry_black_list_config", key)) {
                    updateBlackList(newValue);
                }
            }
        });
    }

    /**
     * True only for a non-empty URL whose path matches no blacklist entry; any exception while
     * extracting or matching counts as not retryable.
     */
    private boolean isRetryApiHit(String url) {
        if (!TextUtils.isEmpty(url)) {
            String path = "";
            try {
                path = UrlUtils2.getPath(url);
                boolean matchBlackList =
                    ApiUtils.isApiMatch(path, retryBlackList);
                return !matchBlackList;
            } catch (Exception e) {
                Logger.e("VerifyAuthLogic", "checkHitRetryApiForVerifyAuth:"
                    + NullSafeOps.safeExceptionMessage(e));
            }
            return false;
        } else {
            return false;
        }
    }

    private void updateBlackList(String currentConfig) {
        try {
            // Empty or null config keeps the previous list, and a parse exception is logged with
            // the old list retained.
            if (!TextUtils.isEmpty(currentConfig)) {
                Logger.i("VerifyAuthLogic", "updateVerifyRetryBlackApiList:" + currentConfig);
                retryBlackList = JSONFormatUtils.fromJson2List(currentConfig, String.class);
            }
        } catch (Exception e) {
            Logger.e("VerifyAuthLogic", "updateVerifyRetryBlackList:"
                + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * 54001错误尝试重试，拦截重试任务
     * 
     * @param url 请求url
     * @param pair quickCall
     * @return true, 有效入队;否则false
     */
    public boolean queueForVerifyRetry(String url, Pair<QuickCall, SpecialCodeContext> pair) {
        // The elapsed milliseconds of the blacklist check and the enqueue are logged below.
        long startHitCheckTime = System.currentTimeMillis();

        boolean hitRetry;
        // E.g. with blacklist ["/api/a"], a URL whose path matches it returns false and is not
        // queued, while any other path is appended and returns true.
        boolean hitRetryApiForVerifyAuth = isRetryApiHit(url);
        if (hitRetryApiForVerifyAuth) {
            synchronized (VerifyRetryManager.this) {
                pendingPairs.add(pair);
                hitRetry = true;
            }
        } else {
            hitRetry = false;
        }
        Logger.i("VerifyAuthLogic", "checkHitErrorCodeLogic0:Cost:"
            + (System.currentTimeMillis() - startHitCheckTime));
        return hitRetry;
    }
}
