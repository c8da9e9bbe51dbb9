/*
 * Callback a consumer registers under the router name to take synced data; when syncDataReceived
 * returns false, the stored sync cursor is not advanced.
 */
package com.valdanor.pinduoduo.datasdk.sync;

import com.valdanor.router.GlobalService;

public interface IConsumerSyncDataService extends GlobalService {

    String CHAT_CONSUMER_SYNC_DATA_SERVICE = "chat_consumer_sync_data_service";

    boolean syncDataReceived(int seqType, String data, int source);

    void onSyncDataFinish(int seqType, boolean finished);
}
