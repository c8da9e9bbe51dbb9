/*
 * Static helpers that prepare an upload request's URL and headers. They decide whether an anti
 * token is attached, pick a user-agent string, and append SDK and bucket-tag query parameters.
 * They also swap a URL's host for a configured IPv6 domain, choose the signing query pair for each
 * upload type, and scale byte counts by a ratio. Most of them read runtime switches from the
 * GalerieUploadConfig singleton and host values from the inner implementation held by
 * GalerieService, so their results follow that shared configuration. The only state of its own is
 * a map of certificate pins, filled once when the class loads.
 */
package com.valdanor.pinduoduo.common.upload.media;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadParams;
import com.valdanor.pinduoduo.common.upload.entity.BaseUploadRequest;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.internal.Version;

/**
 * Holds only static members; apart from the shared config singletons, the only data the methods
 * read is pinnedShas.
 */
public class UploadUtils {
    private static final String TAG = "Galerie.Upload.UploadReqUtils";

    /**
     * Keys looked up inside the config maps from getEnableAntiTokenPathMap and
     * getEnableAntiTokenTagMap; under each key is a list of allowed values.
     */
    private static final String ENABLE_ANTI_TOKEN_PATH = "enable_anti_token_path";
    private static final String ENABLE_ANTI_TOKEN_TAG = "enable_anti_token_tag";
    /**
     * CDN_SIGN and SIGN_PRIVATE are sent with the literal value "true", while URL_SIGN carries "1"
     * or "2" from getUrlSignPair; TAG_NAME instead names the bucket tag parameter in
     * appendSdkParams.
     */
    private static final String CDN_SIGN = "cdn_sign";
    private static final String TAG_NAME = "tag_name";

    private static final String URL_SIGN = "url_sign";
    private static final String SIGN_PRIVATE = "sign_private";

    /**
     * Written only in the static initializer below; after that, the shown code only reads it, in
     * getShaListForHost.
     */
    private static Map<String, List<String>> pinnedShas = new HashMap<>();

    static {
        // SHA-256 certificate pins per host
        List<String> fileShaList = new ArrayList<>();
        fileShaList.add("sha256/3e9099b5015e8f486c00bcea9d111ee721faba355a89bcf1df69561e3dc6325c");
        fileShaList.add("sha256/7d05ebb682339f8c9451ee094eebfefa7953a114edb2f44949452fab7d2fc185");
        fileShaList.add("sha256/7e37cb8b4c47090cab36551ba6f45db840680fba166a952db100717f43053fc2");
        fileShaList.add("sha256/4348a0e9444c78cb265e058d5e8944b4d84f9662bd26db257f8934a443c70161");
        fileShaList.add("sha256/cb3ccbb76031e5e0138f8dd39a23f9de47ffc35e43c1144cea27d46a5ab1cb5f");
        fileShaList.add("sha256/31ad6648f8104138c738f39ea4320133393e3a18cc02296ef97c2ac9ef6731d0");
        fileShaList.add("sha256/7431e5f4c3c1ce4690774f0b61e05440883ba9a01ed00ba6abd7806ed3b118cf");
        fileShaList.add("sha256/552f7bdcf1a7af9e6ce672017f4f12abf77240c78e761ac203d1d9d20ac89988");
        fileShaList.add("sha256/cbb522d7b7f127ad6a0113865bdf1cd4102e7d0759af635a7cf4720dc963c53b");
        fileShaList.add("sha256/bec94911c2955676db6c0a550986d76e3ba005667c442c9762b4fbb773de228c");
        fileShaList.add("sha256/179fbc148a3dd00fd24ea13458cc43bfa7f59c8182d783a513f6ebec100c8924");
        fileShaList.add("sha256/ca42dd41745fd0b81eb902362cf9d8bf719da1bd1b1efc946f5b4c99f42c1b9e");
        fileShaList.add("sha256/ebd41040e4bb3ec742c9e381d31ef2a41a48b6685c96e7cef3c1df6cd4331c99");
        // All thirteen pins are stored under one wildcard-pattern key; no other host gets an entry
        // here.
        NullSafeOps.safeMapPut(pinnedShas, "*.shop.example", fileShaList);
    }

