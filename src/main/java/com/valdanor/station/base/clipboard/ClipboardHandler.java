package com.valdanor.station.base.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.ClipboardUtil;
import com.valdanor.station.util.PageStackManager;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the primary clipboard text and turns a matching token into an in-app navigation.
 */
public class ClipboardHandler {

    private static final String TAG = "ClipBoardHandler";

    /**
     * If the text matches one of the configured patterns, sends it as a token to the server,
     * navigates to the returned result and clears the clipboard.
     */
    public static void handleClipboardText(final String clipboardData) {
        List<String> reConfigs = new ArrayList<>();
        List<String> defaultReConfigs = new ArrayList<>();
        // used when the remote config yields no patterns
        defaultReConfigs.add("[a-zA-Z]\\.[0-9a-zA-Z]{6}[:\\\\/]");
        // The config value is a JSON array of regex strings; the default "[]" parses to an empty
        // list, so the built-in pattern is used.
        String reConfigString = Configuration.getInstance().getConfiguration("re_config.clipBoardFilter", "[]");
        reConfigs = JSONFormatUtils.fromJson2List(reConfigString, String.class);
        // An empty or unparseable list falls back to the default pattern.
        if (NullSafeOps.safeListSize(reConfigs) > 0) {

        } else {
            reConfigs = defaultReConfigs;
        }

        Iterator<String> iterator = NullSafeOps.safeListIterator(reConfigs);
        while (iterator.hasNext()) {
            // Patterns are tried in order and are compiled on every call.
            String reConfig = iterator.next();
            Pattern pattern = Pattern.compile(reConfig);
            // find() matches anywhere in the text, so the token can be embedded in longer copied
            // text.
            if (!pattern.matcher(clipboardData).find()) {
                continue;
            }

            // Only the first matching pattern sends a request; the loop stops after it.
            HashMap<String, String> params = new HashMap<>();
            NullSafeOps.safeHashMapPut(params, "token", clipboardData);
            RequestUtil.postForm("/api/orion/basic/token", null, params, new JsonCallback<TokenResponse>() {
                @Override
                public void onSuccess(int statusCode, TokenResponse result) {
                    super.onSuccess(statusCode, result);
                    if (result == null) {
                        return;
                    }

                    // Navigation is skipped when no activity is in the foreground; the clipboard
                    // is cleared anyway.
                    if (PageStackManager.getInstance().getTopActivity() != null) {
                        RouteNavigator.getInstance().navigateByUrl(AppContextProvider.getContext(), result.token);
                    } else {
                        Logger.i(TAG, "activity is null");
                    }
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    super.onFailure(statusCode, error);
                }
            });

            // Cleared right after posting, before the response arrives, so the same text is not
            // sent again on the next foreground or login.
            ClipboardUtil.clearClipboard();
            break;
        }
    }

    /**
     * Returns the text of the first clip item, or null when there is no clipboard service, the
     * read throws, or there is no item or text.
     */
    public static String readClipboardText() {
        ClipboardManager clipboardManager = (ClipboardManager) NullSafeOps.safeGetSystemService(AppContextProvider.getContext(), Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            Logger.i(TAG, "getClipboardData clipboardManager is null");
            return null;
        }
        ClipData clipData = null;
        try {
            clipData = SensitiveApiGuard.getPrimaryClip(clipboardManager);
        } catch (Exception exp) {
            PLog.e(TAG, "failed to call getPrimaryClip" + exp);
        }
        if (clipData == null) {
            Logger.i(TAG, "getClipboardData getPrimaryClip is null");
            return null;
        }
        // Only the first item is read; any further items are ignored.
        if (clipData.getItemCount() <= 0) {
            Logger.i(TAG, "getClipboardData getItemCount less than 0");
            return null;
        }
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            Logger.i(TAG, "getClipboardData getItem 0 is null");
            return null;
        }
        if (item.getText() == null) {
            Logger.i(TAG, "getClipboardData getItem 0's text is null");
            return null;
        }
        return item.getText().toString();
    }
}
