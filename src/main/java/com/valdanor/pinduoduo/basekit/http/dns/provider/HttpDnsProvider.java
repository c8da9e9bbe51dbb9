/*
 * Resolves a domain name through an HTTP DNS service. resolve tries up to three configured service
 * URLs in order, sending the domain DES-encrypted and hex-encoded, and stops at the first
 * non-empty body. httpRequest does each GET on the shared OkHttp client from DnsCache and collects
 * the status, body, headers and an error code into a CallResult. The body is decrypted by DesCodec
 * and parsed by parsePack into IPv4 and/or IPv6 address lists with TTLs. Each failed attempt and
 * each successful parse goes through report, which turns the CallResult into an error type and
 * code and sends a custom report and an API report. The URLs, key and default TTL come from the
 * DnsCache singleton, so resolve returns null at once when that config is absent.
 */
package com.valdanor.pinduoduo.basekit.http.dns.provider;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ApiReport;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.http.dns.AliyunIpFilter;
import com.valdanor.pinduoduo.basekit.http.dns.DnsCache;
import com.valdanor.pinduoduo.basekit.http.dns.DnsConfigInfo;
import com.valdanor.pinduoduo.basekit.http.dns.DnsDelegateProvider;
import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsIp;
import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsPack;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

public class HttpDnsProvider implements DnsResolver2 {

    /**
     * resolve joins these pieces into "&type=AAAA" for ipType 1 and "&type=addrs" for ipType 2.
     * report joins G_PART and ET_PART into the method name "GET".
     */
    public static String AMPERSAND = "&";
    public static String TYPE_KEY_PART = "ty";
    public static String PE_KEY_PART = "pe";
    public static String EQUALS = "=";

    public static String LETTER_A = "A";
    public static String AD_PART = "ad";
    public static String DRS_PART = "drs";

    public static String G_PART = "G";

    public static String ET_PART = "ET";

