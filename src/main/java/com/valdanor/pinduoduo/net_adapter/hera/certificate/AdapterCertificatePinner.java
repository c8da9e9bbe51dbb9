package com.valdanor.pinduoduo.net_adapter.hera.certificate;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.internal.tls.CertificateChainCleaner;

/**
 * Certificate pinner whose checks are gated by a PinningPolicy: disabled policies skip pinning,
 * and failures are reported before being rethrown or swallowed.
 */
public class AdapterCertificatePinner extends CertificatePinner {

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

    public AdapterCertificatePinner(Set<CertificatePinner.Pin> pins, CertificateChainCleaner certificateChainCleaner, PinningPolicy policy) {
        super(pins, certificateChainCleaner);
        this.policy = policy;
    }

    @Override
    public void b(HttpUrl url, List<Certificate> peerCertificates) throws SSLPeerUnverifiedException {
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
            super.b(url, peerCertificates);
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

    public static class AdapterCertificatePinnerBuilder extends CertificatePinner.Builder {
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


                    add(key, item);
                    Logger.v("AdapterCertificatePinner", "key:%s ,item:%s", key,item);
                }

            }

            return this;
        }

        @Override
        public CertificatePinner build() {
            // Pins are copied into a LinkedHashSet so later builder changes do not alter this
            // pinner and insertion order is kept.
            return new AdapterCertificatePinner(new LinkedHashSet<>(pins), null, policy);
        }
    }

}
