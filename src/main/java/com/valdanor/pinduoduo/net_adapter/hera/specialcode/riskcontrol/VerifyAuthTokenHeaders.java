/*
 * Builds the VerifyAuthToken request header for a URL from the currently valid token. The header
 * is returned only when the URL and its path are non-empty, VerifyAuthTokenProcessor still holds
 * an unexpired token, and the path is not in the configured blacklist; otherwise it returns null,
 * meaning add nothing.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.util.ApiUtils;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.util.List;

public class VerifyAuthTokenHeaders {

    /**
     * 把这个key带上
     */
    public static Pair<String, String> buildVerifyAuthTokenHeader(String url) {
        if (TextUtils.isEmpty(url))
            return null;

        String path = UrlUtils2.getPath(url);
        String verifyAuthToken = VerifyAuthTokenProcessor.getToken();
        if (!canAttachToken(path, verifyAuthToken)) {
            return null;
        }
        Logger.d("VerifyAuthToken", "add verifyAuthToken");
        return new Pair<>("VerifyAuthToken", verifyAuthToken);
    }

    private static boolean canAttachToken(String currentApi, String verifyAuthToken) {
        if (TextUtils.isEmpty(verifyAuthToken) || TextUtils.isEmpty(currentApi)) {
            return false;
        }
        // The blacklist is re-read from configuration on every call and defaults to an empty JSON
        // array, so nothing is blocked by default.
        List<String> blackList = JSONFormatUtils.fromJson2List(
            Configuration.getInstance().getConfiguration(
                "RiskControl.black_list_verify_auth_token_apis", "[]"), String.class);
        if (ApiUtils.isApiMatch(currentApi, blackList)) {
            Logger.i("VerifyAuthToken",
                "currentApi:" + currentApi + "\t in black list, can not add verifyAuthToken");
            return false;
        }
        return true;
    }

}
