/*
 * Builds a backup call for a FastWeb request and stores it under the original call's track id. The
 * backup gets a fresh trace id through a RequestDetailModel tag. It is stored only if the built
 * request carries a FastWebDetailModel tag, which is marked as a backup retry and given the shared
 * callback flag.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 记录FastWeb请求的备份请求
 */
public class FastWebBackupRecorder {


    /**
     * Keyed by the original call's track id; a second backup for the same id replaces the first.
     * Plain HashMap; access is synchronized on it.
     */
    private static HashMap<String, QuickCall> pendingBackups = new HashMap<>();

    /**
     * 记录这个call的备份 call，包含相关的请求信息
     */
    public static void recordBackup(String callTrackId, AtomicBoolean callbackState, QuickCall.Builder builder) {
        // An empty or null track id records nothing and builds no call.
        if (!TextUtils.isEmpty(callTrackId)) {
            RequestDetailModel model = new RequestDetailModel();
            String backupTrackId = "fastweb" + StringUtil.get32UUID();
            // The prefix is 7 characters, so the trace id keeps at most the first 25 characters of
            // the UUID.
            if (backupTrackId.length() > 32) {
                backupTrackId = backupTrackId.substring(0, 32);
            }
            model.traceId = backupTrackId;
            model.isQcRequest = true;
            // The tag is set before build so that the built request carries the new trace id.
            builder.requestBuilder.tag(RequestDetailModel.class, model);
            QuickCall call1 = builder.build();
            FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.fromResponse(call1.getRawRequest());
            if (fastWebDetailModel != null) {
                fastWebDetailModel.isBackupRetryRequest = true;
                // The same AtomicBoolean is shared with the caller, so both calls see whether a
                // callback has already happened.
                fastWebDetailModel.hasCallbackThisRequest = callbackState;
                synchronized (pendingBackups) {
                    pendingBackups.put(callTrackId, call1);
                }
                Logger.i("FastWebQuickcallManager", "recordBackUpQuickcall:traceId:%s ,backupTrackId:%s", callTrackId, backupTrackId);
            }
        }
    }
}
