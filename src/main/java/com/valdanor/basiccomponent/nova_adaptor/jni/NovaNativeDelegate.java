/*
 * Gives the rest of the library public wrappers around the native methods in Java2C. Every wrapper
 * follows one pattern: it checks NovaSoLoader.isSoLoaded(), and if the library is not loaded it
 * logs a warning and returns. Otherwise it calls the native method, catching any Throwable,
 * including linkage errors, and logging it instead of rethrowing. Callers get no failure signal
 * except the log, and a call made before loading is dropped, not replayed once loading succeeds.
 */
package com.valdanor.basiccomponent.nova_adaptor.jni;

import com.valdanor.basiccomponent.nova_adaptor.NovaSoLoader;
import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorConfigStruct;
import com.valdanor.core.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Java jni to c
 */
public class NovaNativeDelegate {
    /**
     * The load state is checked on every call, not cached here, so a wrapper starts forwarding as
     * soon as the loader reports success. Errors are logged with toString only, without a stack
     * trace.
     */
    public static void registerNativeXlog(int xlogLevel) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "RegisterNativeXlog but so not load succ");
                return;
            }
            Java2C.RegisterNativeXlog(xlogLevel);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "RegisterNativeXlog e:%s", e.toString());
        }
    }

    /**
     * The path string reaches native code unchanged, without a null check.
     */
    public static void setTitanSoPath(String titanSoPath) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "SetTitanSoPath but so not load succ");
                return;
            }
            Java2C.SetTitanSoPath(titanSoPath);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "SetTitanSoPath e:%s", e.toString());
        }
    }

    /**
     * Each switch wrapper forwards a single boolean; a value sent while the library is unloaded is
     * only logged and never resent.
     */
    public static void updateNovaSwitch(boolean isSwitchOn) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "UpdateNovaSwitch but so not load succ");
                return;
            }
            Java2C.UpdateNovaSwitch(isSwitchOn);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "UpdateNovaSwitch e:%s", e.toString());
        }
    }

    public static void updateNovaHttpdnsSwitch(boolean isSwitchOn) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "UpdateNovaHttpdnsSwitch but so not load succ");
                return;
            }
            Java2C.UpdateNovaHttpdnsSwitch(isSwitchOn);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "UpdateNovaHttpdnsSwitch e:%s", e.toString());
        }
    }

    public static void updateNovaIPv6Switch(boolean isSwitchOn) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "UpdateNovaIPv6Switch but so not load succ");
                return;
            }
            Java2C.UpdateNovaIPv6Switch(isSwitchOn);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "UpdateNovaIPv6Switch e:%s", e.toString());
        }
    }

    public static void updateRefreshHookSwitch(boolean isSwitchOn) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "UpdateRefreshHookSwitch but so not load succ");
                return;
            }
            Java2C.UpdateRefreshHookSwitch(isSwitchOn);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "UpdateRefreshHookSwitch e:%s", e.toString());
        }
    }

    public static void updateHookSysWebviewSwitch(boolean isSwitchOn) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "UpdateHookSysWebviewSwitch but so not load succ");
                return;
            }
            Java2C.UpdateHookSysWebviewSwitch(isSwitchOn);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "UpdateHookSysWebviewSwitch e:%s", e.toString());
        }
    }

    /**
     * Only the load check gates this call; nothing here stops startHook from being called more
     * than once.
     */
    public static void startHook() {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "StartHook but so not load succ");
                return;
            }
            Java2C.StartHook();
        } catch (Throwable e) {
            Logger.e("NovaLogic", "StartHook e:%s", e.toString());
        }
    }

    /**
     * Both strings are forwarded without null checks or parsing, so their format is a contract
     * with the native side.
     */
    public static void refreshHook(String dnsMapAsString, String currNovaUrl) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "RefreshHook but so not load succ");
                return;
            }
            Java2C.RefreshHook(dnsMapAsString, currNovaUrl);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "RefreshHook e:%s", e.toString());
        }
    }

    /**
     * The config object is passed as is, and a null reference is not filtered out.
     */
    public static void updateNovaParamConfig(NovaAdaptorConfigStruct.NovaParamConfig novaParamConfig) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "UpdateNovaParamConfig but so not load succ");
                return;
            }
            Java2C.UpdateNovaParamConfig(novaParamConfig);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "UpdateNovaParamConfig e:%s", e.toString());
        }
    }

    public static void updateNovaAdaptorBaseConfig(NovaAdaptorConfigStruct.NovaAdaptorBaseConfig novaAdaptorBaseConfig) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "UpdateNovaAdaptorBaseConfig but so not load succ");
                return;
            }
            Java2C.UpdateNovaAdaptorBaseConfig(novaAdaptorBaseConfig);
        } catch (Throwable e) {
            Logger.e("NovaLogic", "UpdateNovaAdaptorBaseConfig e:%s", e.toString());
        }
    }

    /**
     * Copies into a new ArrayList to match the native signature; a null list makes the copy throw
     * NullPointerException, which the catch turns into a log line.
     */
    public static void updateAllowExpiredResultHostConfig(List<String> allowExpiredResultHostList) {
        try {
            if (!NovaSoLoader.isSoLoaded()) {
                Logger.w("NovaLogic", "updateAllowExpiredResultHostConfig but so not load");
                return;
            }
            Java2C.UpdateAllowExpiredResultHostConfig(new ArrayList<>(allowExpiredResultHostList));
        } catch (Throwable e) {
            Logger.e("NovaLogic", "updateAllowExpiredResultHostConfig e:%s", e.toString());
        }
    }
}
