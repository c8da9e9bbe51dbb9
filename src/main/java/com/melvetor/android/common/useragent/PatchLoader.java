/*
 * Scanned JSON is turned into a PatchUpgradeInfo, and only type 0 is handed to the patch handler
 * on the main thread. handlePatchJson() parses and filters on the caller's thread, then posts
 * loadPatch(). loadPatch() marks the patch as debug, records the scan source and time in
 * StationPrefs, runs the handler and posts progress toasts. Every toast is posted to the main
 * looper and shown in PageStackManager's top activity.
 */
package com.melvetor.android.common.useragent;

import android.os.Handler;
import android.os.Looper;

import com.melvetor.android.common.prefs.StationPrefs;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.volantis.patch.VolantisKenitPatchHandler;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.toast.ToastUtil;

public class PatchLoader {

    /**
     * volatile, so the double-checked getInstance() never publishes a partly constructed instance.
     */
    private static volatile PatchLoader instance;

    public static PatchLoader getInstance() {
        if (instance == null) {
            synchronized (PatchLoader.class) {
                if (instance == null) {
                    instance = new PatchLoader();
                }
            }
        }
        return instance;
    }

    private void postToast(final String message) {
        // A fresh main-looper Handler is created on each call, so toasts can be requested from any
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> showToast(message));
    }

    private void postLoadPatch(PatchUpgradeInfo patchInfo) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> loadPatch(patchInfo));
    }

    private void loadPatch(PatchUpgradeInfo patchInfo) {
        if (patchInfo == null) {
            return;
        }
        // This method already runs on the main looper, so the toasts it posts wait in the queue.
        // They appear only after handlePatch returns, in the order posted.
        try {
            // 开启 debug 模式
            patchInfo.debug = true;

            // 记录补丁来源（扫码）和扫码时间
            StationPrefs.getPrefs().putString("tinker_load_source", "scan");
            // Stores the load source and the scan time (wall-clock milliseconds) before the
            // handler runs.
            StationPrefs.getPrefs().putLong("last_scan_timestamp", System.currentTimeMillis());

            // 显示加载提示
            postToast("正在识别补丁...");

            // 加载补丁
            VolantisKenitPatchHandler.getInstance(AppContextProvider.getContext())
                    .handlePatch(patchInfo);

            // 提示需要重启
            postToast("补丁已加载，请重启");
        } catch (Throwable t) {
            // Any Throwable, including Errors, becomes a failure toast. A null message shows as
            // "null".
            postToast("补丁加载失败: " + t.getMessage());
        }
    }

    private static void showToast(String message) {
        // Uses whatever activity is on top of the page stack when the toast is actually shown.
        ToastUtil.showInActivity(PageStackManager.getInstance().getTopActivity(), message);
    }

    /**
     * 处理扫码返回的补丁 JSON 数据
     * type=0 补丁加载
     */
    public boolean handlePatchJson(String json) {
        // Null or empty input is rejected before any parsing.
        if (json == null || json.isEmpty()) {
            return false;
        }
        try {
            // JSON 可能带引号包裹，需去掉
            String content = json;
            // Unwraps a JSON string literal: the text "{\"type\":0}", including its outer quotes,
            // becomes {"type":0}. Only escaped quotes are unescaped. The length check stops a lone
            // quote character, which both starts and ends with a quote, from being cut.
            if (content.startsWith("\"") && content.endsWith("\"") && content.length() >= 2) {
                content = content.substring(1, content.length() - 1);
                content = content.replace("\\\"", "\"");
            }

            // 解析为 PatchUpgradeInfo
            PatchUpgradeInfo patchInfo = JsonUtil.fromJson(content, PatchUpgradeInfo.class);
            if (patchInfo == null) {
                return false;
            }

            // 只处理补丁加载类型 (type=0)
            if (patchInfo.type != 0) {
                return false;
            }

            // 在主线程加载补丁
            postLoadPatch(patchInfo);
            // true means the load was queued, not that it succeeded; the outcome is only reported
            // by toast.
            return true;
        } catch (Exception e) {
            // 解析失败时返回 false
        }
        // Parsing exceptions are swallowed and reported as false.
        return false;
    }

    /**
     * 提示补丁加载结果（成功/失败）
     */
    public void reportLoadResult(boolean success, String version) {
        // version is concatenated as given, so null appears as "null".
        if (success) {
            postToast("补丁加载成功 (版本: " + version + ")");
        } else {
            postToast("补丁加载失败 (版本: " + version + ")");
        }
    }
}
