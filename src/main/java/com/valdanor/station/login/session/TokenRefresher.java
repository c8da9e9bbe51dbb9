/*
 * Renews the session token through the refreshToken endpoint. refreshTokenIfExpired asks only when
 * the time since the stamp stored under CURRENT_TIME_STAMP exceeds a configured number of minutes;
 * forceRefreshToken and refreshTokenWithCallback always ask. All three write the stamp right after
 * sending the request, not when it answers, so a failed request still starts a new wait. The
 * session token and uid are replaced only on a successful answer, and, when the uid check flag is
 * on, only if the answer's uid matches the session.
 */
package com.valdanor.station.login.session;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.DurationEntity;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.login.LoginUtils;
import com.valdanor.station.login.entity.LoginResponse;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.station.web.utils.CookieUtils;

public class TokenRefresher {
    /**
     * Key in the EXTENSION_SERVICE store shared by all three entry points; each write restarts the
     * interval checked by refreshTokenIfExpired.
     */
    static String timeStampKey = "CURRENT_TIME_STAMP";

    public static void refreshTokenIfExpired() {
        // elapsedRealtime restarts at reboot; after a reboot the stored value can be ahead of the
        // clock, and a refresh is then made right away.
        long currentTimestamp = SystemClock.elapsedRealtime();
        KvStore kv = KvStoreFactory.getStore("EXTENSION_SERVICE", false);
        long lastTimestamp = kv.getLongCompat(timeStampKey);
        // Example with the 180-minute fallback: a gap of 10,860,000 ms is 181 whole minutes and
        // triggers a refresh; 180 minutes 59 seconds rounds down to 180 and does not.
        if (currentTimestamp < lastTimestamp || isRefreshNeeded(currentTimestamp - lastTimestamp)) {
            PLog.i("RefreshTokenUtils", "refresh token");
            requestRefreshToken();
            kv.putLong(timeStampKey, currentTimestamp);
        }
    }

    /**
     * Skips the interval check but still stamps the time, so a later refreshTokenIfExpired
     * measures from this call.
     */
    public static void forceRefreshToken() {
        long currentTimestamp = SystemClock.elapsedRealtime();
        KvStore kv = KvStoreFactory.getStore("EXTENSION_SERVICE", false);
        requestRefreshToken();
        kv.putLong(timeStampKey, currentTimestamp);
    }

    /**
     * The callback is invoked when the request answers; the stamp is written before that answer
     * arrives.
     */
    public static void refreshTokenWithCallback(ResultCallback<Integer> callback) {
        long currentTimestamp = SystemClock.elapsedRealtime();
        KvStore kv = KvStoreFactory.getStore("EXTENSION_SERVICE", false);
        requestRefreshTokenWithCallback(callback);
        kv.putLong(timeStampKey, currentTimestamp);
    }

    // delta is in milliseconds, the configured duration in minutes
    private static boolean isRefreshNeeded(long delta) {
        // The setting is read and parsed on every check; when parsing yields null, the fallback of
        // 180 minutes applies.
        DurationEntity durationEntity = JSONFormatUtils.fromJson(Configuration.getInstance().getConfiguration("station_base.foundation_setting", ""), DurationEntity.class);
        if (durationEntity != null) {
            return delta / (1000 * 60) > durationEntity.duration;
        }
        long duration = 3 * 60;
        return delta / (1000 * 60) > duration;
    }

    private static void requestRefreshToken() {
        PLog.i("RefreshTokenUtils", "refreshToken start uid: " + AppSession.getInstance().getAccount().getUid());
        // Failures are dropped silently here; the token stays as it was until a later refresh.
        RequestUtil.postWithParams("/sixers/api/token/refreshToken", null, null, new JsonCallback<LoginResponse>() {
            @Override
            public void onFailure(int errorCode, String message) {
            }

            @Override
            public void onSuccess(int statusCode, LoginResponse response) {
                if (response == null) return;
                LoginResponse.LoginData data = response.result;
                if (data == null) return;
                // With the flag on, an answer for another uid is discarded and reported with value
                // 1; with the flag off, the uid is not compared.
                if (AbTest.isTrue("ab_pro_uid_refresh_50500", false) && !TextUtils.equals(AppSession.getInstance().getAccount().getUid(), data.uid)) {
                    PLog.e("RefreshTokenUtils", "uid diff, current uid: " + AppSession.getInstance().getAccount().getUid() + ", result.uid: " + data.uid);
                    PmmReportUtil.reportError("refresh_token_error", "diff_uid", 1);
                    return;
                }
                String newToken = data.token;
                PLog.i("RefreshTokenUtils", "refresh token, token changed: %s", !TextUtils.equals(newToken, AppSession.getInstance().getAccount().getToken()));
                if (response.success) {
                    // The session and user info change only when the token actually differs; an
                    // unchanged token leaves the session untouched.
                    if (!TextUtils.equals(newToken, AppSession.getInstance().getAccount().getToken())) {
                        AppSession.getInstance().getAccount().updateAccount(newToken, "" + data.uid);
                        LoginUtils.refreshUserInfo();
                        PLog.i("RefreshTokenUtils", "refresh  cookie is diff ");
                    }
                    PLog.i("RefreshTokenUtils", "refresh  cookie end");
                }
            }
        });
    }

    /**
     * Every path ends in exactly one callback: 1 only after a successful answer has updated the
     * session, and 2 for a transport failure, an empty response or result, a uid mismatch under
     * the flag, or success false.
     */
    private static void requestRefreshTokenWithCallback(final ResultCallback<Integer> callback) {
        PLog.i("RefreshTokenUtils", "refreshToken start uid: " + AppSession.getInstance().getAccount().getUid());
        RequestUtil.postWithParams("/sixers/api/token/refreshToken", null, null, new JsonCallback<LoginResponse>() {
            @Override
            public void onFailure(int errorCode, String message) {
                callback.accept(2);
            }

            @Override
            public void onSuccess(int statusCode, LoginResponse response) {
                if (response == null) {
                    callback.accept(2);
                    return;
                }
                LoginResponse.LoginData data = response.result;
                if (data == null) {
                    callback.accept(2);
                    return;
                }
                if (AbTest.isTrue("ab_pro_uid_refresh_50500", false) && !TextUtils.equals(AppSession.getInstance().getAccount().getUid(), data.uid)) {
                    // Unlike the silent variant, the mismatch is reported with value 2.
                    callback.accept(2);
                    PLog.e("RefreshTokenUtils", "uid diff, uidRequestBefore: " + AppSession.getInstance().getAccount().getUid() + ", result.uid: " + data.uid);
                    PmmReportUtil.reportError("refresh_token_error", "diff_uid", 2);
                    return;
                }
                // The callback runs after the session is updated below, so a caller reacting to 1
                // sees the new token.
                String newToken = data.token;
                PLog.i("RefreshTokenUtils", "refresh token, token changed: %s", !TextUtils.equals(newToken, AppSession.getInstance().getAccount().getToken()));
                if (response.success) {
                    // Unlike the silent variant, the session is rewritten, user info refreshed and
                    // all cookies cleared even when the token is unchanged.
                    AppSession.getInstance().getAccount().updateAccount(newToken, "" + data.uid);
                    LoginUtils.refreshUserInfo();
                    CookieUtils.clearAllCookies();
                    callback.accept(1);
                } else {
                    callback.accept(2);
                }
            }
        });
    }
}
