/*
 * Specialises BaseStore for AB items. The constructor fills in the base class's state key,
 * update-time key, lock helper and switch config. Each override does one of four things: forwards
 * a report to the AB instance of MMKVWriteReadRecord, tracks file errors under the "mango_ab"
 * entry of MMKVFileErrorHelper, opens the "mango_ab" config store, or turns stored JSON into
 * ABItem values.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import com.valdanor.core.log.Logger;
import com.valdanor.mobile.pddjson.PddJsonParser;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.store2.BaseStore;
import com.valdanor.pinduoduo.arch.config.internal.holder.StringValue;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.model.ValueBox;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.Set;

public class AbNewStore extends BaseStore<ABItem> {

    /**
     * cacheUpdateTime is read from ConfigInitializer under "ab_update_time", the same key set as
     * updateTimeKey. It therefore starts as the last stored update time, or the empty default when
     * none was stored.
     */
    public AbNewStore() {
        this.stateKey = "ab_update_flag";
        this.updateTimeKey = "ab_update_time";
        this.abMode = true;
        this.cacheUpdateTime = ConfigInitializer.getInstance().getString("ab_update_time", "");
        this.loadTracer = new FileLockHelper("ab_net_update_lock_prefix");
        this.switchConfig = StringValue.getDefault();
    }

    /**
     * File cache mode stays on while error info exists for "mango_ab". reportErrorCode adds that
     * info and onSizeMatched removes it, so these three methods act on one shared entry.
     */
    @Override
    public boolean isFileCacheMode() {
        return MMKVFileErrorHelper.getInstance().hasErrorInfo("mango_ab");
    }

    @Override
    public void onSizeMatched() {
        MMKVFileErrorHelper.getInstance().removeErrorInfo("mango_ab");
    }

    @Override
    public void reportErrorCode(int errorCode) {
        MMKVFileErrorHelper.getInstance().updateErrorInfo("mango_ab", errorCode);
    }

    @Override
    public void reportWriteResult(ValueBox valueBox, boolean isSuccess) {
        MMKVWriteReadRecord.getAbInstance().updateWriteRecord(valueBox, isSuccess);
    }

    @Override
    public void reportReadResult(boolean exist, boolean fromMMKV, boolean fileCacheMode) {
        MMKVWriteReadRecord.getAbInstance().updateReadRecord(exist, fromMMKV, fileCacheMode);
    }

    @Override
    public void reportWriteCodes(Set<String> errorCodes) {
        MMKVWriteReadRecord.getAbInstance().reportWriteErrorCode(errorCodes);
        MMKVWriteReadRecord.getAbInstance().reportWrite();
    }

    @Override
    public void reportLoadResult(boolean migrate, String versionText, boolean isMainThread, boolean isReload, long migrateCount, long timeCost) {
        MMKVWriteReadRecord.getAbInstance().reportLoadData(migrate, versionText, isMainThread, isReload, migrateCount, timeCost);
    }

    @Override
    public void logLoadInfo(String message) {
        MMKVWriteReadRecord.getAbInstance().reportGetLocalDataError(message);
    }

    @Override
    public void reportSaveError(String message) {
        MMKVWriteReadRecord.getAbInstance().reportSaveFileFailed(message);
    }

    @Override
    public Supplier<ConfigStore> createKvStore() {
        return RemoteConfig.getProvider().getConfigStore("mango_ab", true);
    }

    /**
     * The JSON is parsed once, when createValue runs, not on each get. The returned supplier hands
     * back that same parsed object every time, whatever the parser produced.
     */
    @Override
    public Supplier<ABItem> createValue(String key, String item) {
        final ABItem value = PddJsonParser.fromJson(item, ABItem.class);
        return new Supplier<ABItem>() {
            @Override
            public ABItem get() {
                return value;
            }
        };
    }

    /**
     * Parses the stored header version, which defaults to "0", as a long. For example "1024" gives
     * 1024. Text such as "abc", or an empty string, throws inside parseLong; the bad text is
     * logged and 0 is returned.
     */
    @Override
    public long getLocalUpdateTime() {
        String headerVer = ConfigInitializer.getInstance().getString("abworker_ab_header_ver", "0");
        try {
            return Long.parseLong(headerVer);
        } catch (Throwable error) {
            Logger.e("PinRC.ABNewStore", "getVersion Wrong headerVer: " + headerVer, error);
            return 0L;
        }
    }
}
