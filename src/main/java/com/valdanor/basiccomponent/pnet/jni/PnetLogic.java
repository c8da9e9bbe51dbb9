/*
 * Public facade over the native methods in Java2C. Each method first checks
 * NativeLibState.isLoaded; if the library is absent it logs an error and returns without touching
 * native code. Otherwise it may log the call, then forwards its arguments, converting enums to
 * their int value and Lists to ArrayLists. Any Throwable, including a NullPointerException from a
 * null argument or a linkage error, is caught and logged, so callers never see an exception and
 * must read the fallback results instead: 0 from CreateClient, -1 from Send, and false from
 * OnForeground and StartPreConnectJob. The long handle from CreateClient is what every per-client
 * method expects as clientId.
 */
package com.valdanor.basiccomponent.pnet.jni;

import com.valdanor.basiccomponent.pnet.b.NativeLibState;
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
import com.valdanor.basiccomponent.pnet.jni.struct.TLogLevel;
import com.valdanor.basiccomponent.pnet.jni.struct.TNetType;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;

public final class PnetLogic {
    private static final String TAG = "PnetLogic";

    /**
     * scene appears only in the log line and is not passed to native code.
     */
    public static void DestroyClient(long clientId, int scene) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "DestroyClient,so not load");
                return;
            }
            com.valdanor.core.log.Logger.i(TAG, "DestroyClient:clientId:%d scene:%s", clientId, scene);
            Java2C.DestroyClient(clientId);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "DestroyClient:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * A null level is logged as null and then fails on value(); the catch logs that, so nothing is
     * sent.
     */
    public static void SetLogLevel(long clientId, TLogLevel TLogLevel) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetLogLevel,so not load");
                return;
            }
            com.valdanor.core.log.Logger.i(TAG, "SetLogLevel:clientId:%d ,logLevel:%s", clientId, TLogLevel);
            Java2C.SetLogLevel(clientId, TLogLevel.value());
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetLogLevel:occur:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * true means the flag reached native code without an error; false covers both a missing
     * library and a thrown error.
     */
    public static boolean OnForeground(boolean fg) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "OnForeground,so not load");
                return false;
            }
            com.valdanor.core.log.Logger.i(TAG, "OnForeground:%s", fg);
            Java2C.OnForeground(fg);
            return true;
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "OnForeground:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
        return false;
    }

    /**
     * type.value() turns the enum into the int the native side takes, and a null type ends in the
     * catch.
     */
    public static void OnNetworkChange(TNetType type, String typeName) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "OnNetworkChange,so not load");
                return;
            }
            com.valdanor.core.log.Logger.i(TAG, "OnNetworkChange:%s, %s", type, typeName);
            Java2C.OnNetworkChange(type.value(), typeName);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "OnNetworkChange:e:" + NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Only networkHandle is logged; clientId selects which client closes it.
     */
    public static void CloseSpecificNetworkHandle(long clientId, long networkHandle) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "CloseSpecificNetworkHandle, so not load");
                return;
            }
            com.valdanor.core.log.Logger.i(TAG, "CloseSpecificNetworkHandle:%d", networkHandle);
            Java2C.CloseSpecificNetworkHandle(clientId, networkHandle);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "CloseSpecificNetworkHandle:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * A null list is ignored silently, but only after the load check, so a missing library is
     * still logged. The copy hands native code its own ArrayList, which later changes to the
     * caller's list do not affect.
     */
    public static void SetHeaderLogBlackList(List<String> blackList) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetHeaderLogBlackList, so not load");
                return;
            }
            if (blackList == null) {
                return;
            }
            com.valdanor.core.log.Logger.i(TAG, "SetHeaderLogBlackList: %s", blackList.toString());
            Java2C.SetHeaderLogBlackList(new ArrayList<>(blackList));
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetHeaderLogBlackList:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Forwarded without an info log, as are the protocol, HTTP/2, connect, race, retry-code, HTTP
     * base, downgrade and pre-connect setters.
     */
    public static void SetGlobalSkipCertificateVerify(boolean skipCertificateVerify) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetGlobalSkipCertificateVerify,so not load");
                return;
            }
            Java2C.SetGlobalSkipCertificateVerify(skipCertificateVerify);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetGlobalSkipCertificateVerify:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void SetProtocol(long clientId, int[] protocol) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetProtocol,so not load");
                return;
            }
            Java2C.SetProtocol(clientId, protocol);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetProtocol:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void SetHttp2Config(long clientId, StHttp2Config config) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetHttp2Config, so not load");
                return;
            }
            Java2C.SetHttp2Config(clientId, config);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetHttp2Config:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void SetQuicConfig(long clientId, StQuicConfig config) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetQuicConfig, so not load");
                return;
            }
            com.valdanor.core.log.Logger.i(TAG, "SetQuicConfig:%s", config);
            Java2C.SetQuicConfig(clientId, config);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetQuicConfig:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Takes no clientId; forceCreate is logged under the label init.
     */
    public static void SetNovaConfig(StNovaConfig config, boolean forceCreate) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetNovaConfig,so not load");
                return;
            }
            com.valdanor.core.log.Logger.i(TAG, "SetNovaConfig:%s ,init:%s", config, forceCreate);
            Java2C.SetNovaConfig(config, forceCreate);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetNovaConfig:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void SetConnectConfig(long clientId, StConnectConfig config) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetConnectConfig, so not load");
                return;
            }
            Java2C.SetConnectConfig(clientId, config);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetConnectConfig:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void SetConnectRaceConfig(long clientId, StConnectRaceConfig config) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetConnectRaceConfig, so not load");
                return;
            }
            Java2C.SetConnectRaceConfig(clientId, config);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetConnectRaceConfig:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Unlike SetHeaderLogBlackList there is no null check here. A null list throws in the
     * ArrayList constructor, the catch logs it, and native code is not called.
     */
    public static void SetDisableRetryCodeListConfig(long clientId, List<Integer> retryCodeList) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetDisableRetryCodeListConfig, so not load");
                return;
            }
            Java2C.SetDisableRetryCodeListConfig(clientId, new ArrayList<>(retryCodeList));
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetDisableRetryCodeListConfig:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void SetHttpBaseConfig(long clientId, StHttpBaseConfig config) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetHttpBaseConfig, so not load");
                return;
            }
            Java2C.SetHttpBaseConfig(clientId, config);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetHttpBaseConfig:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void SetTaskProfileLogicV2(long clientId, boolean on) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetTaskProfileLogicV2, so not load");
                return;
            }
            com.valdanor.core.log.Logger.i(TAG, "SetTaskProfileLogicV2:%s", on);
            Java2C.SetTaskProfileLogicV2(clientId, on);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetTaskProfileLogicV2:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void SetH3DowngradeConfig(long clientId, StH3DowngradeConfig config) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetH3DowngradeConfig, so not load");
                return;
            }
            Java2C.SetH3DowngradeConfig(clientId, config);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetH3DowngradeConfig:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void SetPreConnectConfig(long clientId, StPreConnectConfig config) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "SetPreConnectConfig, so not load");
                return;
            }
            Java2C.SetPreConnectConfig(clientId, config);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "SetPreConnectConfig:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * With the library unloaded the result is 0L, and a null params throws at params.name and also
     * yields 0, so 0 is the only failure value this method produces itself.
     */
    public static long CreateClient(final StClientParams params) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "DestroyClient,so not load");
                return 0L;
            }
            com.valdanor.core.log.Logger.i(TAG, "CreateClient:%s, logLevel:%s", params.name, params.logLevel);
            return Java2C.CreateClient(params);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "CreateClient:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
        return 0;
    }

    /**
     * unlockInWaitRsp goes to the native load parameter unchanged. -1 is returned when the library
     * is missing and when the call throws; otherwise native code's value is returned as is.
     */
    public static int Send(long clientId, int taskId, StRequest req, boolean unlockInWaitRsp) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "Send,so not load");
                return -1;
            }
            com.valdanor.core.log.Logger.i(TAG, "Send:clientId:%d ,taskId:%d", clientId, taskId);
            return Java2C.Send(clientId, taskId, req, unlockInWaitRsp);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "Send: taskId:%d occur:e:%s", taskId, NullSafeOps.safeThrowableMessage(e));
        }
        return -1;
    }

    /**
     * The failure log carries taskId so a failed cancel can be tied to its task.
     */
    public static void Cancel(long clientId, int taskId) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "Cancel,so not load");
                return;
            }
            com.valdanor.core.log.Logger.i(TAG, "Cancel:clientId:%d taskId:%d", clientId, taskId);
            Java2C.Cancel(clientId, taskId);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "Cancel:taskId:%d ,occur:e:%s", taskId, NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * false when the library is missing, when an error is thrown, or when native code itself
     * reports false.
     */
    public static boolean StartPreConnectJob(long clientId, int taskId, final StPreConnectJob job) {
        try {
            if (!NativeLibState.isLoaded()) {
                com.valdanor.core.log.Logger.e(TAG, "StartPreConnect, so not load");
                return false;
            }
            com.valdanor.core.log.Logger.i(TAG, "StartPreConnect, taskId:%d", taskId);
            return Java2C.StartPreConnectJob(clientId, taskId, job);
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e(TAG, "StartPreConnect:e:%s", NullSafeOps.safeThrowableMessage(e));
        }
        return false;
    }
}
