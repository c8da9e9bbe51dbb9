/*
 * Host-supplied environment for log uploads: network permission, login token, identity ids, clock,
 * app token, scene filtering and log flushing. The upload manager reads these on each request and
 * report. Defaults let every scene upload, give an empty mall id and app token, and map the
 * process "main" to an empty name prefix. DEFAULT disallows the network, returns null for the
 * token and all ids, and uses the system clock.
 */
package com.valdanor.pinduoduo.xlog_upload;

import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;

public interface XlogUploadSettings {
    /**
     * Only the exact string "main" maps to ""; the result becomes the prefix of the expected log
     * file name.
     */
    default String normalizeProcessName(String processName) {
        return TextUtils.equals("main", processName) ? "" : processName;
    }

    /**
     *
     * @return 网络是否允许
     */
    boolean isNetworkAllowed();

    /**
     * 登录 token
     * @return first 为 header 名，second 为 token 值
     */
    Pair<String, String> getLoginToken();

    /**
     * pdd_id
     * @return pdd_id
     */
    String getPddId();

    /**
     * uid
     * @return uid
     */
    String getUid();

    /**
     * mall_id
     * @return mall_id
     */
    default String getMallId() {
        return "";
    }

    default boolean shouldUpload(XlogUploadSetup.UploadScene scene) {
        return true;
    }

    default String getAppToken(){
        return "";
    }


    /**
     *
     * @return 当前时间
     */
    long getCurrentTime();

    /**
     * 刷新 xlog.
     */
    default void flushLog() {
        // Passes true only when the caller is not on the main thread.
        PLog.appenderFlush(!XlogUploadUtil.isMainThread());
    }

    /**
     * Because isNetworkAllowed returns false, zip-enabled uploads are blocked under these
     * settings; the null ids are turned into empty strings when a report is built.
     */
    static XlogUploadSettings DEFAULT = new XlogUploadSettings() {
        @Override
        public boolean isNetworkAllowed() {
            return false;
        }

        @Override
        public Pair<String, String> getLoginToken() {
            return null;
        }

        @Override
        public String getPddId() {
            return null;
        }

        @Override
        public String getUid() {
            return null;
        }

        @Override
        public String getMallId() {
            return null;
        }

        @Override
        public long getCurrentTime() {
            return System.currentTimeMillis();
        }
    };
}
