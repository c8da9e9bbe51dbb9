package com.valdanor.pinduoduo.upload;

import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.upload.body.OkHttpCallFactory;
import com.valdanor.pinduoduo.upload.provider.Provider;
import com.valdanor.pinduoduo.upload.request.UploadRequest;
import com.valdanor.pinduoduo.upload.request.UploadResponse;
import com.valdanor.pinduoduo.upload.task.Task;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Entry of the transfer client: the task factory every upload goes through, over one OkHttp
 * client with the upload timeouts.
 */
public class UploadClientFactory {

    /** Read and write timeout of an upload call, in milliseconds. */
    private static final long RW_LIMIT_MS = 60_000L;

    /** Connect timeout of an upload call, in milliseconds. */
    private static final long CO_LIMIT_MS = 15_000L;

    private static volatile OkHttpClient baseClient;

    private static final Task.TaskFactory<UploadRequest, UploadResponse> TASK_FACTORY =
            new OkHttpCallFactory(new Provider<OkHttpClient>() {
                @Override
                public OkHttpClient get() {
                    return getBaseClient();
                }
            });

    private static OkHttpClient getBaseClient() {
        if (baseClient == null) {
            synchronized (UploadClientFactory.class) {
                if (baseClient == null) {
                    baseClient = new OkHttpClient.Builder()
                            .connectTimeout(CO_LIMIT_MS, TimeUnit.MILLISECONDS)
                            .readTimeout(RW_LIMIT_MS, TimeUnit.MILLISECONDS)
                            .writeTimeout(RW_LIMIT_MS, TimeUnit.MILLISECONDS)
                            .build();
                }
            }
        }
        return baseClient;
    }

    public static Task.TaskFactory<UploadRequest, UploadResponse> getTaskFactory() {
        return TASK_FACTORY;
    }

    public static long getRwLimit() {
        return RW_LIMIT_MS;
    }

    public static long getCoLimit() {
        return CO_LIMIT_MS;
    }

    /** Whether a speed limit given with an upload is applied to its body. */
    public static boolean isSpeedLimitEnabled() {
        return GalerieUploadConfig.getInstance().isSpeedLimitEnabled();
    }
}