    /**
     * Builds a pack from the decrypted body, or returns null when a type-2 body has no "-". Each
     * address group is "ip;ip,ttl". The ttl is used only when the group splits into exactly two
     * comma parts; otherwise dns_ttl_max is used, and dns_ttl_max is also the fallback passed to
     * parseInt. Priority is always "0".
     */
    private HttpDnsPack parsePack(String domain, String content, int ipType) {
        HttpDnsPack dnsPack = null;
        if (2 == ipType) {
            String[] items = content.split("-");
            if (items.length >= 2) {
                dnsPack = new HttpDnsPack();
                dnsPack.domain = domain;

                String[] ipv4items = items[0].split(",");
                if (ipv4items.length > 0 && !ipv4items[0].equals("0")) {
                    String ipv4 = ipv4items[0];
                    String ipv4ttl = ipv4items.length == 2 ? ipv4items[1] : String.valueOf(DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    dnsPack.IPv4 = new HttpDnsIp();
                    dnsPack.IPv4.ips = Arrays.asList(ipv4.split(";"));
                    dnsPack.IPv4.ttl = NumberUtils2.parseInt(ipv4ttl, DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    dnsPack.IPv4.priority = "0";
                }

                String[] ipv6items = items[1].split(",");
                if (ipv6items.length > 0 && !ipv6items[0].equals("0")) {
                    String ipv6 = ipv6items[0];
                    String ipv6ttl = ipv6items.length == 2 ? ipv6items[1] : String.valueOf(DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    dnsPack.IPv6 = new HttpDnsIp();
                    dnsPack.IPv6.ips = Arrays.asList(ipv6.split(";"));
                    dnsPack.IPv6.ttl = NumberUtils2.parseInt(ipv6ttl, DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    dnsPack.IPv6.priority = "0";
                }
            }
        } else {
            // Any type other than 2 uses one group. Type 0 fills IPv4, and every other value fills
            // IPv6.
            String[] items = content.split(",");
            if (items.length > 0) {
                String ips = items[0];
                String ttl = items.length == 2 ? items[1] : String.valueOf(DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                dnsPack = new HttpDnsPack();
                dnsPack.domain = domain;
                if (ipType == 0) {
                    dnsPack.IPv4 = new HttpDnsIp();
                    dnsPack.IPv4.ips = Arrays.asList(ips.split(";"));
                    dnsPack.IPv4.ttl = NumberUtils2.parseInt(ttl, DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    dnsPack.IPv4.priority = "0";
                } else {
                    dnsPack.IPv6 = new HttpDnsIp();
                    dnsPack.IPv6.ips = Arrays.asList(ips.split(";"));
                    dnsPack.IPv6.ttl = NumberUtils2.parseInt(ttl, DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    dnsPack.IPv6.priority = "0";
                }
            }
        }
        return dnsPack;
    }

    /**
     * Result of one HTTP attempt. A non-zero httpStatusCode means a response arrived, and 0 means
     * none did. Codes seen in this class are 0 (success), -1 (no client), -2 (empty body), -101
     * (IOException), -201 (other exception), -202 (codec failure) and -203 (parse failure).
     */
    private static final class CallResult {
        int errorCode = 0;//APPLICATION_SUCCESS
        String errorMsg = "";
        int httpStatusCode = 0;
        String result = "";
        String headerString = "";
        boolean useQuickcall = false;
        String clientIp = "";

        @Override
        public String toString() {
            return "HttpDnsCallResult{" +
                    "errorCode=" + errorCode +
                    ", errorMsg='" + errorMsg + '\'' +
                    ", httpStatusCode=" + httpStatusCode +
                    ", result='" + result + '\'' +
                    ", headerString='" + headerString + '\'' +
                    ", useQuickcall=" + useQuickcall +
                    ", clientIp='" + clientIp + '\'' +
                    '}';
        }
    }

    /**
     * Never throws: each failure is turned into an errorCode on the returned CallResult. Entries
     * in params are added as encoded query parameters on top of any query already in url.
     */
    private CallResult httpRequest(Object tag, String url, HashMap<String, String> params, int retryCount, boolean useQuickcall, long timeouts) {
        CallResult callResult = new CallResult();
        try {
            if (null == params) {
                params = new HashMap<>();
            }

            callResult.useQuickcall = false;

            // HttpUrl.get throws IllegalArgumentException for a malformed URL, which the generic
            // catch records as -201.
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            // OkHttp 3.12's Request has no retry count (modified client's x(retryCount)).
            Request req = new Request.Builder().tag(tag).url(urlBuilder.build()).build();
            if (DnsCache.getInstance().getClient() != null) {
                OkHttpClient okHttpClient = DnsCache.getInstance().getClient();
                // A positive timeout builds a derived client that shares the cached client's pool
                // and dispatcher but bounds the whole call. A timeout of 0 or less keeps the
                // cached client's own limits.
                if (timeouts > 0) {
                    okHttpClient = okHttpClient.newBuilder().callTimeout(timeouts, TimeUnit.MILLISECONDS).build();
                }
                Response resp = okHttpClient.newCall(req).execute();

                // Non-200 responses keep errorCode 0 here. Callers tell them apart by
                // httpStatusCode.
                callResult.result = resp.body() == null ? "" : resp.body().string();
                callResult.httpStatusCode = resp.code();
                if (resp.headers() != null) {
                    callResult.headerString = resp.headers().toString();
                    // Headers.get returns null when the "Cip" header is absent, so clientIp can
                    // become null.
                    callResult.clientIp = resp.headers().get("Cip");
                }
            } else {
                Logger.e("HttpDnsProvider", "getClient() null, url:%s", url);
                // httpStatusCode stays 0, so report classifies this case as "other" with code -1.
                callResult.errorCode = -1;
            }

        } catch (IOException e) {
            Logger.e("HttpDnsProvider", "url:%s, e:%s ", url, e.toString());
            // Only -101 lets resolve ban the URL and move on to the next one.
            callResult.errorCode = -101;
            callResult.errorMsg = e.toString();
        } catch (Exception e) {
            Logger.e("HttpDnsProvider", "url:%s, e:%s", url, e.toString());
            callResult.errorCode = -201;
            callResult.errorMsg = e.toString();
        }
        return callResult;
    }

    @Override
    public HttpDnsPack resolve(String domain, int ipType, long timeout) {
        // Without config there are no service URLs, no key and no default TTL, so nothing can be
        // resolved.
        if (DnsCache.getInstance().getConfigInfo() == null) {
            Logger.w("HttpDnsProvider", "domain:%s, getConfigInfo null", domain);
            return null;
        }
        long startTime = SystemClock.uptimeMillis();
        // totalTimeout keeps the caller's whole budget, while timeout is narrowed after each
        // failed attempt to what is left.
        long totalTimeout = timeout;
        long cost = 0L;
        String reqUrl = "";
        DnsConfigInfo configInfo = DnsCache.getInstance().getConfigInfo();
        // urlList is a copy, so banRequestUrl inside the loop does not change which URLs this call
        // tries.
        List<String> urlList = new ArrayList(configInfo.getHttpdnsRequestUrls());
        // At most three attempts. An empty URL list skips the loop and returns null.
        int retryCount = Math.min(urlList.size(), 3);
        int index = 0;
        String jsonDataStr = "";
        String headerString = "";
        CallResult callResult = new CallResult();
        while (index < retryCount) {
            reqUrl = urlList.get(index++);

            // An empty result means encryption failed (encrypt returns "" on error). That is
            // reported as -202 without sending any request.
            String domainName = DesCodec.encrypt(domain);
            if (TextUtils.isEmpty(domainName)) {
                callResult.errorCode = -202;
                report(domain, ipType, timeout, callResult, SystemClock.uptimeMillis() - startTime, -1, false, reqUrl);
                return null;
            }
            // the base url stays in reqUrl for reporting and banning; the query goes on fullUrl
            String fullUrl = reqUrl + "&dn=" + domainName;

            Logger.i("HttpDnsProvider", "requestHttpDnsResult domain:%s", domain);

            // ipType 0 adds no type parameter.
            if (1 == ipType) {
                fullUrl += AMPERSAND + TYPE_KEY_PART + PE_KEY_PART + EQUALS + LETTER_A + LETTER_A + LETTER_A + LETTER_A;
            } else if (2 == ipType) {
                fullUrl += AMPERSAND + TYPE_KEY_PART + PE_KEY_PART + EQUALS + AD_PART + DRS_PART;
            }
            callResult = httpRequest(null, fullUrl, null, 0, false, timeout);
            cost = SystemClock.uptimeMillis() - startTime;
            jsonDataStr = callResult.result;
            headerString = callResult.headerString;
            // A non-empty body ends the loop. Whether it decrypts and parses is checked only after
            // the loop.
            if (!TextUtils.isEmpty(jsonDataStr)) {
                break;
            } else {
                // A response with an empty body is recorded as -2. Without a response, the code
                // set by httpRequest is kept.
                if (callResult.httpStatusCode != 0) {//with response
                    Logger.w("HttpDnsProvider", "domain:%s, callRequest return empty. index:%d,retryCount:%d", domain, index, retryCount);
                    callResult.errorCode = -2;
                    report(domain, ipType, timeout, callResult, cost, -1, false, reqUrl);
                } else {
                    Logger.w("HttpDnsProvider", "domain:%s, callRequest error. index:%d,retryCount:%d, errorMsg:%s", domain, index, retryCount, callResult.errorMsg);
                    report(domain, ipType, timeout, callResult, cost, -1, false, reqUrl);
                }
                // Failover stops at once when HTTP DNS is disabled.
                if (!DnsDelegateProvider.getInstance().isHttpDnsEnabled()) {
                    Logger.i("HttpDnsProvider", "RequestDNS Failed in background, return null.");
                    return null;
                }

                // The remaining budget is counted from the start of the first attempt. For
                // example, with 3000 ms in total and 2990 ms already used, 10 ms is left, which is
                // under 20, so resolve gives up.
                if (timeout > 0) {
                    timeout = totalTimeout - cost;
                    if (timeout < 20) {
                        return null;
                    }
                }

                // Only an IOException with the DNS switch on bans this URL and tries the next one.
                // Every other failure ends resolution with null.
                if (callResult.errorCode == -101 && DnsDelegateProvider.getInstance().isDnsSwitchOn()) {
                    configInfo.banRequestUrl(reqUrl);
                } else {
                    return null;
                }

            }
        }
        // Reached with an empty body only after every attempt has failed.
        if (TextUtils.isEmpty(jsonDataStr))
            return null;

        // The body arrives as hex-encoded DES ciphertext unless no key is configured, in which
        // case decrypt returns it unchanged.
        jsonDataStr = DesCodec.decrypt(jsonDataStr);
        Logger.i("HttpDnsProvider", "domain:%s, Decryption jsonDataStr:%s, headerString:%s", domain, jsonDataStr, headerString);
        if (TextUtils.isEmpty(jsonDataStr)) {
            callResult.errorCode = -202;
            report(domain, ipType, timeout, callResult, cost, -1, false, reqUrl);
            return null;
        }

        HttpDnsPack dnsPack = null;
        try {
            // A pack is built only from a body that decrypted to non-empty text.
            dnsPack = parsePack(domain, jsonDataStr, ipType);
            if (dnsPack != null) {
                dnsPack.clientIp = callResult.clientIp;
            }
        } catch (Exception e) {
            Logger.e("HttpDnsProvider", "domain:%s, exception e:%s", domain, e.toString());
            callResult.errorCode = -203;
            report(domain, ipType, timeout, callResult, cost, -1, false, reqUrl);
        }

        if (dnsPack != null) {
            // The reported TTL prefers IPv4, falls back to IPv6, and stays -1 when neither is set.
            int ttl = -1;
            if (dnsPack.IPv4 != null) {
                ttl = dnsPack.IPv4.ttl;
            } else if (dnsPack.IPv6 != null) {
                ttl = dnsPack.IPv6.ttl;
            }
            report(domain, ipType, timeout, callResult, cost, ttl, false, reqUrl);
        }

        // Only a non-empty result is passed to reportInvalidIp, together with the decrypted body
        // and the response headers, and only when the flag is on.
        if (dnsPack != null && dnsPack.getIPs().size() != 0) {
            if (AbTest.instance().isFlowControl("ab_monitor_abnormal_httpdns_4730", true)) {
                AliyunIpFilter.reportInvalidIp(domain, jsonDataStr, headerString, dnsPack.getIPs().toString());
            }
        }
        Logger.i("HttpDnsProvider", "domain:%s, dnsPack:%s", domain, dnsPack);
        return dnsPack;
    }

    /**
     * Never throws. setIpv6First runs before the enable check, so it happens even when reporting
     * is disabled.
     */
    private void report(String domains, int ipType, long timeout, CallResult callResult, long cost, int ttl, boolean reportIsBatch, String requestUrl) {
        String url = null;
        String host = null;
        String vip = null;
        int f_code;
        String t_errtype;

        try {
            DnsDelegateProvider.getInstance().setIpv6First("JAVA/" + domains, reportIsBatch);
            Logger.d("HttpDnsProvider", "netlog JAVA httpdns domains:%s, isBatch:%b", domains, reportIsBatch);

            boolean reportEnable = AbTest.instance().isFlowControl("ab_httpdns_report_enable_5770", true);
            Logger.d("HttpDnsProvider", "report domains:%s, ipType:%d, timeout:%d, cost:%d, ttl:%d, reportEnable:%s, callResult:%s",
                    domains, ipType, timeout, cost, ttl, reportEnable, callResult);
            if (!reportEnable) {
                Logger.i("HttpDnsProvider", "reportEnable false, domains:%s, callResult:%s", domains, callResult);
                return;
            }
            // For a comma-separated list, only the first domain becomes the t_host tag. For
            // example, "a.com,b.com" gives "a.com".
            if (TextUtils.isEmpty(domains)) {
                host = domains;
            } else {
                if (domains.contains(",")) {
                    String[] items = domains.split(",");
                    if (items != null && items.length > 0) {
                        host = items[0];
                    } else {
                        Logger.e("HttpDnsProvider", "split domains error, domains:%s", domains);
                    }
                } else {
                    host = domains;
                }
            }

            // The status is checked before the error code. A 404 with an empty body is therefore
            // reported as "http"/404, and "empty"/-2 appears only with a 200.
            if (callResult.httpStatusCode != 0) {
                if (callResult.httpStatusCode != 200) {
                    t_errtype = "http";
                    f_code = callResult.httpStatusCode;
                } else if (callResult.errorCode != -202) {
                    if (callResult.errorCode == -2) {
                        t_errtype = "empty";
                        f_code = -2;
                    } else if (callResult.errorCode == 0) {
                        t_errtype = "ok";
                        f_code = callResult.httpStatusCode;
                    } else {
                        t_errtype = "other";
                        f_code = callResult.errorCode;
                    }
                } else {
                    t_errtype = "decode";
                    f_code = -202;
                }
            } else {
                // With no response, -101 is "socket", -202 is "decode", and any other code,
                // including 0 or -1, is "other".
                if (callResult.errorCode == -101) {
                    t_errtype = "socket";
                    f_code = -101;
                } else if (callResult.errorCode != -202) {
                    t_errtype = "other";
                    f_code = callResult.errorCode;
                } else {
                    t_errtype = "decode";
                    f_code = -202;
                }
            }

            if (null != DnsCache.getInstance().getConfigInfo()) {
                try {
                    // vip is the host of the service URL, with IPv6 brackets removed. For example,
                    // "[2001:db8::1]" becomes "2001:db8::1".
                    vip = UrlUtils2.getHost(requestUrl);
                    if (!TextUtils.isEmpty(vip) && vip.contains("[")) {
                        vip = vip.replace("[", "").replace("]", "");
                    }
                    // The query is cut off so that the reported URL and API id do not carry the
                    // encrypted domain.
                    int pos = requestUrl.indexOf("?");
                    url = requestUrl;
                    if (pos >= 0) {
                        url = requestUrl.substring(0, pos);
                    }

                } catch (Exception e) {
                    Logger.e("HttpDnsProvider", "parse url e:%s", e.toString());
                }
            }

            HashMap<String, String> categoryMap = new HashMap<>();
            categoryMap.put("t_errtype", t_errtype);
            // Appending "" turns a null host or vip into the text "null" instead of storing a null
            // value.
            categoryMap.put("t_host", host + "");
            categoryMap.put("t_vip", vip + "");
            categoryMap.put("t_provider", "wrapper");

            HashMap<String, String> attributeMap = new HashMap<>();
            attributeMap.put("f_url", url + "");
            attributeMap.put("f_code", f_code + "");
            // Only ipType 1 counts as IPv6 here. Dual-stack type 2 is reported as "false".
            attributeMap.put("f_ipv6", ipType == 1 ? "true" : "false");
            attributeMap.put("f_reqhost", domains);
            attributeMap.put("af_use_quickcall", callResult.useQuickcall + "");

            HashMap<String, Long> metricsMap = new HashMap<>();
            // The received size is the character length of the still-encrypted body.
            long recvsize = TextUtils.isEmpty(callResult.result) ? 0 : callResult.result.length();
            metricsMap.put("tv_total", cost);
            metricsMap.put("tv_sendSize", 0L);
            metricsMap.put("tv_recvsize", recvsize);
            metricsMap.put("tv_proc_alive_duration", DnsDelegateProvider.getInstance().getTimeoutMillis());

            // Both reports share f_code and cost: first a tagged custom report under id 10917,
            // then an API report keyed by the query-less URL.
            CustomReport customReport = new CustomReport.CustomReportBuilder().setReportId(10917L).setTags(categoryMap).
                    setExtras(attributeMap).setLongFields(metricsMap).build();
            ITracker.PMMReport().report(customReport);

            // This ApiReport builder has no count(1) or quickCall(false).
            ApiReport apiReport = new ApiReport.ApiReportBuilder().setApiId(url).withCode(f_code)
                    .withRspTime(cost).withReqSize(0L).withRspSize(recvsize).withMethod(G_PART + ET_PART).build();
            ITracker.PMMReport().report(apiReport);
        } catch (Exception e) {
            Logger.e("HttpDnsProvider", "report e:%s", e.toString());
        }
    }

    /**
     * Encrypts and decrypts with DES in ECB mode with PKCS5 padding, keyed by the UTF-8 bytes of
     * the config's encryKey. Ciphertext travels as hex.
     */
    static class DesCodec {

        /**
         * Returns the input unchanged when there is no config or the key is empty. On any failure
         * it returns "", for example when the key is not the length DES needs, and resolve treats
         * "" as -202.
         */
        public static String encrypt(String content) {
            if (null == DnsCache.getInstance().getConfigInfo()) {
                return content;
            }
            DnsConfigInfo configInfo = DnsCache.getInstance().getConfigInfo();
            if (TextUtils.isEmpty(configInfo.encryKey))
                return content;
            try {
                SecretKeySpec key = new SecretKeySpec(configInfo.encryKey.getBytes("utf-8"), "DES");

                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                byte[] result = cipher.doFinal(content.getBytes("utf-8"));
                // The hex output is lowercase and always two characters per byte.
                return toHex(result);
            } catch (Throwable e) {
                Logger.e("HttpDnsProvider", Log.getStackTraceString(e));
            }
            return "";
        }

        /**
         * Mirrors encrypt: the input passes through unchanged when there is no key, and "" is
         * returned on failure, for example with bad padding or a wrong key.
         */
        public static String decrypt(String content) {
            if (null == DnsCache.getInstance().getConfigInfo()) {
                return content;
            }
            DnsConfigInfo configInfo = DnsCache.getInstance().getConfigInfo();
            if (TextUtils.isEmpty(configInfo.encryKey))
                return content;
            try {
                SecretKeySpec key = new SecretKeySpec(configInfo.encryKey.getBytes("utf-8"), "DES");

                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);

                byte[] result = cipher.doFinal(fromHex(content));
                // The plaintext is decoded with the platform default charset, not the UTF-8 used
                // for encryption.
                return new String(result);
            } catch (Throwable e) {
                Logger.e("HttpDnsProvider", Log.getStackTraceString(e));
            }
            return "";
        }

        /**
         * Returns null, not "", for a null or empty array.
         */
        public static String toHex(byte[] buf) {
            StringBuilder result = new StringBuilder("");
            if (buf != null && buf.length > 0) {
                for (byte b : buf) {
                    // Masking with 0xFF stops negative bytes from sign-extending, so -1 gives
                    // "ff". Single digits get a leading zero, so 10 gives "0a".
                    String hex = Integer.toHexString(b & 0xFF);
                    if (hex.length() < 2) {
                        result.append(0);
                    }
                    result.append(hex);
                }
            } else {
                return null;
            }
            return result.toString();
        }

        /**
         * Returns null for null or empty input. An odd trailing character is ignored because
         * length rounds down.
         */
        public static byte[] fromHex(String content) {
            if (content == null || content.equals("")) {
                return null;
            }
            // Uppercasing lets lowercase hex from toHex match the lookup table.
            content = content.toUpperCase();
            int length = content.length() / 2;
            char[] hexChars = content.toCharArray();
            byte[] result = new byte[length];
            for (int i = 0; i < length; ++i) {
                // Each pair becomes one byte. For example, "4A" gives (4 << 4) | 10 = 74.
                result[i] = (byte) ((hexValue(hexChars[i * 2]) << 4) | hexValue(hexChars[i * 2 + 1]));
            }
            return result;
        }

        /**
         * Returns the digit's position in the table, 0 to 15. A character outside 0-9 and A-F
         * gives -1.
         */
        private static byte hexValue(char hexDigit) {
            return (byte) "0123456789ABCDEF".indexOf(hexDigit);
        }

    }

}
