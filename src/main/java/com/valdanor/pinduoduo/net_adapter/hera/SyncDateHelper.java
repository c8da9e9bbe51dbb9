/*
 * Keeps a host blacklist read from remote configuration and answers whether a host is allowed. The
 * singleton loads the list at construction, using a one-entry default when the config is unset. It
 * also registers a listener that reloads the list whenever that key changes. isHostAllowed checks
 * hosts against whichever list is current.
 */
package com.valdanor.pinduoduo.net_adapter.hera;

import android.text.TextUtils;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncDateHelper {


    /**
     * Double-checked locking on a volatile field creates the instance once, so the config listener
     * is registered only once.
     */
    private static volatile SyncDateHelper instance = null;
    private volatile CopyOnWriteArrayList<String> blacklistHosts = new CopyOnWriteArrayList<String>();

    /**
     * The first load happens before the listener is registered; the listener also filters on the
     * key, because it may receive changes for other keys.
     */
    private SyncDateHelper() {
        updateConfig(Configuration.getInstance().getConfiguration("Network" +
                        ".config_blacklist_syncDateHost_55700",
                "[\".pddpic.com\"]"), true);
        Configuration.getInstance().registerListener("Network" +
                        ".config_blacklist_syncDateHost_55700",
                new ConfigChangeListener() {
                    @Override
                    public void onConfigChanged(String key, String oldValue, String newValue) {
                        if (TextUtils.equals("Network" +
                                ".config_blacklist_syncDateHost_55700", key)) {
                            updateConfig(newValue, false);
                        }
                    }
                });
    }

    public static SyncDateHelper getInstance() {
        if (instance == null) {
            synchronized (SyncDateHelper.class) {
                if (instance == null) {
                    instance = new SyncDateHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Failures are only logged and leave the current list in place, and init affects nothing but
     * the log line.
     */
    private void updateConfig(String configStr, boolean init) {
        try {
            Logger.i("SyncDateHelper", "updateConfig:%s ,init:%s", configStr,
                    init);
            if (!TextUtils.isEmpty(configStr)) {
                List<String> configList = null;
                configList = JSONFormatUtils.fromJson2List(configStr,
                        String.class);
                // Empty or unparsable config keeps the previous list; a new list is built and
                // swapped in at once, so a reader sees either the old or the new contents.
                if (configList != null) {
                    blacklistHosts = new CopyOnWriteArrayList<String>(configList);
                }
            }
        } catch (Throwable e) {
            Logger.i("SyncDateHelper", "updateConfig:error:%s ,init:%s",
                    NullSafeOps.safeThrowableMessage(e),
                    init);
        }

    }

    /**
     * Matching is by substring, not by suffix: with ".example.com" listed, both "img.example.com"
     * and "a.example.com.cn" are refused. An empty host, or an empty list entry, never blocks.
     */
    public boolean isHostAllowed(String host) {
        // 黑名单中的域名不允许
        if (!TextUtils.isEmpty(host)) {
            for (String blackHost : blacklistHosts) {
                if (!TextUtils.isEmpty(blackHost) && host.contains(blackHost)) {
                    return false;
                }
            }
        }
        return true;
    }
}
