/*
 * Decides per URL whether an API call should wait for the long link, combining an A/B switch with
 * a JSON list of API paths from remote configuration. The lazily created singleton reads both when
 * constructed and registers listeners, so later switch or config changes overwrite the static
 * volatile fields. enableWaitLongLink returns false when the switch is off or the URL is empty;
 * otherwise the URL's path is checked against the list by UrlUtils.isApiMatch.
 */
package com.valdanor.basiccomponent.titan.api;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理配置白名单下的接口是否等待LongLink。
 */
public class WaitLongLinkApiManager {
    private static final String TAG = "WaitLongLinkApiManager";

    private static final String CONFIG_KEY = "titan.api_wait_longlink_config";
    private static final String AB_ENABLE_KEY = "ab_enable_api_wait_longLink_60800";

    private static volatile WaitLongLinkApiManager instance;

    private static volatile boolean enableWaitLongLinkApi = false; // api 等待长链开关

    /**
     * Replaced as a whole on each config update instead of being changed in place, so a reader
     * sees either the old list or the new one.
     */
    private static volatile List<String> waitLongLinkUrls = new ArrayList<>();

    private WaitLongLinkApiManager() {
        enableWaitLongLinkApi = AbTest.instance().isFlowControl(AB_ENABLE_KEY, false);
        Logger.i(TAG, "init enableWaitLongLinkApi:%s", enableWaitLongLinkApi);
        AbTest.instance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                enableWaitLongLinkApi = AbTest.instance().isFlowControl(AB_ENABLE_KEY, false);
                Logger.i(TAG, "update enableWaitLongLinkApi:%s", enableWaitLongLinkApi);
            }
        });
        updateConfig(Configuration.getInstance().getConfiguration(CONFIG_KEY, ""), true);
        Configuration.getInstance().registerListener(CONFIG_KEY, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (TextUtils.equals(CONFIG_KEY, key)) {
                    updateConfig(newValue, false);
                }
            }
        });
    }

    /**
     * Expects a JSON array of strings, such as ["/api/a","/api/b"]. An empty value keeps the
     * current list, and a parse failure resets it to an empty list.
     */
    private void updateConfig(String value, boolean init) {
        try {
            Logger.i(TAG, "isInit:%s,updateConfig:%s", init, value);
            if (!TextUtils.isEmpty(value)) {
                waitLongLinkUrls = JSONFormatUtils.fromJson2List(value, String.class);
            }

        } catch (Throwable e) {
            waitLongLinkUrls = new ArrayList<>();
            Logger.e(TAG, "e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Double-checked locking with volatile on instance.
     */
    public static WaitLongLinkApiManager getInstance() {
        if (instance == null) {
            synchronized (WaitLongLinkApiManager.class) {
                // The second check keeps two threads that both saw null from each building an
                // instance and registering the listeners twice.
                if (instance == null) {
                    instance = new WaitLongLinkApiManager();
                }
            }
        }
        return instance;

    }

    public boolean enableWaitLongLink(String url) {
        if (enableWaitLongLinkApi && !TextUtils.isEmpty(url)) {
            String path = UrlUtils.getPathFromUrl(url);
            return UrlUtils.isApiMatch(path, waitLongLinkUrls);
        }
        return false;
    }

}
