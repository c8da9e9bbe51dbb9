/*
 * Provides platform services as static methods: proxy lookup for a URL, network info from the
 * manager singleton, and TLS server checks. A check parses DER certificates, matches the hostname,
 * validates the chain against the system trust store and optionally matches pinned hashes against
 * the verified chain. Verification returns one of the VerifyResult codes. The trust manager is
 * built lazily and cached in a static field shared by all calls. Failures in proxy lookup and
 * verification are logged and mapped to null or VERIFY_FAIL rather than thrown.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import android.content.res.Resources;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.text.TextUtils;

import okio.ByteString;

import com.valdanor.basiccomponent.pnet.cert.PnetCertificateChainChecker;
import com.valdanor.basiccomponent.pnet.b.CertHostnameMatcher;
import com.valdanor.basiccomponent.pnet.PnetManager;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PnetPlatform {
    /**
     * Integer outcome codes of VerifyCertChain: 0 rejects, 1 means the chain is trusted and no
     * pins were given, and 2 means the chain is trusted and a pin matched.
     */
    public static final class VerifyResult {
        public static final int VERIFY_FAIL = 0;
        public static final int VERIFY_CERT_CHAIN_SUCC = 1;
        public static final int VERIFY_CERT_PIN_SUCC = 2;
    }

    public static final class ProxyInfo {
        public static final int PROXY_TYPE_DIRECT = 0;
        public static final int PROXY_TYPE_HTTP = 1;
        public static final int PROXY_TYPE_SOCKS = 2;
        public static final int PROXY_TYPE_HTTP_TUNNEL = 3;

        /**
         * Starts as PROXY_TYPE_DIRECT, and host and port stay unset for a direct result.
         */
        public int type = 0;
        public String host;
        /**
         * Held as a signed short: 8080 is kept as is, while 65535 is stored as -1.
         */
        public short port;
    }

    private static final String TAG = "PnetPlatform";

    /**
     * is android platform
     */
    static final boolean isAndroidPlatform = isAndroid();

    /**
     * get net info
     */
    static TNetInfo GetNetInfo() {
        // Reads network state from the PnetManager singleton with no try block here, so any
        // exception from that call reaches the caller.
        return PnetManager.getInstance().getNetInfo();
    }

    /**
     * get proxy info
     */
    static ProxyInfo GetProxyInfo(String url) {
        try {
            // An empty or null url yields null before any lookup.
            if (TextUtils.isEmpty(url)) {
                com.valdanor.core.log.Logger.e(TAG, "GetProxyInfo but url null");
                return null;
            }

            // When no default selector exists, the JVM properties http.proxyHost and
            // http.proxyPort decide. Both must be non-empty, or the result is null.
            ProxySelector proxySelector = ProxySelector.getDefault();
            if (proxySelector == null) {
                com.valdanor.core.log.Logger.w(TAG, "GetProxyInfo proxySelector null, use system property instead");
                String proxyHost = System.getProperty("http.proxyHost");
                String proxyPort = System.getProperty("http.proxyPort");
                if (!TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort)) {
                    ProxyInfo proxyInfo = new ProxyInfo();
                    proxyInfo.type = url.startsWith("http://") ? ProxyInfo.PROXY_TYPE_HTTP : ProxyInfo.PROXY_TYPE_HTTP_TUNNEL;
                    proxyInfo.host = proxyHost;
                    // Ports above 32767 wrap to a negative short, as in the selector path.
                    proxyInfo.port = (short) Integer.parseInt(proxyPort);
                    return proxyInfo;
                } else {
                    return null;
                }
            }

            // A url that is not a valid URI throws here and ends in the outer catch, returning
            // null.
            List<Proxy> proxyList = proxySelector.select(new URI(url));
            // An empty candidate list also gives null, which differs from a DIRECT result.
            if (proxyList == null || proxyList.isEmpty()) {
                return null;
            }

            ProxyInfo proxyInfo = new ProxyInfo();

            // Any HTTP proxy in the list wins over earlier entries of other types, so [SOCKS,
            // HTTP] yields the HTTP one.
            for (Proxy proxy : proxyList) {
                if (proxy.type() == Proxy.Type.HTTP) {
                    proxyInfo.type = url.startsWith("http://") ? ProxyInfo.PROXY_TYPE_HTTP : ProxyInfo.PROXY_TYPE_HTTP_TUNNEL;
                    // InetSocketAddress.getHostName may do a reverse lookup when the address was
                    // built from an IP, so this can block. An address of another SocketAddress
                    // type fails the cast and ends in the catch.
                    proxyInfo.host = ((InetSocketAddress) proxy.address()).getHostName();
                    proxyInfo.port = (short) ((InetSocketAddress) proxy.address()).getPort();
                    return proxyInfo;
                }
            }

            // With no HTTP entry, the first proxy decides. DIRECT gives type 0 with no host or
            // port; any other type is reported as SOCKS with its address.
            Proxy proxy = proxyList.get(0);
            proxyInfo.type = proxy.type() != Proxy.Type.DIRECT ? (proxy.type() == Proxy.Type.HTTP ? ProxyInfo.PROXY_TYPE_HTTP : ProxyInfo.PROXY_TYPE_SOCKS): ProxyInfo.PROXY_TYPE_DIRECT;
            if (ProxyInfo.PROXY_TYPE_HTTP ==  proxyInfo.type && !url.startsWith("http://")) {
                proxyInfo.type = ProxyInfo.PROXY_TYPE_HTTP_TUNNEL;
            }
            if (proxyInfo.type != ProxyInfo.PROXY_TYPE_DIRECT) {
                proxyInfo.host = ((InetSocketAddress) proxy.address()).getHostName();
                proxyInfo.port = (short) ((InetSocketAddress) proxy.address()).getPort();
            }

            return proxyInfo;

        } catch (Throwable t) {
            // Every failure, including bad casts, parsing and URI errors, is logged and mapped to
            // null.
            com.valdanor.core.log.Logger.e(TAG, "GetProxyInfo t:" + t);
            return null;
        }
    }

    /**
     * verify cert chain
     *
     * @return Result
     */
    static int VerifyCertChain(String host, ArrayList<byte[]> clientCerts, ArrayList<String> hashes) {
        // Off Android, as judged by the VM name at class load, every chain is accepted as trusted
        // without any parsing.
        if (!isAndroidPlatform) {
            return VerifyResult.VERIFY_CERT_CHAIN_SUCC;
        }

        // An empty host or no certificates fails at once. Hashes may be null or empty, which only
        // turns pinning off.
        if (TextUtils.isEmpty(host) || clientCerts == null || clientCerts.isEmpty()) {
            com.valdanor.core.log.Logger.e(TAG, "VerifyCertChain param error1，host:%s", host);
            return VerifyResult.VERIFY_FAIL;
        }

        boolean hasHashes = !(hashes == null || hashes.isEmpty());

        // The cached system trust manager is needed by both chain paths; if it cannot be built,
        // the check fails.
        X509TrustManager pnetTrustManager = getPnetTrustManager();
        if (pnetTrustManager == null) {
            return VerifyResult.VERIFY_FAIL;
        }

        // 解析证书链
        X509Certificate[] serverCerts = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Certificates are parsed in the order given and stored at the same index, so element
            // 0 is the one matched against the host below.
            serverCerts = new X509Certificate[clientCerts.size()];
            int index = 0;
            for (byte[] cert : clientCerts) {
                ByteArrayInputStream bais = new ByteArrayInputStream(cert);
                X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(bais);
                safeClose(bais);

                // Logging each certificate's fields is best effort. A failure while reading them
                // is ignored and does not affect the result.
                try {
                    com.valdanor.core.log.Logger.v(TAG, "issuer:%s, subject:%s, start_ts:%s, end_ts:%s, sigAlgName:%s, publicKeyAlgName:%s", certificate.getIssuerX500Principal().getName()
                            , certificate.getSubjectX500Principal().getName(), certificate.getNotBefore().toString(), certificate.getNotAfter().toString(), certificate.getSigAlgName(), certificate.getPublicKey().getAlgorithm());
                } catch (Throwable t) {
                }

                // checkValidity uses the current time. An expired or not-yet-valid certificate
                // anywhere in the list throws a CertificateException subclass and fails the whole
                // check.
                certificate.checkValidity();
                serverCerts[index++] = certificate;
            }
        } catch (CertificateException e) {
            com.valdanor.core.log.Logger.e(TAG, "step2 fail:CertificateException:%s", e.getMessage());
            return VerifyResult.VERIFY_FAIL;
        } catch (Throwable t) {
            com.valdanor.core.log.Logger.e(TAG, "step2 fail:%s", NullSafeOps.safeThrowableMessage(t));
            return VerifyResult.VERIFY_FAIL;
        }

        // The host must match the first certificate before any trust check runs.
        boolean hostnameVerify = CertHostnameMatcher.getInstance().verify(host, serverCerts[0]);
        if (!hostnameVerify) {
            com.valdanor.core.log.Logger.e(TAG, "host:%s, cert subject name:%s, verify hostname fail", host, serverCerts[0]);
            return VerifyResult.VERIFY_FAIL;
        }

        List<Certificate> verifiedChain = null;

        // API 17 and up validate with X509TrustManagerExtensions, passing the host and a fixed
        // auth type of RSA. The chain it returns is the path the trust manager accepted, and pins
        // are matched against that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                List<X509Certificate> trustedChain = new X509TrustManagerExtensions(pnetTrustManager).checkServerTrusted(
                        serverCerts, "RSA", host);
                // Without pins, a trusted chain is the final answer, code 1.
                if (!hasHashes) {
                    return VerifyResult.VERIFY_CERT_CHAIN_SUCC;
                }
                verifiedChain = new ArrayList<Certificate>(trustedChain);
            } catch (Throwable e) {
                com.valdanor.core.log.Logger.e(TAG, "checkServerTrusted failed:%s", NullSafeOps.safeThrowableMessage(e));
                return VerifyResult.VERIFY_FAIL;
            }
        } else {
            // Older releases build the verified chain with the package's chain checker over the
            // same certificate order. Any throw from the checker fails the check.
            try {
                List chain = new ArrayList<X509Certificate>(Arrays.asList(serverCerts));
                PnetCertificateChainChecker chainChecker = PnetCertificateChainChecker.getInstance(pnetTrustManager);
                verifiedChain = chainChecker.checkCertificateChain(chain);
            } catch (Throwable t) {
                com.valdanor.core.log.Logger.e(TAG, "PnetCertificateChainChecker check fail:%s", NullSafeOps.safeThrowableMessage(t));
                return VerifyResult.VERIFY_FAIL;
            }

            if (!hasHashes) {
                return VerifyResult.VERIFY_CERT_CHAIN_SUCC;
            }
        }

        // Pinning needs a non-empty verified chain, so an empty one fails.
        if (verifiedChain == null || verifiedChain.isEmpty()) {
            com.valdanor.core.log.Logger.e(TAG, "certificatePinner fail");
            return VerifyResult.VERIFY_FAIL;
        }

        // A pin matching any certificate in the verified chain gives code 2. No match gives 0,
        // even though the chain itself was trusted.
        boolean hit = hitCertificatePinner(verifiedChain, hashes);
        if (hit) {
            return VerifyResult.VERIFY_CERT_PIN_SUCC;
        }

        return VerifyResult.VERIFY_FAIL;
    }

    /**
     * Set lazily by getPnetTrustManager and shared across calls. It stays null until a build
     * succeeds.
     */
    private static X509TrustManager pnetTrustManager = null;

    /**
     * get platform x509 trust manager
     *
     * @return trust manager
     */
    private static X509TrustManager getPnetTrustManager() {
        // Built on first use. A failed build leaves the field null, so the next call tries again.
        if (pnetTrustManager == null) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Exactly one X509TrustManager is required. Any other shape is logged and rejected
                // without being cached.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    com.valdanor.core.log.Logger.e(TAG, "Unexpected default trust managers:" + Arrays.toString(trustManagers));
                    return null;
                }

                pnetTrustManager = (X509TrustManager) trustManagers[0];
            } catch (GeneralSecurityException se) {
                com.valdanor.core.log.Logger.e(TAG, "platformTrustManager:GeneralSecurityException:%s", se.getMessage());
            } catch (Resources.NotFoundException re) {
                com.valdanor.core.log.Logger.e(TAG, "getlatformTrustManager:Resources.NotFoundException:%s", re.getMessage());
            } catch (Throwable t) {
                return null;
            }
        }

        return pnetTrustManager;
    }

    /**
     * hit cert pinner
     */
    static boolean hitCertificatePinner(List<Certificate> certificates, ArrayList<String> hashes) {
        // Returns true if any pin matches any non-null certificate. hit is never reset, so one
        // match decides the result.
        boolean hit = false;

        try {
            for (Certificate certificate : certificates) {
                if (certificate == null) {
                    continue;
                }

                // Both digests cover the whole DER encoding of the certificate and come back as
                // lowercase hex from okio: 64 characters for SHA-256 and 40 for SHA-1.
                String sha256Hash = sha256((X509Certificate) certificate);
                String sha1Hash = sha1((X509Certificate) certificate);

                // Each pin must carry a sha256/ or sha1/ prefix; empty entries and other prefixes
                // are skipped.
                for (String hash : hashes) {
                    if (TextUtils.isEmpty(hash)) {
                        continue;
                    }

                    if (hash.startsWith("sha256/")) {
                        String compare = hash.substring("sha256/".length(), hash.length());
                        // The comparison ignores case, so an uppercase hex pin still matches.
                        if (sha256Hash != null && sha256Hash.equalsIgnoreCase(compare)) {
                            hit = true;
                            com.valdanor.core.log.Logger.v(TAG, "hitCertificatePinner:sha256:%s", sha256Hash);
                            // break only leaves the pin loop. The outer loop goes on hashing the
                            // remaining certificates but cannot clear the hit.
                            break;
                        }
                    } else if (hash.startsWith("sha1/")) {
                        String compare = hash.substring("sha1/".length(), hash.length());
                        if (sha1Hash != null && sha1Hash.equalsIgnoreCase(compare)) {
                            hit = true;
                            com.valdanor.core.log.Logger.v(TAG, "hitCertificatePinner:sha1:%s", sha1Hash);
                            break;
                        }
                    }

                    if (hit) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // A cast or hashing failure stops the scan and returns whatever was found so far.
            com.valdanor.core.log.Logger.e(TAG, "hitCertificatePinner:%s", NullSafeOps.safeThrowableMessage(t));
        }

        return hit;
    }

    /**
     * check is android platform
     */
    private static boolean isAndroid() {
        // Called once at class load through the static field. It is true only when java.vm.name
        // equals Dalvik.
        String vmName = System.getProperty("java.vm.name");
        return NullSafeOps.safeStringEquals("Dalvik", vmName);
    }

    /**
     * safe close
     */
    private static void safeClose(Closeable closeable) {
        // Close failures are logged, not thrown, so certificate parsing carries on.
        try {
            closeable.close();
        } catch (Throwable t) {
            com.valdanor.core.log.Logger.e(TAG, "safeClose:%s", NullSafeOps.safeThrowableMessage(t));
        }
    }

    /**
     * get sha1
     */
    private static String sha1(X509Certificate x509Certificate) {
        // Returns the lowercase hex SHA-1 of the certificate's encoding. If encoding fails, it
        // returns the hex of a fixed message text instead of a digest.
        ByteString digest = null;
        try {
            digest = ByteString.of(x509Certificate.getEncoded()).sha1();
        } catch (CertificateEncodingException e) {
            digest = ByteString.encodeUtf8("sha1 CertificateEncodingException is occur");
        }
        return digest != null ? digest.hex() : "";
    }

    /**
     * get sha256
     */
    private static String sha256(X509Certificate x509Certificate) {
        // Same as sha1 but with SHA-256. An encoding failure likewise yields the hex of a fixed
        // message text.
        ByteString digest = null;
        try {
            digest = ByteString.of(x509Certificate.getEncoded()).sha256();
        } catch (CertificateEncodingException e) {
            digest = ByteString.encodeUtf8("sha256 CertificateEncodingException is occur");
        }
        return digest != null ? digest.hex() : "";
    }
}
