/*
 * Builds a backup QuickCall for an original request, gives it its own fresh trace id, and parks it
 * in a static map under the original request's trace id until a later caller takes it out.
 * recordBackUpQuickcall must run before getAndRemoveBackUpQuickcall can return anything, and both
 * lock on the map object itself, since the map is a plain HashMap.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.http.api.RequestDetailModel;
import com.valdanor.pinduoduo.basekit.util.IdUtil;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FastWebQuickcallManager {

    private static final String TAG = "FastWebQuickcallManager";

    //以原请求的traceId为key，保存backup请求
    private static HashMap<String, QuickCall> quickCallConcurrentHashMap = new HashMap<>();

    /**
     * @param traceId                  原请求的traceId
     * @param backupHasBeenSentByRetry 表示是否发起过重试
     * @param quickCallBuilder         用于构建backup请求
     */
    public static void recordBackUpQuickcall(String traceId, AtomicBoolean backupHasBeenSentByRetry, QuickCall.Builder quickCallBuilder) {
        // An empty or null trace id records nothing, and the builder is never built.
        if (!TextUtils.isEmpty(traceId)) {
            RequestDetailModel requestDetailModel = new RequestDetailModel();
            String backupTrackId = "fastweb" + IdUtil.randomId();
            // "fastweb" takes 7 characters, so any random id longer than 25 characters is cut to
            // keep the whole id at 32.
            if (backupTrackId.length() > 32) {
                backupTrackId = backupTrackId.substring(0, 32);
            }
            requestDetailModel.traceId = backupTrackId;
            requestDetailModel.isQcRequest = true;
            // The tag is set before build so that the built request carries the detail model.
            quickCallBuilder.requestBuilder.tag(RequestDetailModel.class, requestDetailModel);
            QuickCall backUpQuickCall = quickCallBuilder.build();
            FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.fromResponse(backUpQuickCall.getRawRequest());
            // If no FastWeb model comes back, the backup is dropped and never stored.
            if (fastWebDetailModel != null) {
                fastWebDetailModel.isBackupRetryRequest = true;
                // Stores the caller's AtomicBoolean reference itself, so a change made on either
                // side is seen by the other.
                fastWebDetailModel.backupHasBeenSentByRetry = backupHasBeenSentByRetry;
                synchronized (quickCallConcurrentHashMap) {
                    // Recording again under the same trace id replaces the earlier backup.
                    quickCallConcurrentHashMap.put(traceId, backUpQuickCall);
                }
                Logger.i(TAG, "recordBackUpQuickcall:traceId:%s ,backupTrackId:%s", traceId, backupTrackId);
            }
        }
    }

    public static QuickCall getAndRemoveBackUpQuickcall(String traceId) {
        if (!TextUtils.isEmpty(traceId)) {
            Logger.i(TAG, "getAndRemoveBackUpQuickcall:%s", traceId);
            synchronized (quickCallConcurrentHashMap) {
                // Removing on read hands each backup out at most once, and a later call gets null.
                return quickCallConcurrentHashMap.remove(traceId);
            }
        }
        return null;
    }

}
