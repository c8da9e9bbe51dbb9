/*
 * Declares the static native entry points that pquic code in this package uses to initialise the
 * native module, push config, foreground and network state, and create and start request tasks.
 * Nothing here loads a library, so a call made before the native library is loaded throws
 * UnsatisfiedLinkError. The int results are passed back without being interpreted here.
 */
package com.valdanor.pinduoduo.basiccomponent.pquic.jni;

import com.valdanor.pinduoduo.basiccomponent.pquic.base.ConfigStruct;
import com.valdanor.pinduoduo.basiccomponent.pquic.jni.structure.SessionInfo;
import com.valdanor.pinduoduo.basiccomponent.pquic.task.HttpRequest;

public class Java2C {

    static native void RegisterNativeXlog();


    static native void SetSessionInfo(String task_uri, SessionInfo sessionInfo);


    /**
     * Returns a long handle for the created task; StartTask takes a session handle and a task
     * handle.
     */
    static native long CreateTask(HttpRequest httpRequest, boolean request_start);

    static native void StartTask(long id_session, long id_task);


    static native int PquicModuleInit(boolean is_debug, int max_cache_session, int max_task_num);


    static native void OnForeground(boolean is_foreground);

    static native int UpdateABKey(String ab_key, boolean is_init, boolean check_foreground);

    static native int UpdateHttp3Config(ConfigStruct.Http3Config http3_config, boolean check_foreground);

    static native int UpdateTransportConfig(ConfigStruct.TransportConfig transport_config, boolean check_foreground);

    static native int UpdateConnectionConfig(ConfigStruct.ConnectionConfig connection_config, boolean check_foreground);

    static native int UpdateNetworkConfig(ConfigStruct.NetworkConfig network_config, boolean check_foreground);

    static native int UpdateNovaConfig(ConfigStruct.NovaConfig nova_config, boolean check_foreground);


    static native void UpdateLogLevel(int xlog_level);


    /**
     * Receives the env and type codes that NetworkEvent forwards on a network change.
     */
    static native void OnNetWorkChanged(int net_env, int net_type);

    static native void CreatePquicConnection(ConfigStruct.HostConfig host_config);

    static native void SetTitanSoPath(String so_path);
}