    public static String getAntiToken(BaseUploadRequest request, String url) {
        Map<String, List<String>> tagMap = GalerieUploadConfig.getInstance().getEnableAntiTokenTagMap();
        // Stays false when the tag map or its list is absent, which leaves the request's own flag
        // as the only way through the first gate.
        boolean inTag = false;
        if (tagMap != null) {
            List<String> tagList = NullSafeOps.safeMapGet(tagMap, ENABLE_ANTI_TOKEN_TAG);
            if (tagList != null && tagList.contains(request.getBucketTag())) {
                inTag = true;
            }
        }
        if (inTag || request.isEnableAntiToken()) {
            String urlPath = Uri.parse(url).getPath();
            Map<String, List<String>> map = GalerieUploadConfig.getInstance().getEnableAntiTokenPathMap();
            if (map != null) {
                List<String> list = NullSafeOps.safeMapGet(map, ENABLE_ANTI_TOKEN_PATH);
                if (list != null && list.contains(urlPath)) {
                    // The timing covers only the getUploadHost call below, which supplies the
                    // returned token value.
                    long start = System.currentTimeMillis();
                    UploadParams galerieInnerImpl = GalerieService.getInstance().getGalerieInnerImpl();
                    if (galerieInnerImpl != null) {
                        String antiToken = galerieInnerImpl.getUploadHost();
                        Logger.i(TAG, "get anti token, time cost:%d", System.currentTimeMillis() - start);
                        if (!TextUtils.isEmpty(antiToken)) {
                            return antiToken;
                        }
                    }
                }
            }
        } else {
            // First gate closed: returns at once without reading the path map or the inner
            // implementation, and logs differently from the fall-through case below.
            Logger.i(TAG, "anti token no need");
            return "";
        }
        // Reached when the first gate was open but the path was not listed or no non-empty value
        // came back.
        Logger.d(TAG, "anti token empty");
        return "";

    }

    /**
     * Prefers the value from getLastModified. It falls back to OkHttp's user agent when the inner impl is
     * missing or that value is null or empty.
     */
    public static String getUaInfo() {
        UploadParams galerieInnerImpl = GalerieService.getInstance().getGalerieInnerImpl();
        if (galerieInnerImpl != null) {
            String uaInfo = galerieInnerImpl.getLastModified();
            Logger.i(TAG, "get uaInfo:%s", uaInfo);
            if (!TextUtils.isEmpty(uaInfo)) {
                return uaInfo;
            }
        }
        return Version.userAgent();
    }

    /**
     * Wraps the pins for one host in a new single-entry map, keyed by the host string exactly as
     * passed.
     */
    public static Map<String, List<String>> getShaListForHost(String host) {
        Map<String, List<String>> map = new HashMap<>();
        List<String> currentShaList = NullSafeOps.safeMapGet(pinnedShas, host);
        Logger.i(TAG, "get shaList is", currentShaList);
        NullSafeOps.safeMapPut(map, host, currentShaList);
        return map;
    }


    public static String appendSdkParams(String url, BaseUploadRequest request) {
        UploadParams galerieInnerImpl = GalerieService.getInstance().getGalerieInnerImpl();
        String signId = "";
        if (galerieInnerImpl != null) {
            signId = galerieInnerImpl.getSignId();
        }
        // A "?" at index 0 does not count here, so such a string takes the "?" branch.
        if (url.indexOf("?") > 0) {
            url = url + "&" + "sdk_version" + "=" + "android-" + "0.1.29" + "-"
                    + signId + "&" + TAG_NAME + "=" + request.getBucketTag();
        } else {
            url = url + "?" + "sdk_version" + "=" + "android-" + "0.1.29" + "-"
                    + signId + "&" + TAG_NAME + "=" + request.getBucketTag();
        }
        return url;
    }

