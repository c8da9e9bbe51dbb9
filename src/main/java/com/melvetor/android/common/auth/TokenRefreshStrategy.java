/*
 * Checks, in non-main processes under an experiment, whether each "user_token_changed" message
 * actually brings a new access token. startMonitor() seeds lastToken and registers the listener.
 * On each message the listener compares lastToken with PDDUser.getAccessToken(). It reports a
 * failure when they match and otherwise records the new token.
 */
package com.melvetor.android.common.auth;

import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.startup2.AbExpHelper;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.util.HashMap;

public class TokenRefreshStrategy {
    private static String lastToken;
    private static String monitorAbKey = "ab_token_monitor_70500";
    private static MessageReceiver tokenChangeListener = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage message) {
            // 未命中该实验，不监听
            if (!AbExpHelper.getExpFlag(monitorAbKey, false)) {
                MessageCenter2.getInstance().unregisterReceiver(tokenChangeListener, "user_token_changed");
                return;
            }

            // An empty lastToken always counts as success, so starting from "" the first message
            // just records the current token; a non-empty unchanged token counts as failure and
            // lastToken is kept.
            if (!TextUtils.isEmpty(lastToken) && TextUtils.equals(lastToken, PDDUser.getAccessToken())) {
                reportRefreshFailure();
                Logger.i("Pdd.PDDUserTokenRefreshStrategy", "receive token change message. refresh failed");
            } else {
                lastToken = PDDUser.getAccessToken();
                Logger.i("Pdd.PDDUserTokenRefreshStrategy", "receive token change message. refresh success");
            }
        }
    };

    public static void startMonitor(String defaultToken) {
        // Monitoring runs only outside the main process and only with the flag on.
        if (!AbExpHelper.getExpFlag(monitorAbKey, false) || ProcessInfo.isMainProcess()) {
            return;
        }
        lastToken = defaultToken;
        MessageCenter2.getInstance().registerReceiver(tokenChangeListener, "user_token_changed");
    }

    private static void reportRefreshFailure() {
        // This flag defaults to true, so failures are reported unless the experiment turns it off.
        if (!AbExpHelper.getExpFlag("ab_token_refresh_failed_monitor_70500", true)) {
            return;
        }

        HashMap<String, String> map = new HashMap<>(1);
        NullSafeOps.safeMapPut(map, "cur_prcs_name", ProcessInfo.currentProcessName);
        ITracker.PMMReport().report(
                new ErrorReport.ErrorReportBuilder()
                        .withModule(30019)
                        .withErrorCode(70500)
                        .setTags(map)
                        .withErrorMsg(ProcessInfo.currentProcessName + " token refresh failed")
                        .build());
    }
}
