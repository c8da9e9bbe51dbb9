/*
 * Native method declarations with no Java bodies. The JVM binds them to the loaded native library,
 * and calling any of them before that library is loaded throws UnsatisfiedLinkError. CreateClient
 * returns a handle that the per-client methods take back as clientId. SetHeaderLogBlackList,
 * OnNetworkChange, OnForeground, SetNovaConfig and SetGlobalSkipCertificateVerify take no client
 * handle at all. Within this code only PnetLogic calls them, each time behind a
 * NativeLibState.isLoaded check.
 */
package com.valdanor.basiccomponent.pnet.jni;

import com.valdanor.basiccomponent.pnet.jni.struct.StClientParams;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectRaceConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StH3DowngradeConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttp2Config;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttpBaseConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StNovaConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectJob;
import com.valdanor.basiccomponent.pnet.jni.struct.StQuicConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;

import java.util.ArrayList;

class Java2C {

    static native long CreateClient(final StClientParams params);

    static native void DestroyClient(final long clientId);

    static native void SetLogLevel(final long clientId, final int level);

    static native void CloseSpecificNetworkHandle(final long clientId, final long networkHandle);

    /**
     * Declared with ArrayList rather than List, which is why PnetLogic copies its List argument
     * before calling here and before SetDisableRetryCodeListConfig.
     */
    static native void SetHeaderLogBlackList(final ArrayList<String> list);

    static native void OnNetworkChange(final int type, final String typeName);

    static native void OnForeground(final boolean fg);

    static native void SetProtocol(final long clientId, final int[] protocol);

    static native void SetHttp2Config(final long clientId, final StHttp2Config config);

    static native void SetQuicConfig(final long clientId, final StQuicConfig config);

    static native void SetNovaConfig(final StNovaConfig config, final boolean forceCreate);

    static native void SetConnectConfig(final long clientId, final StConnectConfig config);

    static native void SetConnectRaceConfig(final long clientId, final StConnectRaceConfig config);

    static native void SetDisableRetryCodeListConfig(final long clientId, final ArrayList<Integer> codes);

    static native void SetHttpBaseConfig(final long clientId, final StHttpBaseConfig config);

    static native void SetH3DowngradeConfig(final long clientId, final StH3DowngradeConfig config);

    static native void SetPreConnectConfig(final long clientId, final StPreConnectConfig config);

    static native void SetGlobalSkipCertificateVerify(final boolean skipCertificateVerify);

    static native void SetTaskProfileLogicV2(final long clientId, final boolean enabled);

    static native void Cancel(final long clientId, final int taskId);

    /**
     * The int comes straight from native code; PnetLogic reserves -1 for its own failures.
     */
    static native int Send(final long clientId, final int taskId, StRequest req, final boolean load);

    static native boolean StartPreConnectJob(final long clientId, final int taskId, final StPreConnectJob job);
}
