package com.valdanor.pinduoduo.net_adapter.hera.certificate;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;

/**
 * Certificate pinner whose checks are gated by a PinningPolicy: disabled policies skip pinning,
 * and failures are reported before being rethrown or swallowed.
 * OkHttp 3.12's CertificatePinner and its Builder are final (the app was built on a modified OkHttp
 * whose pinner could be extended), so this class checks through the pinner it holds, and the
 * builder gives OkHttp the pinner that does at handshake time what the policy asks.
 */
public class AdapterCertificatePinner {

    public interface PinningPolicy {
        /**
         * 是否启用
         * @return true则使能
         */
        boolean isEnabled();

        /**
         * 校验失败时是否放行
         *
         * @return true则不抛异常
         */
        boolean ignoreFailure();

        void reportFailure(Map<String ,String> params);
    }

    /**
     * Defaults to NO_OP, which disables pinning entirely until a real policy is supplied.
     */
    private PinningPolicy policy = NO_OP;

    public static PinningPolicy NO_OP = new PinningPolicy() {
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean ignoreFailure() {
            return false;
        }

        @Override
        public void reportFailure(Map<String ,String> params){}
    };

    private final CertificatePinner pinner;

    public AdapterCertificatePinner(CertificatePinner pinner, PinningPolicy policy) {
        this.pinner = pinner;
        this.policy = policy;
    }

    public void check(HttpUrl url, List<Certificate> peerCertificates) throws SSLPeerUnverifiedException {
        if(url == null){
            Logger.w("AdapterCertificatePinner", "check:url is null");
            return;
        }


        // With pinning disabled, the superclass check is never run, so no pin can fail.
        if (!policy.isEnabled()) {
            Logger.w("AdapterCertificatePinner", "enableCertificatePinner false");
            return;
        }

        try {
            pinner.check(url.host(), peerCertificates);
            Logger.v("AdapterCertificatePinner", "AdapterCertificatePinner check:%s", url.host());
        } catch (SSLPeerUnverifiedException exception) {

            Logger.e("AdapterCertificatePinner", "check:error:%s ,host:%s", exception.getMessage(), url.host());

            // The report is sent on every failure, whether or not the failure is then ignored.
            Map<String, String> reportParams = new HashMap<>();
            reportParams.put("host", url.host());
            reportParams.put("exceptionMsg", exception.getMessage());
            policy.reportFailure(reportParams);
            // Only when the policy says not to ignore does the handshake fail; otherwise the
            // connection proceeds unpinned.
            if (!policy.ignoreFailure()) {
                throw exception;
            }
        }
    }

    public static class AdapterCertificatePinnerBuilder {
        private final CertificatePinner.Builder pins = new CertificatePinner.Builder();
        private PinningPolicy policy = NO_OP;

        public AdapterCertificatePinnerBuilder setPolicy(PinningPolicy policy) {
            this.policy = policy;
            return this;
        }

        /**
         * 存入sslpins列表
         * @param certficatePinnerInfo sslpins列表
         * @return AdapterCertificatePinnerBuilder
         */
        public AdapterCertificatePinnerBuilder addPins(Map<String, List<String>> certficatePinnerInfo) {
            // Null or empty input adds no pins and leaves the builder unchanged.
            if(certficatePinnerInfo == null || NullSafeOps.safeMapSize(certficatePinnerInfo) <= 0){
                Logger.w("AdapterCertificatePinner", "certficatePinnerInfo is null");
                return this;
            }


            Set<String> keys = certficatePinnerInfo.keySet();
            for(String key :keys){
                // Empty hosts and empty pin strings are skipped one by one, so one bad entry does
                // not drop the rest.
                if(TextUtils.isEmpty(key)){
                    continue;
                }

                List<String> items = NullSafeOps.safeMapGet(certficatePinnerInfo,key);
                if(items == null || NullSafeOps.safeListSize(items) <= 0){
                    continue;
                }


                for(String item:items){
                    if(TextUtils.isEmpty(item)){
                        continue;
                    }


                    pins.add(key, item);
                    Logger.v("AdapterCertificatePinner", "key:%s ,item:%s", key,item);
                }

            }

            return this;
        }

        public CertificatePinner build() {
            // OkHttp runs the pinner it is given at each handshake, where nothing can report a
            // failure or let it through: a disabled policy, or one that lets failures through,
            // gets no pins; otherwise a failed pin fails the handshake, as the check above does.
            if (!policy.isEnabled() || policy.ignoreFailure()) {
                return CertificatePinner.DEFAULT;
            }
            return pins.build();
        }
    }

}
