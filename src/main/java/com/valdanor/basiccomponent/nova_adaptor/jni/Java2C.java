/*
 * Declares the native entry points as static methods with no Java body; NovaNativeDelegate wraps
 * most of them behind a check that the library is loaded. Calling one before the library is loaded
 * throws UnsatisfiedLinkError.
 */
package com.valdanor.basiccomponent.nova_adaptor.jni;

import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorConfigStruct;

import java.util.ArrayList;

public class Java2C {
    static native void RegisterNativeXlog(int xlogLevel);

    static native void SetTitanSoPath(String titanSoPath);

    static native void UpdateNovaSwitch(boolean isSwitchOn);

    static native void UpdateNovaHttpdnsSwitch(boolean isSwitchOn);

    static native void UpdateNovaIPv6Switch(boolean isSwitchOn);

    static native void UpdateRefreshHookSwitch(boolean isSwitchOn);

    native static void UpdateHookSysWebviewSwitch(boolean isSwitchOn);

    static native void UpdateEnableReportLogicV2(boolean isSwitchOn);


    static native void StartHook();

    static native void RefreshHook(String dnsMapAsString, String currNovaUrl);

    /**
     * Native code receives the config object itself, with its public fields, rather than a
     * serialized string.
     */
    static native void UpdateNovaParamConfig(NovaAdaptorConfigStruct.NovaParamConfig novaParamConfig);

    static native void UpdateNovaAdaptorBaseConfig(NovaAdaptorConfigStruct.NovaAdaptorBaseConfig novaAdaptorBaseConfig);

    static native void Test();

    /**
     * Declared with ArrayList rather than List, which is why the delegate copies its argument
     * before the call.
     */
    static native void UpdateAllowExpiredResultHostConfig(ArrayList<String> allowExpiredResultHostList);

}
