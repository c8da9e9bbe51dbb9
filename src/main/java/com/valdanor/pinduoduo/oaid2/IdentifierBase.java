/*
 * Base class for OAID suppliers. It keeps the initialized flag that Identifier polls and stores
 * fetched identifiers in the "identifier" MMKV module. Subclasses pass values to saveOaid. Outside
 * the titan process, a "message_oaid_complete" message is sent when the value changes or was last
 * saved on a different day.
 */
package com.valdanor.pinduoduo.oaid2;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.oaid.interfaces.message.Message;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKV;
import com.valdanor.pinduoduo.oaid.proxy.DateUtils;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid.proxy.MMKVCompat;
import com.valdanor.pinduoduo.oaid.proxy.MessageCenter;
import com.valdanor.pinduoduo.oaid.proxy.RuntimeInfo;
import com.valdanor.pinduoduo.oaid.proxy.TimeStamp;

public abstract class IdentifierBase implements OaidSupplier {

    /**
     * Volatile, so a write on one thread is visible to a reader on another, such as Identifier's
     * wait loop.
     */
    protected volatile boolean initialized;
    protected String oaidValue;

    private void saveIdentifier(String key, String value) {
        // Null or empty values are dropped, so a failed fetch never overwrites a stored
        // identifier.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        IMMKV mmkv = MMKVCompat.module("identifier", true);
        // The titan process writes only the value, with no timestamp and no notification.
        if (RuntimeInfo.instance().isTitanProcess()) {
            mmkv.putString(key, value);
            Logger.i("Identifier", "get oaid not from main， oaid: %s", value);
        } else {
            String oldOaid = mmkv.getString(key);
            // "<key>_update" holds the time of the last notifying write, and reads as 0 when
            // absent.
            long oaidUpdate = mmkv.getLong(key+"_update", 0);
            long now = TimeStamp.instance().getRealLocalTimeV2();
            // Rewrites and notifies when the value differs or the stored time fails the DateUtils
            // same-day check. An unchanged identifier is therefore announced again only when that
            // check fails.
            if (!NullSafeOps.safeStringEquals(value, oldOaid) || !DateUtils.instance().isSameDay(oaidUpdate, now)) {
                mmkv.putString(key, value);
                mmkv.putLong(key + "_update", now);
                Message message0 = new Message("message_oaid_complete");
                MessageCenter.instance().send(message0, true);
                Logger.i("Identifier", "notify %s complete, value: %s", key, value);
            } else {
                Logger.i("Identifier", "skip notify %s, value: %s", key, value);
            }
        }
    }

    protected void saveOaid(String oaid) {
        saveIdentifier("OAID", oaid);
    }

    public boolean isInitialized() {
        return initialized;
    }
}
