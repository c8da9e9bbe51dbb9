/*
 * Supplies the ab-experiment variant of BaseStore: it names the "mango_ab_exp" key-value store,
 * routes its error, read, write and load reports to the ab-experiment record and file-error
 * helpers, and turns each stored JSON string into an ExpItemWrapper. createValue parses the string
 * and, for items flagged encrypt == 1, decrypts the item value with an AES key fetched lazily from
 * a provider setting, retrying once per key. Results are returned as suppliers; null or unparsable
 * data falls back to a shared empty default entity.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.mobile.pddjson.PddJsonParser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.store2.BaseStore;
import com.valdanor.pinduoduo.arch.config.internal.holder.LongValue;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpPairs.ExpItemWrapper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.model.ValueBox;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

public class AbExpStore extends BaseStore<ExpItemWrapper> {
    /**
     * Built once by getSecretKey; volatile so the unlocked first check sees a fully built key.
     */
    private volatile Key secretKey;
    /**
     * Keys whose decryption already got its retry; nothing here removes entries, so a key is
     * retried at most once for the store's lifetime.
     */
    private Map<String, Boolean> retriedKeys = new ConcurrentHashMap();
    private final Object keyLock = new Object();
    /**
     * Shared fallback for null or unparsable data; isDefaultEntity compares against it by
     * identity.
     */
    private ExpItemWrapper defaultEntity;

    public AbExpStore() {
        // The state and update-time names, cached update time, lock helper and shared LongValue
        // default are BaseStore fields set here; the cached time is read from ConfigInitializer,
        // or "" when absent.
        this.stateKey = "ab_exp_update_flag";
        this.updateTimeKey = "ab_exp_update_time";
        this.abMode = false;
        this.cacheUpdateTime = ConfigInitializer.getInstance().getString("ab_exp_update_time", "");
        this.defaultEntity = new ExpItemWrapper(new ArrayList());
        this.loadTracer = new FileLockHelper("exp_net_update_lock_prefix");
        this.switchConfig = LongValue.getDefault();
    }

    /**
     * Turns the stored string into bytes with ConfigUtils.loadKeyBytes, then AES/PKCS7-decrypts
     * them with the store key and ConfigUtils' IV; every null step throws, so createValue's catch
     * handles all failures alike.
     */
    private String decryptValue(String encryptedFileName) throws Exception {
        if (encryptedFileName == null) {
            Logger.w("PinRC.ABExpNewStore", "decryptExpInfo value is null");
            throw new Exception("decryptExpInfo value is null");
        } else {
            byte[] decodeValue = ConfigUtils.loadKeyBytes(encryptedFileName);
            if (decodeValue == null) {
                Logger.w("PinRC.ABExpNewStore", "decodeValue is null");
                throw new Exception("decodeValue is null");
            } else {
                byte[] decryptData = ConfigUtils.decryptAesPkcs7(decodeValue, this.getSecretKey(), ConfigUtils.getIvParameterSpec());
                if (decryptData == null) {
                    Logger.w("PinRC.ABExpNewStore", "decryptData is null");
                    throw new Exception("decryptData is null");
                } else {
                    return new String(decryptData);
                }
            }
        }
    }

    /**
     * Double-checked locking: only the first caller that finds no key reads provider setting 1 and
     * caches the result. When the setting is empty it reports GetSecretKeyFail and returns a key
     * without caching it, so the next call looks the setting up again.
     */
    private Key getSecretKey() {
        if (this.secretKey == null) {
            synchronized(this.keyLock) {
                if (this.secretKey == null) {
                    String key = RemoteConfig.getProvider().getSetting(1);
                    if (TextUtils.isEmpty(key)) {
                        ErrorReporter.reportCode(FailureType.GetSecretKeyFail.code, "exp get secret key empty");
                        return new SecretKeySpec("".getBytes(), "AES");
                    }

                    this.secretKey = new SecretKeySpec(key.getBytes(), "AES");
                }
            }
        }

        return this.secretKey;
    }

    @Override
    public boolean isFileCacheMode() {
        // File-cache mode is on while the file-error helper holds an entry for this store's name;
        // onSizeMatched clears that entry and reportErrorCode records one.
        return MMKVFileErrorHelper.getInstance().hasErrorInfo("mango_ab_exp");
    }

    @Override
    public void onSizeMatched() {
        MMKVFileErrorHelper.getInstance().removeErrorInfo("mango_ab_exp");
    }

    @Override
    public void reportErrorCode(int code) {
        MMKVFileErrorHelper.getInstance().updateErrorInfo("mango_ab_exp", code);
    }

    @Override
    public void reportWriteResult(ValueBox valueBox, boolean success) {
        MMKVWriteReadRecord.getAbExpInstance().updateWriteRecord(valueBox, success);
    }

    @Override
    public void reportReadResult(boolean success, boolean isNull, boolean noSuchKey) {
        MMKVWriteReadRecord.getAbExpInstance().updateReadRecord(success, isNull, noSuchKey);
    }

    @Override
    public void reportWriteCodes(Set<String> errorCodes) {
        MMKVWriteReadRecord.getAbExpInstance().reportWriteErrorCode(errorCodes);
        // Error codes are recorded before the write report is sent.
        MMKVWriteReadRecord.getAbExpInstance().reportWrite();
    }

    @Override
    public void reportLoadResult(boolean success, String file, boolean newVersion, boolean newUser, long cost, long duration) {
        MMKVWriteReadRecord.getAbExpInstance().reportLoadData(success, file, newVersion, newUser, cost, duration);
    }

    @Override
    public void logLoadInfo(String err) {
        MMKVWriteReadRecord.getAbExpInstance().reportGetLocalDataError(err);
    }

    @Override
    public void reportSaveError(String err) {
        MMKVWriteReadRecord.getAbExpInstance().reportSaveFileFailed(err);
    }

    @Override
    public Supplier<ConfigStore> createKvStore() {
        return RemoteConfig.getProvider().getConfigStore("mango_ab_exp", true);
    }

    @Override
    public Supplier<ExpItemWrapper> createValue(String key, String data) {
        // Null data gives a supplier of the shared default entity rather than null.
        if (data == null) {
            Logger.w("PinRC.ABExpNewStore", "parse entity is null");
            return () -> {
                return this.loadOldData();
            };
        } else {
            ExpItemWrapper entity = PddJsonParser.fromJson(data, ExpItemWrapper.class);
            // A parse failure is only reported here; a null entity still reaches the plain branch
            // below and becomes the default entity.
            if (entity == null || entity.item == null) {
                ErrorReporter.reportCodeWithMsg(FailureType.ExpParseFailed.code, "exp from json failed", key);
            }

            // Only a parsed item flagged encrypt == 1 is decrypted, and its plaintext replaces the
            // value in place.
            if (entity != null && entity.item != null && entity.item.encrypt == 1) {
                try {
                    String decryptItem = this.decryptValue(entity.item.value);
                    Logger.i("PinRC.ABExpNewStore", "key is: %s, parse decryptValue success", key);
                    entity.item.value = decryptItem;
                } catch (Throwable th) {
                    Logger.e("PinRC.ABExpNewStore", "parse exception: ", th);
                    // each key gets one more decryption attempt
                    if (key != null && !Boolean.TRUE.equals(NullSafeOps.safeMapGet(this.retriedKeys, key))) {
                        NullSafeOps.safeMapPut(this.retriedKeys, key, true);
                        Logger.i("PinRC.ABExpNewStore", "retry decrypt key: " + key);
                        // The retry reparses data from scratch and returns its result; on a second
                        // failure the flag is already true, so it falls through. A null key gets
                        // no retry. Example: key "a" fails, retriedKeys becomes {a=true}, the call
                        // repeats, fails again, and the cleared entity is reported and returned.
                        return this.createValue(key, data);
                    }

                    // After a failed decryption the item keeps its key but drops value and tag,
                    // so encrypted bytes are never handed out as plaintext.
                    entity.item.value = null;
                    entity.item.tag = null;
                    HashMap<String, String> errorExtension = new HashMap<>();
                    NullSafeOps.safeMapPut(errorExtension, "exp_decrypt_error", Log.getStackTraceString(th));
                    NullSafeOps.safeMapPut(errorExtension, "exp_entity", data);
                    // The report carries the stack trace and the raw JSON string as extras.
                    ErrorReporter.report(FailureType.ExpParseFailed.code, "exp decrypt failed", key, errorExtension);
                }

                // entity is non-null in this branch, so the default entity is never chosen here.
                ExpItemWrapper finalEntity = ObjectUtils.firstNonNull(entity, this.defaultEntity);
                return () -> {
                    return wrapParsed(finalEntity);
                };
            } else {
                ExpItemWrapper returnEntity = ObjectUtils.firstNonNull(entity, this.defaultEntity);
                return () -> {
                    return wrapPlain(returnEntity);
                };
            }
        }
    }

    private ExpItemWrapper loadOldData() {
        return this.defaultEntity;
    }

    @Override
    public long getLocalUpdateTime() {
        return RemoteConfig.getInstance().getLoadTime();
    }

    /**
     * Identity check, so a parsed entity with equal contents is not treated as the default.
     */
    public boolean isDefaultEntity(ExpItemWrapper expItemWrapper) {
        return expItemWrapper == this.defaultEntity;
    }

    private static ExpItemWrapper wrapParsed(ExpItemWrapper value) {
        return value;
    }

    private static ExpItemWrapper wrapPlain(ExpItemWrapper plain) {
        return plain;
    }
}
