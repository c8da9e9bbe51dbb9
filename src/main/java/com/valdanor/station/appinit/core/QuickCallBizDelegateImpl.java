/*
 * Supplies the QuickCall layer with one prebuilt OkHttp client for API calls, and with a hook that
 * signs requests. The constructor builds that client once. It starts with a DNS resolver, the
 * remote-config interceptor and an event listener. Outside debug builds it adds certificate pins,
 * then an optional long-link interceptor, the container and timing interceptors, and, in silent or
 * debug builds, a scheme interceptor. When the network-optimisation experiment is on, it also
 * registers a receiver that passes foreground changes to LoginStatusTracker. Pins come from a
 * stored, default or built-in list, minus any hashes blacklisted in configuration.
 */
package com.valdanor.station.appinit.core;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.biz.BizDelegate;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.net_adapter.hera.certificate.AdapterCertificatePinner;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.ContainerNetworkInterceptor;
import com.valdanor.pinduoduo.http.trust.CertificatePinStore;
import com.valdanor.pinduoduo.http.trust.DefaultCertificatePins;
import com.valdanor.pinduoduo.http.trust.IgnoreExpiredTrustManager;
import com.valdanor.station.appinit.startup.StationEventListener;
import com.valdanor.station.appinit.interceptor.HttpSchemeInterceptor;
import com.valdanor.station.appinit.interceptor.RequestTimingInterceptor;
import com.valdanor.station.appinit.interceptor.StationLongLinkInterceptor;
import com.valdanor.station.common.LoginStatusTracker;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.util.StartupUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.ClientSwitches;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class QuickCallBizDelegateImpl implements BizDelegate {

    private static final String TAG = "QuickCallBizDelegateImpl";

    private OkHttpClient httpClient;

    private static final String EVENT_FOREGROUND_CHANGED = "app_foreground_changed";
    /**
     * Static, so every instance registers the same receiver object. A null message, another event
     * name, or an event with no data leaves LoginStatusTracker with whatever value it was last
     * given.
     */
    private static MessageReceiver foregroundListener = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage message) {
            if (message == null) {
                return;
            }
            switch (message.name) {
                case EVENT_FOREGROUND_CHANGED:
                    if (message.data != null) {
                        boolean inForeground = message.data.optBoolean("state");
                        PLog.i(TAG, "inForeground:" + inForeground);
                        LoginStatusTracker.setLoggedIn(inForeground);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Field initialisers run before the constructor body, so the constructor below sees this
     * experiment value as it was read at construction; true is the fallback passed to AbTest.
     */
    private boolean networkOptEnabled = AbTest.isTrue("ab_station_network_opt_22200",true);

    public QuickCallBizDelegateImpl() {
        // Debug builds get no certificate pinner at all; every other build pins.
        boolean enableCertificatePinner = !AppInfo.isDebugEnabled();
        Logger.i(TAG, "enableCertificatePinner:"  + enableCertificatePinner);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dns(new HttpDnsResolver())
                .addInterceptor(RemoteConfig.getInstance().createInterceptor())
                .eventListener(new StationEventListener());

        if (enableCertificatePinner) {
            builder = builder.certificatePinner(buildCertificatePinnedClient());
        }

        if (networkOptEnabled) {
            // The configured value arrives as a string and is parsed with 2500 as the fallback
            // argument; a configured "4000" would give a minimum delay of 4000 ms.
            long delayTime = NumberUtils2.parseLong(Configuration.getInstance().getConfiguration("station_basekit.longlink_disable_time", "2500"), 2500L);
            LoginStatusTracker.setMinDelayMillis(delayTime);
            MessageCenter2.getInstance().registerReceivers(foregroundListener, Collections.singletonList(EVENT_FOREGROUND_CHANGED));
            // Marks the tracker logged in before any foreground event arrives, so it does not
            // begin in the off state while waiting for the first message.
            LoginStatusTracker.setLoggedIn(true);
        }

        // OkHttp runs application interceptors in the order they were added, so the remote-config
        // interceptor sees each call before the long-link, timing and scheme interceptors.
        if (StartupUtils.isLongLinkRequest()) {
            builder = builder.addInterceptor(new StationLongLinkInterceptor(null));
        }

        // As a network interceptor, ContainerNetworkInterceptor runs once per network attempt,
        // including redirects and retries, while the application interceptors run once per call.
        builder = builder.addNetworkInterceptor(new ContainerNetworkInterceptor())
                .addInterceptor(new RequestTimingInterceptor());

        if (AppInfo.isSilent() || AppInfo.isDebugEnabled()) {
            // The builder is changed in place and returns itself, so the result need not be
            // reassigned here.
            builder.addInterceptor(new HttpSchemeInterceptor());
        }

        // The bypass can be switched on only here, at construction; the listener registered next
        // can only switch it off.
        if (AbTest.isTrue("open_ignore_certificate_expired_50130", false)) {
            ClientSwitches.setIgnoreExpiredCertificate(true);
        }

        AbTest.registerKeyChangeListener("open_ignore_certificate_expired_50130", true, QuickCallBizDelegateImpl::applyIgnoreExpiredCertificate);

        // The client is built once and then shared by every call that getApiCall creates.
        httpClient = builder.build();
    }

    /**
     * Only one wildcard host pattern gets pins. With the pin-list experiment on (its fallback is
     * true), the list comes from getCertificatePins; otherwise the thirteen hashes written inline
     * below are used.
     */
    private CertificatePinner buildCertificatePinnedClient() {
        Map<String, List<String>> pins = new HashMap<>();
        NullSafeOps.safeMapPut(pins, "*.selveren.com", AbTest.isTrue("ab_certificate_pin_list_2200",true) ? getCertificatePins() : new ArrayList<String>() {{
            add("sha256/3e9099b5015e8f486c00bcea9d111ee721faba355a89bcf1df69561e3dc6325c"
            );
            add("sha256/7d05ebb682339f8c9451ee094eebfefa7953a114edb2f44949452fab7d2fc185"
            );
            add("sha256/7e37cb8b4c47090cab36551ba6f45db840680fba166a952db100717f43053fc2"
            );
            add("sha256/4348a0e9444c78cb265e058d5e8944b4d84f9662bd26db257f8934a443c70161"
            );
            add("sha256/cb3ccbb76031e5e0138f8dd39a23f9de47ffc35e43c1144cea27d46a5ab1cb5f"
            );
            add("sha256/31ad6648f8104138c738f39ea4320133393e3a18cc02296ef97c2ac9ef6731d0"
            );
            add("sha256/7431e5f4c3c1ce4690774f0b61e05440883ba9a01ed00ba6abd7806ed3b118cf"
            );
            add("sha256/552f7bdcf1a7af9e6ce672017f4f12abf77240c78e761ac203d1d9d20ac89988"
            );
            add("sha256/cbb522d7b7f127ad6a0113865bdf1cd4102e7d0759af635a7cf4720dc963c53b"
            );
            add("sha256/bec94911c2955676db6c0a550986d76e3ba005667c442c9762b4fbb773de228c"
            );
            add("sha256/179fbc148a3dd00fd24ea13458cc43bfa7f59c8182d783a513f6ebec100c8924"
            );
            add("sha256/ca42dd41745fd0b81eb902362cf9d8bf719da1bd1b1efc946f5b4c99f42c1b9e"
            );
            add("sha256/ebd41040e4bb3ec742c9e381d31ef2a41a48b6685c96e7cef3c1df6cd4331c99"
            );
        }});

        // The policy keeps pinning enabled and does not ignore failures; reportFailure discards
        // the details it receives.
        AdapterCertificatePinner.PinningPolicy policy = new AdapterCertificatePinner.PinningPolicy() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public boolean ignoreFailure() {
                return false;
            }

            @Override
            public void reportFailure(Map<String, String> details) {

            }
        };

        return new AdapterCertificatePinner
                .AdapterCertificatePinnerBuilder()
                .addPins(pins)
                .setPolicy(policy)
                .build();
    }

    /**
     * The stored list is skipped while ab_cert_read_polish_31700 is on. Otherwise it is used
     * unless it is null or empty, in which case the default list is used. Blacklisted hashes are
     * then removed from the chosen list object itself, which must therefore support removal. For
     * example, pins [A, B, C] with blacklist [B] give [A, C]; a blacklist that covers every pin
     * gives an empty list.
     */
    private List<String> getCertificatePins() {
        List<String> ret = AbTest.isTrue("ab_cert_read_polish_31700",false) ? null : CertificatePinStore.getInstance().getPinList();
        if (ret == null || ret.isEmpty()) {
            ret = DefaultCertificatePins.getInstance().getPinList();
        }

        List<String> disablePinCertificate = getCertificateBlackList();
        if (disablePinCertificate != null && !disablePinCertificate.isEmpty()) {
            ret.removeAll(disablePinCertificate);
        }

        return ret;
    }

    /**
     * The blacklist is configured as a JSON array of pin strings. A missing or empty setting
     * returns null, which the caller treats as no blacklist.
     */
    private List<String> getCertificateBlackList() {
        String disablePinCertificate = Configuration.getInstance().getConfiguration("station_basekit.host_certificate_black_list", null);
        Logger.i(TAG, "getCertificateBlackList configStr=%s", disablePinCertificate);
        if (TextUtils.isEmpty(disablePinCertificate)) {
            return null;
        }
        return JSONFormatUtils.fromJson2List(disablePinCertificate, String.class);
    }

    @Override
    public void onEvent(Object obj) {

    }

    @Override
    public void qcRequestEnd(String requestId, RequestDetailModel model) {

    }

    @Override
    public void onRequestReady(Request.Builder builder, Request request) {
        // ApiSignatureProcessor reads the original request and writes its signature into the
        // builder, which is the object that gets sent.
        ApiSignatureProcessor.applySignature(builder, request);
    }

    @Override
    public Call getApiCall(Request originRequest, Options options) {
        // Options are ignored, so every API call goes through the same interceptors and pins.
        return httpClient.newCall(originRequest);
    }

    @Override
    public Call getWebfastCall(Request originRequest, Options options) {
        // No webfast client is offered; this always returns null.
        return null;
    }

    @Override
    public boolean getLiteAb(String key, boolean defaultValue) {
        // Returns false for every key, whatever default the caller passes.
        return false;
    }

    @Override
    public HttpErrorResponse processResponse(Response response, Type type, QuickCall quickCall) {
        return null;
    }

    // Switches the expired-certificate bypass off again once the experiment is disabled.
    private static void applyIgnoreExpiredCertificate() {
        // Besides clearing the OkHttp switch, this disables the expired-certificate trust manager
        // globally. Turning the key back on later does nothing here, so the bypass stays off.
        if (!AbTest.isTrue("open_ignore_certificate_expired_50130", false)) {
            IgnoreExpiredTrustManager.setGlobalDisable(true);
            ClientSwitches.setIgnoreExpiredCertificate(false);
        }

    }
}
