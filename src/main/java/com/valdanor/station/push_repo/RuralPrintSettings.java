/*
 * Stores two per-user print preferences, a rural-code print mode and a popup flag, in a key-value
 * store named "print_rural_code_setting". Each getter and setter appends the current user's id to
 * a fixed base key, so every account reads and writes its own values.
 */
package com.valdanor.station.push_repo;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

public class RuralPrintSettings {
    private static class SettingsHolder {
        /**
         * The holder idiom defers building the store until the first call that touches prefs, and
         * the JVM's class initialization makes that one-time build thread-safe.
         */
        private static KvStore prefs = new KvStoreFactory.MmkvStoreBuilder(BizModule.Startup, "print_rural_code_setting").build();
    }

    // Scopes the key to the current user.
    private static String buildUserKey(String baseKey) {
        return baseKey + AppSession.getInstance().getCurrentUser().getUserId();
    }

    public static int getPrintRuralCodeMode() {
        // Returns 0 when this user has never stored a mode.
        return SettingsHolder.prefs.getInt(buildUserKey("print_rural_code_mode"), 0);
    }

    public static boolean hasPopup() {
        return SettingsHolder.prefs.getBoolean(buildUserKey("have_popup"), false);
    }

    public static void setHavePopup(boolean havePopup) {
        SettingsHolder.prefs.putBoolean(buildUserKey("have_popup"), havePopup);
    }

    public static void setPrintRuralCodeMode(int i) {
        SettingsHolder.prefs.putInt(buildUserKey("print_rural_code_mode"), i);
    }
}
