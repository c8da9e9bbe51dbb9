/*
 * Persists the last synced sequence id for each sequence type in a key-value store, scoped to the
 * logged-in user so each account keeps its own sync cursors.
 */
package com.valdanor.pinduoduo.datasdk.sync;

import com.valdanor.pinduoduo.datasdk.service.ISDKOpenPointService;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.router.Router;

public class SeqStore {
    private static KvStore seqStorage = KvStoreFactory.create("message_sync", true, false);

    public static long getSeqId(int seqType) {
        String key = buildSeqKey(seqType);
        // A type that was never stored reads as 0, and that 0 is what the first sync request
        // sends.
        return seqStorage.getLong(key, 0L);
    }

    public static void setSeqId(int seqType, long seqId) {
        String key = buildSeqKey(seqType);
        seqStorage.putLong(key, seqId);
    }

    public static void clearAll() {
        seqStorage.clear();
    }

    private static String buildSeqKey(int seqType) {
        return Router.build("chat_sdk_open_point_service").getModuleService(ISDKOpenPointService.class).getLoginUserId() + "_" + seqType;
    }
}
