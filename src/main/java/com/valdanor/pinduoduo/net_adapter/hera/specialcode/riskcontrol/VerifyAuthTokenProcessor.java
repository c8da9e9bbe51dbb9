/*
 * Keeps the single most recent verify-auth token together with its receive time, guarded by the
 * class lock. onApiSuccess parses a response body, stores any 54001 token through setToken and
 * notifies the router service. getToken later hands the token out only while it is younger than
 * the configured lifetime.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.net_base.hera.AggregatedConfigManager;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;

public class VerifyAuthTokenProcessor {

    private static final int kVerifyAuthToken = 54001;


    private static String TAG = "VerifyAuthTokenProcessor";

    private static String verifyAuthToken = null;

    /**
     * Stays zero until the first setToken, and while it is zero getToken returns null.
     */
    private static long lastRecvTokenTime = 0;

    public static String getToken() {
        synchronized (VerifyAuthTokenProcessor.class) {
            final long expireTime;
            // The lifetime comes from the aggregated config in milliseconds or from plain config
            // in seconds; both default to 30 minutes, e.g. "1800" gives 1,800,000 ms, with 1800 s
            // passed as the parse fallback.
            if (OptNetUtils.isOptimizeHEnabled()) {
                expireTime =
                    AggregatedConfigManager.getInstance().getLong(
                        AggregatedConfigManager.AggregatedConfigKey.verify_auth_token_expire_mills,
                        30 * 60 * 1000L);
            } else {
                expireTime =
                    1000L *
                        NumberUtils2.parseLongOrDefault(Configuration.getInstance().getConfiguration(
                            "risk_control.verify_auth_token_expire_sec", "1800"),
                            30 * 60L);
            }
            // With the default lifetime, a token received at time t is returned up to t +
            // 1,799,999 ms and null is returned from t + 1,800,000 ms on.
            if (lastRecvTokenTime > 0 && (System.currentTimeMillis() - lastRecvTokenTime) < expireTime) {
                return verifyAuthToken;
            } else {
                return null;
            }
        }
    }

    public static boolean onApiSuccess(String url, String err) {
        String token = parseVerifyAuthTokenFromRespStr(url, err);
        // An empty or missing token leaves the stored token and its timestamp untouched and
        // triggers no notification.
        if (!TextUtils.isEmpty(token)) {
            setToken(token);
            SpecialCode54001ServiceHolder.getService().notifyToVerifyAuthToken(token);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 从返回的json串中获取verify_auth_token
     *
     * @param errorMsg, json序列化对象
     * @return succ返回token; 否则返回null
     */
    public static String parseVerifyAuthTokenFromRespStr(String url, String errorMsg) {
        VerifyAuthTokenModel model = null;
        String token = null;

        if (TextUtils.isEmpty(errorMsg)) {
            return token;
        }
        try {
            Gson gson = new Gson();
            model = gson.fromJson(errorMsg, VerifyAuthTokenModel.class);

            // A body without error_code leaves the int at 0 and does not match; a 54001 body with
            // an empty token is logged and still yields null.
            if (model != null && model.error_code == kVerifyAuthToken) {
                Logger.w(TAG, "url:%s, VerifyAuthTokenProcessor body:%s ",
                        url == null ? "null" : url, errorMsg);
                if (!TextUtils.isEmpty(model.verify_auth_token)) {
                    token = model.verify_auth_token;
                } else {
                    Logger.e(TAG, "parse token error.");
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "parseVerifyAuthTokenFromRespStr:error:%s",  NullSafeOps.safeExceptionMessage(e));
        }
        return token;
    }


    public static void setToken(String newToken) {
        // Token and timestamp are written together under the lock, so getToken never pairs a new
        // token with an old time.
        synchronized (VerifyAuthTokenProcessor.class) {
            verifyAuthToken = newToken;
            lastRecvTokenTime = System.currentTimeMillis();
        }
        Logger.i(TAG, "refersh verifyAuthToken");
    }


    public static class VerifyAuthTokenModel {
        public int error_code;
        public String verify_auth_token;
    }
}
