/*
 * Keeps the device's saved login accounts as a JSON list in a key-value store under
 * ACCOUNT_LOG_LIST, and builds snapshots of the current session. Reads and writes both pass
 * through filterAccounts. That method can drop the session's own uid, removes repeated uids
 * keeping the first, and trims the list to the configured maximum, so each save stores at most
 * that many accounts.
 */
package com.valdanor.station.login.session;

import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.login.entity.AccountLogData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwitchLoginDataManager {
    private final static SwitchLoginDataManager instance = new SwitchLoginDataManager();
    /**
     * Raw config string, read once per process and reused on every later call; a changed config
     * value is not picked up while it is cached.
     */
    private static String maxAccountCountCache;

    private KvStore accountStorage = KvStoreFactory.getStore("MODULE_STATION_SWITCH_ACCOUNT", false);

    private SwitchLoginDataManager() {
    }

    public static SwitchLoginDataManager getInstance() {
        return instance;
    }

    private static boolean isNotSameUid(String uid, AccountLogData o) {
        return !TextUtils.equals(o.uid, uid);
    }

    public int getMaxAccountCount() {
        if (maxAccountCountCache == null) {
            // The default "9" applies when the key is not configured; the cached string is parsed
            // again on every call.
            maxAccountCountCache = Configuration.getInstance().getConfiguration("station_login.max_account_count", "9");
            Logger.i("SwitchLoginDataManager", "maxAccountCount:" + maxAccountCountCache);
        }
        return NumberUtils2.parseInt(maxAccountCountCache, 9);
    }

    /**
     * A null list gives an empty result. Null entries are dropped, and for repeated uids the
     * earliest entry wins. Example with a maximum of 9 and 12 distinct accounts: the loop runs
     * from index 11 downward and removes indices 11, 10 and 9, keeping the first nine.
     */
    public List<AccountLogData> filterAccounts(List<AccountLogData> accounts, boolean exclude) {
        List<AccountLogData> filtered = new ArrayList<AccountLogData>();
        if (accounts != null) {
            if (exclude) {
                // With exclude set, every entry whose uid equals the session uid at call time is
                // removed, so the result depends on whether the session was switched first.
                final String current = AppSession.getInstance().getAccount().getUid();
                accounts = ConsumerUtil.CollectionOptional.wrap(accounts).filter(o -> isNotSameUid(current, o)).toList();
            }
            filtered = new ArrayList<AccountLogData>();
            List<String> accountUids = new ArrayList<String>();
            Iterator<AccountLogData> iterator = NullSafeOps.safeListIterator(accounts);
            while (iterator.hasNext()) {
                AccountLogData accountLogData = iterator.next();
                if (accountLogData != null && !accountUids.contains(accountLogData.uid)) {
                    accountUids.add(accountLogData.uid);
                    filtered.add(accountLogData);
                }
            }
            if (NullSafeOps.safeListSize(filtered) > getMaxAccountCount()) {
                for (int i = NullSafeOps.safeListSize(filtered) - 1; i >= 0; i--) {
                    if (i >= getMaxAccountCount()) {
                        filtered.remove(i);
                    }
                }
            }
        }
        return filtered;
    }

    public List<AccountLogData> getAccountLogs(boolean excludeCurrent) {
        String accountList = accountStorage.getString("ACCOUNT_LOG_LIST");
        // Stored JSON is parsed and then filtered again, so a lowered maximum also shortens what
        // is read.
        List<AccountLogData> accountLogList = JSONFormatUtils.fromJson2List(accountList, AccountLogData.class);
        return filterAccounts(accountLogList, excludeCurrent);
    }

    public void saveAccountLogs(List<AccountLogData> accounts, boolean excludeCurrent) {
        List<AccountLogData> accountList = filterAccounts(accounts, excludeCurrent);
        accountStorage.putString("ACCOUNT_LOG_LIST", JSONFormatUtils.toJson(accountList));
    }

    /**
     * Builds a new object from the session on each call; changing it does not change the session.
     */
    public AccountLogData createCurrentAccount() {
        AccountLogData current = new AccountLogData();
        current.token = AppSession.getInstance().getAccount().getToken();
        current.uid = AppSession.getInstance().getAccount().getUid();
        current.un_mosaic_mobile = AppSession.getInstance().getAccount().getUnMosaicMobile();
        current.mobile = AppSession.getInstance().getAccount().getMobile();
        current.name = AppSession.getInstance().getAccount().getName();
        current.bizType = AppSession.getInstance().getAccount().getBizType();
        return current;
    }
}
