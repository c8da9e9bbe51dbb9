/*
 * Returns experiment values stored per key as ExpItem JSON and records each read. getValue parses
 * the item and passes it to scheduleKeyRead, which queues onKeyRead on the BS thread pool.
 * onKeyRead writes the item back to the store, passes the key to the provider's onRemoteKey, and
 * calls reportIfNeeded; that queues reportToServer unless the build is beta or the item is already
 * reported. A successful response ends in markKeyReported, which sets hasReport on the stored
 * copy. Each step uses the shared config field, which the constructor may already have switched to
 * the "exp-ab-debugger" store.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.util.ConfigEnvHolder;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.security.DefaultConfig;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.HttpUrl;

public class MonikaDebugger extends Debugger {

    public MonikaDebugger() {
        this.enabled = RemoteConfig.getProvider().getDebugSwitches().monikaDebuggerSwitch;
        this.name = "monika";
        Logger.i("PinRC.MonikaDebugger", "HtjBridge is monika switch is " + this.enabled);
        onEnableChanged();
    }


    private void scheduleKeyRead(final AbExpPairs.ExpItem item) {
        // 只对key第一次读取进行处理
        if (item.key != null && !item.hasRead) {
            // hasRead is set on the caller's thread before the task is queued, so a second call
            // with the same object is logged and skipped. An item with a null key is never
            // scheduled.
            item.hasRead = true;
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, "MonikaDebugger#onKeyHasBeenRead",
                    () -> onKeyRead(item));
        } else {
            Logger.i("PinRC.MonikaDebugger", "abExpItem %s has been notified, return", item);
        }
    }

    private void onKeyRead(AbExpPairs.ExpItem item) {
        Logger.i("PinRC.MonikaDebugger", "MonikaDebugger#onKeyHasBeenRead");
        String abExpItemStr = GsonUtil2.toJson(item);
        // Overwrites the stored entry with this item's JSON before the provider is notified.
        this.config.putString(item.key, abExpItemStr);

        RemoteConfig.getProvider().onRemoteKey(item.key);

        reportIfNeeded(item);
    }

    private void reportIfNeeded(AbExpPairs.ExpItem abExpItem) {
        // Beta builds return before any report is queued.
        if (AppBuildConfig.isBeta) {
            Logger.i("PinRC.MonikaDebugger", "do not report in debug apk, abExpItem %s",
                    abExpItem);
            return;
        }

        // hasReport comes from the item parsed out of the store, so it reflects what
        // markKeyReported last wrote there.
        if (abExpItem.hasReport) {
            Logger.i("PinRC.MonikaDebugger", "key-value: %s:%s has been reported, skip",
                    abExpItem.key, abExpItem.value);
            return;
        }

        // 异步上报
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "MonikaDebugger#onReportDebuggerData",
                () -> reportToServer(abExpItem));
    }

    private void markKeyReported(String key) {
        if (config == null) {
            return;
        }

        // Re-reads the stored entry instead of updating the reported object, so anything written
        // to the store since the report was queued is kept. A null parse result leaves the store
        // untouched.
        AbExpPairs.ExpItem localExpItem = GsonUtil2.fromJsonClass(
                config.getString(key, ""), AbExpPairs.ExpItem.class);

        if (localExpItem == null) {
            return;
        }

        localExpItem.hasReport = true;
        String abExpItemStr = GsonUtil2.toJson(localExpItem);
        Logger.i("PinRC.MonikaDebugger", "setKeyReported, abExpItemStr is %s", abExpItemStr);
        config.putString(key, abExpItemStr);
    }


    private void reportToServer(AbExpPairs.ExpItem abExpItem) {
        String host;
        // The test host is chosen only when the environment name equals "test"; every other name
        // selects the regular host.
        if (NullSafeOps.safeStringEquals("test",
                ConfigEnvHolder.envName.get())) {
            Logger.i("PinRC.MonikaDebugger", "use htj host");
            host = "record-test.example";
        } else {
            host = "record.example";
        }

        // The path is fixed; only the host varies with the environment.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https").host(host)
                .encodedPath("/api/app/v1/experiment/record");

        // The body carries a one-element items list plus the app_key from ConfigEnvHolder.
        List<AbExpPairs.ExpItem> list = new ArrayList<>();
        list.add(abExpItem);
        RequestBody body = Foundation.getInstance().getServices().getRequestBuilder()
                .addParam("items", list)
                .addParam("app_key", ConfigEnvHolder.configKeyC.get())
                .build();

        QuickCall.newBuilder(urlBuilder.toString()).setRequestBody(body).build().enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onFailure(IOException exception) {
                // A failure only logs; hasReport stays unset in the store.
                Logger.e("PinRC.MonikaDebugger", "report abtest scan data error, %s", abExpItem);
            }

            @Override
            public void onResponse(HttpErrorResponse<String> errResp) {
                // A response that is not successful is logged with its message and leaves the
                // entry unreported.
                if (!errResp.isSuccessful()) {
                    Logger.e("PinRC.MonikaDebugger", "report abtest scan data error: %s, errMsg: %s",
                            abExpItem, errResp.getMessage());
                } else {
                    // 只要服务器有合法的返回都设置此Key上报过
                    markKeyReported(abExpItem.key);
                    Logger.i("PinRC.MonikaDebugger", "report abtest scan data success, %s", abExpItem);
                }
            }
        });
    }


    @Override
    protected void onEnableChanged() {
        // The provider store replaces the placeholder at most once; disabling later keeps it.
        if (enabled && config instanceof DefaultConfig) {
            config = (ConfigStore) RemoteConfig.getProvider().getConfigStore(
                    "exp-ab-debugger",
                    true
            ).get();
        }
    }

    public String getValue(String key) {
        if (config == null) {
            return null;
        }

        if (TextUtils.isEmpty(config.getString(key, null))) {
            return null;
        }

        // Unlike ConfigDebugger, this lookup ignores enabled and reads whatever store is current.
        // Every non-null parsed item goes through scheduleKeyRead before its value is returned.
        AbExpPairs.ExpItem item = GsonUtil2.fromJsonClass(
                config.getString(key, ""), AbExpPairs.ExpItem.class);

        if (item == null) {
            return null;
        } else {
            scheduleKeyRead(item);
            return item.value;
        }
    }
}