    /**
     * When the request's resumable flag is set, replaces the URL's host with the domain mapped to
     * it in the IPv4-to-IPv6 config map. Nothing changes if the flag is off, the host is unmapped,
     * or the mapped value is empty or equal to the old host. Any exception is logged and the URL
     * is returned unchanged.
     */
    public static String rewriteIpv6Host(String url, BaseUploadRequest request) {
        try {
            // The resumable flag is the switch here; UploadFileServiceImpl sets it when the inner
            // implementation reports isUsingSignature.
            boolean isForceIvp6Domain = request.isResumable();
            Logger.i(TAG, "url isForceIvp6Domain:%b", isForceIvp6Domain);
            if (isForceIvp6Domain) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    String old = uri.getHost();
                    String newHost;
                    Map<String, String> map = GalerieUploadConfig.getInstance().getIpv4ToIpv6DomainMap();
                    if (map != null && map.containsKey(old)) {
                        newHost = NullSafeOps.safeMapGet(GalerieUploadConfig.getInstance().getIpv4ToIpv6DomainMap(), old);
                        Logger.i(TAG, "get new host:" + newHost);
                        if (!TextUtils.isEmpty(newHost) && !TextUtils.equals(newHost, old)) {
                            url = url.replaceFirst(old, newHost);
                        }
                    }
                } else {
                    Logger.e(TAG, "parse uri error");
                }

            }
        } catch (Exception e) {
            Logger.e(TAG, "handleUrlIfIpv6 exception:%s", e);
        }
        return url;
    }

    /**
     * Chooses at most one signing query pair per upload type. Images prefer url_sign when the
     * request is secure, then sign_private, then cdn_sign; files skip the sign_private step. Both
     * video types always defer to getUrlSignPair, whether secure or not. Returns null when no flag
     * applies or the type is not listed.
     */
    public static Pair<String, String> getUrlSign(BaseUploadRequest request, UploadTypes.UploadType uploadType) {
        Pair<String, String> pair = null;
        switch (uploadType) {
            case IMAGE_UPLOAD:
                // A secure request with neither flag set gets null from getUrlSignPair and does
                // not fall through to the later branches.
                if (request.isSecure()) {
                    pair = getUrlSignPair(request);
                } else if (request.isSignPrivate()) {
                    pair = new Pair<>(SIGN_PRIVATE, "true");
                } else if (request.isCdnSign()) {
                    pair = new Pair<>(CDN_SIGN, "true");
                }
                break;
            case FILE_UPLOAD:
                if (request.isSecure()) {
                    pair = getUrlSignPair(request);
                } else if (request.isCdnSign()) {
                    pair = new Pair<>(CDN_SIGN, "true");
                }
                break;
            case VIDEO_UPLOAD:
            case VIDEO_PIPELINE_UPLOAD:
                pair = getUrlSignPair(request);
                break;
            default:
                break;
        }
        if (pair == null) {
            Logger.i(TAG, "getUrlSign null");
        } else {
            Logger.i(TAG, "getUrlSign:%s", pair.toString());
        }
        return pair;
    }

    /**
     * Computes total * up / down, multiplying first so integer division loses as little as
     * possible: total 1000, up 3, down 4 gives 3000 / 4 = 750. Once up or down reaches one
     * billion, the product is formed in BigInteger instead of long. A down of zero throws
     * ArithmeticException on either path.
     */
    public static long scaleLong(long total, long down, long up) {
        if (up < 1000000000L && down < 1000000000L) {
            return total * up / down;
        } else {
            return BigInteger.valueOf(total).multiply(BigInteger.valueOf(up)).divide(BigInteger.valueOf(down)).longValue();
        }
    }

    /**
     * Maps the two flags to url_sign values: sign_private gives "1", otherwise cdn_sign gives "2".
     * sign_private wins when both are set, and the result is null when neither is.
     */
    private static Pair<String, String> getUrlSignPair(BaseUploadRequest request) {
        Pair<String, String> pair = null;
        if (request.isSignPrivate()) {
            pair = new Pair<>(URL_SIGN, "1");
        } else if (request.isCdnSign()) {
            pair = new Pair<>(URL_SIGN, "2");
        }
        return pair;
    }


}
