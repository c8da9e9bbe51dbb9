package com.valdanor.pinduoduo.arch.config.fetch;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.call.ConfigFetchClient;
import com.valdanor.pinduoduo.arch.config.call.FetchResponse;
import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.util.ConfigEnvHolder;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.security.SignVerifyInterceptor;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * The config manager's way to a new config version (the fetch package's twin of logic's MTrigger):
 * a version named by the gateway goes straight to MFetcher; an explicit update first asks the
 * config CDN for the latest cv (a signed {"cv": ...}), then does the same.
 */
public class ConfigFetcher {
    private static final String TAG = "PinRC.ConfigFetcher";
    /**
     * Slots: config app number, environment, formatted app version, security version "1".
     */
    private static final String FETCH_CV_URL_TEMPLATE = "https://config-cdn.example/mobile-config-api/app_config/%s/%s/%s/%s";
    private static volatile ConfigFetcher instance;

    public static ConfigFetcher getInstance() {
        if (instance == null) {
            synchronized (ConfigFetcher.class) {
                if (instance == null) {
                    instance = new ConfigFetcher();
                }
            }
        }
        return instance;
    }

    private ConfigFetcher() {
    }

    public void updateToVersion(String cv, String source) {
        MFetcher.getInstance().enqueue(Pair.create(cv, source), false);
    }

    /**
     * Runs only in the main process; a failed or unsigned answer is reported as "check_failure".
     */
    public void explicitUpdate(final String source) {
        if (!ConfigUtils.isDebugEnabled()) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#explicitUpdate", new Runnable() {
            @Override
            public void run() {
                String url = SafeCalls.formatSafely(FETCH_CV_URL_TEMPLATE, ConfigEnvHolder.configKeyB.get(),
                        ConfigEnvHolder.envName.get(), ConfigUtils.getAppVersionString(), "1");
                try {
                    FetchResponse response = ConfigFetchClient.getInstance().fetchByCdnClient(url);
                    SignVerifyInterceptor.verifyConfigSign(response);
                    FetchCvResp resp = GsonUtil2.fromJsonClass(new String(response.getData()), FetchCvResp.class);
                    if (resp != null && resp.cv != null) {
                        Logger.i(TAG, "explicitUpdate result: " + resp.cv);
                        MFetcher.getInstance().enqueue(Pair.create(resp.cv, source), true);
                        return;
                    }
                    Logger.i(TAG, "explicitUpdate: no cv in the answer");
                } catch (Exception e) {
                    Logger.e(TAG, "explicitUpdate fail. " + e.getMessage());
                }
                ConfigDispatcher.getInstance().dispatchUpdateResult("check_failure", null);
            }
        });
    }

    static class FetchCvResp {
        @SerializedName("cv")
        String cv;
    }
}
