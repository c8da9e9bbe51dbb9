/*
 * Decides which request URLs go over the multicast long link by matching the URL's path against a
 * list of API paths held in a lazily created singleton. The list starts from remote configuration,
 * with a one-entry default, and is replaced whenever that configuration key changes.
 */
package com.valdanor.basiccomponent.titan;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestChannelSelector {
    private static final String CONFIG_KEY = "titan.request_channel_longlink_config";
    private static final String TAG = "RequestChannelSelector";

    private static RequestChannelSelector sInstance;

    /**
     * Replaced as a whole by updateConfig and never edited in place.
     */
    private List<String> enableMulticastLinkApis = new ArrayList<>();

    public static synchronized RequestChannelSelector getInstance() {
        if (sInstance == null) {
            synchronized (RequestChannelSelector.class) {
                if (sInstance == null) {
                    sInstance = new RequestChannelSelector();
                }
            }
        }
        return sInstance;
    }


    private RequestChannelSelector() {
        String configuration = Configuration.getInstance().getConfiguration(CONFIG_KEY, "[\"/api/herb/live/heartbeat\"]");
        // The listener is registered after the first parse, so later changes overwrite the initial
        // list.
        updateConfig(configuration, true);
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
     * Expects a JSON array of path strings. An empty string keeps the current list, and an
     * exception during parsing is logged and also leaves the list as it was.
     */
    private void updateConfig(String json, boolean isInit) {
        try {
            Logger.info(TAG, "updateConfig:isInit:%s json:%s", isInit, json);
            if (!TextUtils.isEmpty(json)) {
                enableMulticastLinkApis = JSONFormatUtils.fromJson2List(json, String.class);
            }
        } catch (Throwable e) {
            Logger.error(TAG, "parseError:%s", SafeCalls.getMessage(e));
        }
    }

    /**
     * A null or empty URL, or any exception from path extraction or matching, yields false.
     */
    public boolean enableUseMulticastLink(String url) {
        boolean enable = false;
        try {
            if (!TextUtils.isEmpty(url)) {
                String path = UrlUtils.getPathFromUrl(url);
                enable = UrlUtils.isApiMatch(path, enableMulticastLinkApis);
            }
        } catch (Throwable e) {
            Logger.error(TAG, "enableUseMulticastLink:%s", SafeCalls.getMessage(e));
        }
        if (enable) {
            Logger.info(TAG, "use multicastLongLink:%s", url);
        }
        return enable;
    }
}
