/*
 * Keeps experiment entries in the key-value store named "mango_ab_exp" on top of BaseStore, and
 * passes that same name to every error, read, write and report hook. parse turns each stored JSON
 * value into an ABExpItemWrapper. When the item is flagged as encrypted, parse decrypts its value
 * with AES, using a key taken from provider setting 1 and the fixed IV COMMON_SPEC. A failed
 * decrypt is retried once per key, then the value and tag are cleared and the failure is reported.
 * A null input value yields the shared placeholder holder, which isHolder detects by identity.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.valdanor.pinduoduo.arch.config.internal.ConfigStoreKv;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpPairs.ABExpItemWrapper;
import com.valdanor.pinduoduo.arch.config.internal.cache.ExpCacheVer;
import com.valdanor.pinduoduo.arch.config.internal.pair.BaseStore;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ABExpNewStore extends BaseStore<ABExpItemWrapper> {
    private static final String TAG = "Apollo.ABExpNewStore";
    public final static String AB_EXP_UPDATE_FLAG = "ab_exp_update_flag";
    /**
     * Volatile so the double-checked locking in getSecretKey publishes a fully built key; it is
     * assigned only once a non-empty key string has been read.
     */
    private volatile Key keySpec;
    /**
     * Marks keys whose decryption has already been retried; entries are never removed here, so
     * each key gets at most one retry for the lifetime of this instance.
     */
    private Map<String, Boolean> hasRetry = new ConcurrentHashMap<>();
    private final Object object = new Object();
    /**
     * Shared placeholder built with the page-key list constructor, so its type is
     * TYPE_PAGE_SN_KEYS and its abExpItem is null.
     */
    private ABExpItemWrapper holder;

    public ABExpNewStore() {
        super();
        mUpdateFlag = AB_EXP_UPDATE_FLAG;
        mKeyUpdateTime = "ab_exp_update_time";
        isAB = false;
        // Restores the last update time saved under "ab_exp_update_time", or "" when none has been
        // stored.
        updateTime = ConfigInitializer.getInstance().get(mKeyUpdateTime, "");
        holder = new ABExpItemWrapper(new ArrayList<>());
        fileLockHelper = new FileLockHelper("exp_net_update_lock_prefix");
        baseCacheVer = ExpCacheVer.getInstance();
    }

    @Override
    public Supplier<MyMMKV> createMMKV() {
        return ConfigStoreKv.of(RemoteConfig.getProvider().getConfigStore("mango_ab_exp", true));
    }

    /**
     * This hook and those below forward to shared helpers under the name "mango_ab_exp", the same
     * store createMMKV opens.
     */
    @Override
    public boolean isMMKVError() {
        return MMKVFileErrorHelper.getInstance().isErrorFile("mango_ab_exp");
    }

    @Override
    public void removeMMKVError() {
        MMKVFileErrorHelper.getInstance().removeErrorInfo("mango_ab_exp");
    }

    @Override
    public void updateMMKVError(int errorCode) {
        MMKVFileErrorHelper.getInstance().updateErrorInfo("mango_ab_exp", errorCode);
    }

    @Override
    public void updateWriteRecord(MMKVDataWithCode dataInfo, boolean overwrite) {
        MMKVWriteReadRecord.updateWriteRecord("mango_ab_exp", dataInfo, overwrite);
    }

    @Override
    public void updateReadRecord(boolean isReadSuccess, boolean curIsNotNull, boolean newIsNotNull) {
        MMKVWriteReadRecord.updateReadRecord("mango_ab_exp", isReadSuccess, curIsNotNull, newIsNotNull);
    }

    @Override
    public void reportWrite(Set<String> changeKeys) {
        // Error codes for the changed keys are reported first, then the general write report.
        MMKVWriteReadRecord.reportWriteErrorCode("mango_ab_exp", changeKeys);
        MMKVWriteReadRecord.reportWrite("mango_ab_exp");
    }

    @Override
    public void reportLoadData(boolean success, String reason, boolean shouldDecrypt, boolean isUpdateKey) {
        MMKVWriteReadRecord.reportLoadData("mango_ab_exp", success, reason, shouldDecrypt, isUpdateKey);
    }

    @Override
    public void reportGetLocalDataError(String getAllError) {
        MMKVWriteReadRecord.reportGetLocalDataError("mango_ab_exp", getAllError);
    }

    @Override
    public void reportSaveFileError(String errorMsg) {
        MMKVWriteReadRecord.reportSaveFileFailed("mango_ab_exp", errorMsg);
    }

    @Override
    public Supplier<ABExpPairs.ABExpItemWrapper> parse(String key, String value) {
        if (value == null) {
            Logger.d(TAG, "parse entity is null");
            return () -> holder;
        }
        ABExpPairs.ABExpItemWrapper expItemWrapper = GsonUtil.fromJson(value, ABExpPairs.ABExpItemWrapper.class);
        // A parse failure is reported but not returned early; the code below then falls back
        // through nullToDefault.
        if (expItemWrapper == null || expItemWrapper.abExpItem == null) {
            MReporter.report(ErrorCode.ExpParseFailed.code, "exp from json failed", key);
        }
        if (expItemWrapper != null && expItemWrapper.abExpItem != null) {
            // Only encrypt == 1 triggers decryption; any other value leaves the stored value as it
            // is.
            if (expItemWrapper.abExpItem.encrypt == 1) {
                try {
                    // 解密数据
                    String decryptValue = decryptExpInfo(expItemWrapper.abExpItem.value);
                    Logger.i(TAG, "key is: %s, parse decryptValue is: %s", key, decryptValue);
                    expItemWrapper.abExpItem.value = decryptValue;
                } catch (Throwable e) {
                    Logger.e(TAG, "parse exception: ", e);
                    // On the first failure for a non-null key, the key is marked and the whole
                    // JSON is parsed again from scratch. Because an empty secret key is not
                    // cached, the retry re-reads the setting and can succeed once a key is
                    // available. A null key is never retried.
                    if (key != null && !Boolean.TRUE.equals(SafeCalls.get(hasRetry, key))) {
                        SafeCalls.put(hasRetry, key, Boolean.TRUE);
                        Logger.i(TAG, "retry decrypt key: " + key);
                        return parse(key, value);
                    }
                    // After the retry is used up, value and tag are cleared so the entry holds no
                    // ciphertext, and the report carries the stack trace and the raw JSON.
                    expItemWrapper.abExpItem.value = null;
                    expItemWrapper.abExpItem.tag = null;
                    Map<String, String> params = new HashMap<>();
                    SafeCalls.put(params, "exp_decrypt_error", Log.getStackTraceString(e));
                    SafeCalls.put(params, "exp_entity", value);
                    MReporter.report(ErrorCode.ExpParseFailed.code, "exp decrypt failed", key, params);
                }

                final ABExpItemWrapper next = Objects.nullToDefault(expItemWrapper, holder);
                return () -> next;
            } else {
                final ABExpItemWrapper next = Objects.nullToDefault(expItemWrapper, holder);
                return () -> next;
            }
        }

        // Reached when the JSON yields no wrapper or a wrapper without an item.
        final ABExpItemWrapper next = Objects.nullToDefault(expItemWrapper, holder);
        return () -> next;
    }

    /**
     * Base64-decodes the value, AES-decrypts it with the secret key and the fixed IV, then builds
     * a String in the platform default charset. Each null step throws, so parse's catch handles
     * the retry and the report.
     */
    private String decryptExpInfo(String value) throws Exception {
        if (value == null) {
            Logger.d(TAG, "decryptExpInfo value is null");
            throw new Exception("decryptExpInfo value is null");
        }
        byte[] value64 = MUtils.decode64(value);
        if (value64 == null) {
            Logger.d(TAG, "decodeValue is null");
            throw new Exception("decodeValue is null");
        }
        byte[] decryptData = MUtils.aesDecrypt(value64, getSecretKey(), COMMON_SPEC);
        if (decryptData == null) {
            Logger.d(TAG, "decryptData is null");
            throw new Exception("decryptData is null");
        }
        return new String(decryptData);
    }

    /**
     * Double-checked lazy init guarded by object. When setting 1 is empty, the failure is reported
     * and a key spec over empty bytes is returned without caching it, so the next call reads the
     * setting again.
     */
    private Key getSecretKey() {
        if (keySpec == null) {
            synchronized (object) {
                if (keySpec == null) {
                    // 获取秘钥
                    String key = RemoteConfig.getProvider().getSetting(1);
                    if (TextUtils.isEmpty(key)) {
                        MReporter.report(ErrorCode.GetSecretKeyFail.code, "exp get secret key empty");
                        return new SecretKeySpec("".getBytes(), "AES");
                    }
                    keySpec = new SecretKeySpec(key.getBytes(), "AES");
                }
            }
        }
        return keySpec;
    }

    @Override
    public long getVersion() {
        // The version is the time RemoteConfig last loaded, not a value stored with the entries.
        return RemoteConfig.getInstance().getLoadTime();
    }

    /**
     * Fixed 16-byte IV, one AES block, used for every decrypt in this store.
     */
    private static final IvParameterSpec COMMON_SPEC = new IvParameterSpec(new byte[]{0x21, 0x33, 0x44, 0x11, 0x42, 0x55, 0x77, 0x62,
            0x01, 0x59, 0x31, 0x63, 0x16, 0x52, 0x49, 0x75});

    public boolean isHolder(ABExpPairs.ABExpItemWrapper item) {
        // Reference comparison, true only for the shared placeholder that parse returns when its
        // input value is null.
        return item == holder;
    }
}
