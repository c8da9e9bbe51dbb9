/*
 * Builds a native networking client from Builder settings and submits requests to it. The
 * constructor copies Builder values into fields, assembles an StClientParams (including any
 * alt-svc entries stored under the client name) and passes it to PnetLogic.CreateClient, keeping
 * the returned id. send registers each request in the shared PnetTaskManager under a process-wide
 * task id before handing it to native code, so that later native callbacks can be routed to the
 * caller's callback. finalize releases the native client.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.PnetLogic;
import com.valdanor.basiccomponent.pnet.jni.struct.DnsResolver;
import com.valdanor.basiccomponent.pnet.jni.struct.Logger;
import com.valdanor.basiccomponent.pnet.jni.struct.StAltSvc;
import com.valdanor.basiccomponent.pnet.jni.struct.StClientParams;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectRaceConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StH3DowngradeConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttp2Config;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttpBaseConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StQuicConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.TLogLevel;
import com.valdanor.basiccomponent.pnet.jni.struct.TProtocolVersion;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PnetClient {

    /**
     * Native handle returned by CreateClient. send treats 0 as a failed creation, and finalize
     * passes it back to DestroyClient.
     */
    private long clientId = 0;
    final String name;
    final Logger logger;
    final TLogLevel logLevel;
    final DnsResolver dnsResolver;
    Set<TProtocolVersion> protocols;
    HashMap<String, ArrayList<String>> certificatePinning;
    String sslKeylogPath;
    StHttp2Config http2Config;
    boolean http3Enabled;
    StQuicConfig quicConfig;
    StH3DowngradeConfig h3DowngradeConfig;
    boolean useStreamCallback;


    /**
     * Static, so ids are unique across all clients in the process and start at 1. This matters
     * because PnetTaskManager keeps every client's tasks in one map keyed by this id.
     * getAndIncrement wraps to negative values past Integer.MAX_VALUE.
     */
    private static AtomicInteger taskIdGenerator = new AtomicInteger(1);

    PnetClient(Builder builder) {
        this.logLevel = builder.logLevel;
        this.name = builder.name;
        this.logger = builder.logger;
        this.dnsResolver = builder.dnsResolver;
        this.protocols = builder.protocols;
        this.certificatePinning = builder.certificatePinning;
        this.sslKeylogPath = builder.sslKeylogPath;
        this.http2Config = builder.http2Config;
        // Derived from the protocol set rather than set on its own, so HTTP/3 is on only when
        // kProtocolHttp3 is in the set.
        this.http3Enabled = protocols.contains(TProtocolVersion.kProtocolHttp3);
        this.quicConfig = builder.quicConfig;
        this.h3DowngradeConfig = builder.h3DowngradeConfig;
        this.useStreamCallback = builder.useStreamCallback;

        StClientParams stClientParams = new StClientParams();
        stClientParams.name = name;
        stClientParams.logLevel = logLevel.value();
        stClientParams.logger = logger;
        stClientParams.dnsResolver = dnsResolver;
        stClientParams.protocols = toProtocolIds(protocols);
        stClientParams.certificatePinningList = certificatePinning;

        stClientParams.sslKeylogFilepath = sslKeylogPath;
        stClientParams.httpBaseConfig = builder.httpBaseConfig;

        stClientParams.http2Config = http2Config;
        // Alt-svc entries remembered for this client name are copied into a new list. A null
        // result leaves prefsAtlSvcList unset.
        List<StAltSvc> prefsAtlSvc = AltSvcStore.getInstance().getAltSvc(builder.name);
        if (prefsAtlSvc != null) {
            stClientParams.prefsAtlSvcList = new ArrayList<>(prefsAtlSvc);
        }
        stClientParams.quicConfig = quicConfig;
        stClientParams.h3DowngradeConfig = h3DowngradeConfig;

        stClientParams.connectRaceConfig = builder.connectRaceConfig;
        stClientParams.preConnectConfig = builder.preConnectConfig;
        // Optional lists are copied only when present; null leaves the params field as it was.
        if (builder.defaultH2HostList != null) {
            stClientParams.defaultH2HostList = new ArrayList<>(builder.defaultH2HostList);
        }

        stClientParams.connectConfig = builder.connectConfig;
        if (builder.disableRetryCodeList != null) {
            stClientParams.disableRetryCodeList = new ArrayList<>(builder.disableRetryCodeList);
        }
        stClientParams.enableTaskProfileLogicV2 = builder.enableTaskProfileLogicV2;

        // Must run last, after every StClientParams field is filled, since the params are handed
        // over here.
        clientId = PnetLogic.CreateClient(stClientParams);
    }

    public static class Builder {
        /**
         * The defaults are INFO logging, the name "defaultPnet", and a protocol set that the
         * constructor seeds with HTTP/1.1.
         */
        TLogLevel logLevel = TLogLevel.INFO;
        String name = "defaultPnet";
        Logger logger = null;
        DnsResolver dnsResolver = null;
        Set<TProtocolVersion> protocols = new HashSet<>();
        HashMap<String, ArrayList<String>> certificatePinning = null;
        String sslKeylogPath = null;
        StHttp2Config http2Config = null;
        StHttpBaseConfig httpBaseConfig;
        StQuicConfig quicConfig = null;
        StH3DowngradeConfig h3DowngradeConfig = null;
        StConnectRaceConfig connectRaceConfig = null;
        StPreConnectConfig preConnectConfig = null;
        List<String> defaultH2HostList = null;
        StConnectConfig connectConfig = null;
        List<Integer> disableRetryCodeList = null;

        boolean enableTaskProfileLogicV2 = false;
        boolean useStreamCallback = false;

        /**
         * HTTP/1.1 is pre-added so that a Builder used without setProtocols still yields a
         * non-empty protocol list.
         */
        public Builder() {
            protocols.add(TProtocolVersion.kProtocolHttp1_1);
        }

        /**
         * Null falls back to INFO instead of being stored, so logLevel.value() in the client
         * constructor always has an object.
         */
        public Builder setLogLevel(TLogLevel logLevel) {
            if (logLevel == null) {
                this.logLevel = TLogLevel.INFO;
            } else {
                this.logLevel = logLevel;
            }
            return this;
        }

        public Builder setDnsResolver(DnsResolver dnsResolver) {
            this.dnsResolver = dnsResolver;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Replaces the default set outright, so HTTP/1.1 is dropped unless the new set contains
         * it. The set object itself is kept, not copied.
         */
        public Builder setProtocols(Set<TProtocolVersion> protocols) {
            this.protocols = protocols;
            return this;
        }

        public Builder setCertificatePinning(HashMap<String, ArrayList<String>> certificate) {
            this.certificatePinning = certificate;
            return this;
        }

        public Builder setHttp2Config(StHttp2Config http2Config) {
            this.http2Config = http2Config;
            return this;
        }

        public Builder setQuicConfig(StQuicConfig quicConfig) {
            this.quicConfig = quicConfig;
            return this;
        }

        public Builder setH3DowngradeConfig(StH3DowngradeConfig h3DowngradeConfig) {
            this.h3DowngradeConfig = h3DowngradeConfig;
            return this;
        }


        public PnetClient build() {
            return new PnetClient(this);
        }
    }

    /**
     * Converts the set to the int ids passed to native code. Null or empty input yields a
     * one-element array holding HTTP/1.1's id. Otherwise there is one id per element, in the set's
     * iteration order; for example, {Http1_1, Http3} in a HashSet gives two ids in no fixed order.
     */
    private int[] toProtocolIds(Set<TProtocolVersion> protocolVersions) {
        if (protocolVersions == null || protocolVersions.size() <= 0) {
            return new int[]{TProtocolVersion.kProtocolHttp1_1.value()};
        }
        ArrayList<TProtocolVersion> protocolVersionList = new ArrayList<>(protocolVersions);
        int[] protocolIds = new int[NullSafeOps.safeArrayListSize(protocolVersionList)];
        for (int i = 0; i < NullSafeOps.safeArrayListSize(protocolVersionList); i++) {
            protocolIds[i] = ((TProtocolVersion) NullSafeOps.safeArrayListGet(protocolVersionList, i)).value();
        }
        return protocolIds;
    }


    @Override
    protected void finalize() throws Throwable {
        // The second argument is passed as is; this call runs even when clientId is 0.
        PnetLogic.DestroyClient(clientId, 1);
        super.finalize();
    }


    /**
     * Returns the task id on success, -1 if the native client was not created, or the negative
     * code from Send.
     */
    public int send(StRequest request, PnetTaskCallback callback) {
        if (clientId == 0) {
            com.valdanor.core.log.Logger.e("PnetClient", "clinetId is 0 ,client create fail!");
            return -1;
        }
        int taskId = taskIdGenerator.getAndIncrement();
        RequestTask task = new RequestTask(taskId, request, callback);
        // The task is registered before Send so that callbacks native code delivers right away can
        // already find it by id.
        PnetTaskManager.getInstance().putTask(taskId, task);

        // Stream delivery is requested only when the client enables it and the callback also
        // implements PnetStreamCallback.
        boolean isSp = useStreamCallback && callback instanceof PnetStreamCallback;
        int code = PnetLogic.Send(clientId, taskId, request, isSp);

        // Zero and positive codes count as success.
        if (code > -1) {
            return taskId;
        }
        return code;
    }
}
