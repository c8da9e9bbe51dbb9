/*
 * Builds the HTTPS URLs and headers for the Galerie upload flow: the init, part, complete and
 * store endpoints, the endpoint lookup, and the signature endpoint and its headers. Each URL
 * method picks a path from the upload type, the request's secure flag and the environment, then
 * joins it to a host. getHostOrDefault takes that host from the request, or else from the
 * request's result handler. The API-prefix choice goes through shouldUseApiPrefix, which reads the
 * GalerieService singleton's environment, so results depend on that global state as well as on the
 * request.
 */
package com.valdanor.pinduoduo.common.upload.media;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.common.upload.entity.BaseUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DomainHelper {

    private static final String TAG = "Galerie.Upload.DomainHelperNew";

    public static String getUploadInitUrl(BaseUploadRequest request, UploadTypes.UploadType mUploadType) {
        String uploadHost = request.getUploadHost();
        boolean isSecure = request.isSecure();
        String url;
        switch (mUploadType) {
            case VIDEO_UPLOAD:
                url = "/api/galerie/large_file/v1/video/upload_init";
                break;
            case VIDEO_PIPELINE_UPLOAD:
                url = "/api/galerie/large_file/v1/video/upload_init";
                break;
            case FILE_UPLOAD:
                url = isSecure ? "/api/galerie/large_file/v2/upload_init" : "/api/galerie/cos_large_file/upload_init";
                break;
            case IMAGE_UPLOAD:
                url = isSecure ? "/api/galerie/large_file/v2/upload_init" : "/api/galerie/cos_large_file/upload_init";
                break;
            default:
                url = isSecure ? "/api/galerie/large_file/v2/upload_init" : "/api/galerie/cos_large_file/upload_init";
                break;

        }

        return "https://" + getHostOrDefault(request, uploadHost) + url;
    }

    /**
     * Same type and secure-flag rules as getUploadInitUrl, ending in upload_part, with the same
     * host fallback.
     */
    public static String getUploadPartUrl(BaseUploadRequest request, UploadTypes.UploadType mUploadType) {
        String uploadHost = request.getUploadHost();
        boolean isSecure = request.isSecure();
        String url;
        switch (mUploadType) {
            case VIDEO_UPLOAD:
                url = "/api/galerie/large_file/v1/video/upload_part";
                break;
            case VIDEO_PIPELINE_UPLOAD:
                url = "/api/galerie/large_file/v1/video/upload_part";
                break;
            case FILE_UPLOAD:
                url = isSecure ? "/api/galerie/large_file/v2/upload_part" : "/api/galerie/cos_large_file/upload_part";
                break;
            case IMAGE_UPLOAD:
                url = isSecure ? "/api/galerie/large_file/v2/upload_part" : "/api/galerie/cos_large_file/upload_part";
                break;
            default:
                url = isSecure ? "/api/galerie/large_file/v2/upload_part" : "/api/galerie/cos_large_file/upload_part";
                break;
        }
        return "https://" + getHostOrDefault(request, uploadHost) + url;
    }

    /**
     * Completion URL, chosen by the same rules as the init and part URLs and ending in
     * upload_complete.
     */
    public static String getUploadCompleteUrl(BaseUploadRequest request, UploadTypes.UploadType mUploadType) {
        String uploadHost = request.getUploadHost();
        boolean isSecure = request.isSecure();
        String url;
        switch (mUploadType) {
            case VIDEO_UPLOAD:
                url = "/api/galerie/large_file/v1/video/upload_complete";
                break;
            case VIDEO_PIPELINE_UPLOAD:
                url = "/api/galerie/large_file/v1/video/upload_complete";
                break;
            case FILE_UPLOAD:
                url = isSecure ? "/api/galerie/large_file/v2/upload_complete" : "/api/galerie/cos_large_file/upload_complete";
                break;
            case IMAGE_UPLOAD:
                url = isSecure ? "/api/galerie/large_file/v2/upload_complete" : "/api/galerie/cos_large_file/upload_complete";
                break;
            default:
                url = isSecure ? "/api/galerie/large_file/v2/upload_complete" : "/api/galerie/cos_large_file/upload_complete";
                break;
        }
        return "https://" + getHostOrDefault(request, uploadHost) + url;
    }

    public static String getStoreUrl(BaseUploadRequest request, UploadTypes.UploadType mUploadType) {
        String uploadHost = request.getUploadHost();
        boolean isSecure = request.isSecure();
        return "https://" + getHostOrDefault(request, uploadHost) + getStoreVideoPath(mUploadType, isSecure, request);
    }

    /**
     * Ignores the request's upload host: only the debug flag picks the gateway host, and the path
     * gains the /api/galerie prefix when shouldUseApiPrefix holds.
     */
    public static String getEndpointUrl(BaseUploadRequest request) {
        return "https://" + (request.isDebug() ? "gateway-test.example" : "gateway.example")
                + (shouldUseApiPrefix(request) ? "/api/galerie/get_endpoint" : "/get_endpoint");
    }

    public static String getQuickStoreVideoUrl(BaseUploadRequest request) {
        return "https://" + getHostOrDefault(request, request.getUploadHost()) + "/api/galerie/quick/v1/store_video";
    }

    /**
     * TextUtils.isEmpty treats null as empty, so a null or empty host both fall back to the result
     * handler's upload host; the request and its result handler must be non-null.
     */
    public static String getHostOrDefault(BaseUploadRequest request, String host) {
        return !TextUtils.isEmpty(host) ? host : request.getResultHandler().getUploadHost();

    }

    /**
     * Checks run in order and the first match wins. An avatar-image UploadTask gets
     * /image/signature on the given host; a nonzero network environment gets /get_signature. In
     * environment 0, an empty access token counts as not logged in and gets the public signature
     * path, on the HostProvider's un-login host when that is non-empty, else on the gateway chosen
     * by the debug flag. When logged in, appId "4" gets the business path, image uploads the image
     * signature path and all others the file one. uploadHost is used as given, with no fallback.
     */
    public static String getSignatureUrl(String uploadHost, BaseUploadRequest request, UploadTypes.UploadType mUploadType) {
        String appId = request.getAppId();
        String accessToken = request.getAccessToken();
        int addressEnv = request.getNetworkEnvironment();
        boolean isLogin = !TextUtils.isEmpty(accessToken);
        // 头像图片使用固定的签名地址
        if (request instanceof UploadTask && ((UploadTask) request).getCallback() == UploadTypes.AvaTarType.AVA_TAR_IMAGE) {
            return "https://" + uploadHost + "/image/signature";
        }
        if (addressEnv == 0) {
            if (!isLogin) {
                String unLoginSignatureHost = request.isDebug() ? "gateway-test.example" : "gateway.example";
                HostProvider hostProvider = GalerieService.getInstance().getGalerieInnerImpl().getHostProvider();
                if (hostProvider != null) {
                    String host = hostProvider.getUnLoginHost();
                    if (!TextUtils.isEmpty(host)) {
                        Logger.i(TAG, "get unLoginSignatureHost:" + host);
                        unLoginSignatureHost = host;
                    }
                }
                return "https://" + unLoginSignatureHost + "/api/galerie/public/signature";
            }
            if (NullSafeOps.safeStringEquals("4", appId)) {
                return "https://" + uploadHost + "/galerie/business/get_signature";
            }
            if (mUploadType == UploadTypes.UploadType.IMAGE_UPLOAD) {
                return "https://" + uploadHost + (shouldUseApiPrefix(request) ? "/api/galerie/image/signature" : "/image/signature");
            }
            return "https://" + uploadHost + (shouldUseApiPrefix(request) ? "/api/galerie/file/signature" : "/file/signature");
        } else {
            return "https://" + uploadHost + "/get_signature";
        }
    }

    /**
     * Uses the provider's URL only when a provider exists and that URL is non-empty; otherwise
     * builds the public signature path on the result handler's signature host.
     */
    public static String getCustomSignatureUrl(BaseUploadRequest request) {
        SignatureProvider signatureProvider = request.getImageOperations();
        if (signatureProvider != null && !TextUtils.isEmpty(signatureProvider.getSignatureUrl())) {
            return signatureProvider.getSignatureUrl();
        }
        return "https://" + getDefaultHost(request) + "/api/galerie/public/signature";
    }

    public static String getDefaultHost(BaseUploadRequest request) {
        return request.getResultHandler().getSignatureHost();
    }

    /**
     * Content-Type and Referer are always set first. For appId "10" with a SignatureProvider, the
     * provider's headers are copied over them, so a custom header with the same name replaces a
     * default. Otherwise a non-empty access token goes under the request's access token key, else
     * under PASSID for appId "4", else under AccessToken; with no token only the two defaults are
     * sent. AppId "10" without a provider takes the token branch.
     */
    public static Map<String, String> getSignatureHeaders(BaseUploadRequest request) {
        String appId = request.getAppId();
        String accessToken = request.getAccessToken();
        String signatureKey = request.getAccessTokenKey();
        HashMap<String, String> headers = new HashMap<>();
        NullSafeOps.safeHashMapPut(headers, "Content-Type", "application/json;charset=UTF-8");
        NullSafeOps.safeHashMapPut(headers, "Referer", "Android");
        SignatureProvider signatureProvider = request.getImageOperations();
        if (NullSafeOps.safeStringEquals("10", appId) && signatureProvider != null) {
            Logger.i(TAG, "customSignatureStrategy header get start");
            Map<String, String> customHeader = signatureProvider.getHeaders();
            Logger.i(TAG, "customSignatureStrategy header get end");
            if (!EmptyCheckUtils.isEmpty(customHeader)) {
                for (Map.Entry<String, String> entry : customHeader.entrySet()) {
                    NullSafeOps.safeHashMapPut(headers, entry.getKey(), entry.getValue());
                }
            } else {
                Logger.e(TAG, "customSignatureStrategy header null, just check");
            }
        } else {
            if (!TextUtils.isEmpty(accessToken)) {
                if (!TextUtils.isEmpty(signatureKey)) {
                    NullSafeOps.safeHashMapPut(headers, signatureKey, accessToken);
                } else {
                    if (NullSafeOps.safeStringEquals("4", appId)) {
                        NullSafeOps.safeHashMapPut(headers, "PASSID", accessToken);
                    } else {
                        NullSafeOps.safeHashMapPut(headers, "AccessToken", accessToken);
                    }
                }
            }
        }
        return headers;
    }

    /**
     * Returns type unchanged when the map is empty or holds no non-empty list for it; otherwise
     * returns a uniformly random element of that list, so each of three alternatives has a
     * one-in-three chance. A new Random is made on each call.
     */
    public static String pickRandomValue(Map<String, List<String>> mismatchType, String type) {
        if (EmptyCheckUtils.isEmpty(mismatchType)) {
            return type;
        }
        List<String> list = NullSafeOps.safeMapGet(mismatchType, type);
        if (EmptyCheckUtils.isEmpty(list)) {
            return type;
        }
        Random random = new Random();
        int index = random.nextInt(NullSafeOps.safeListSize(list));
        return NullSafeOps.safeListGet(list, index);
    }

    public static boolean isBaogongEnvironment() {
        return GalerieService.getInstance().getGalerieInnerImpl().getEnvironment() == UploadTypes.UploadEnvironment.BAOGONG_ENVIRONMENT;
    }

    /**
     * && binds tighter than ||, so the Baogong environment alone is enough; otherwise the request
     * must be non-null and skip compression. A null request is allowed and then only the
     * environment decides.
     */
    public static boolean shouldUseApiPrefix(BaseUploadRequest request) {
        return isBaogongEnvironment() || request != null && request.isSkipCompress();
    }

    /**
     * Video types use store_video, and files use v2 or plain general_file by the secure flag.
     * Avatar-image UploadTasks get a fixed /store_avatar_image with no prefix, and other images
     * get v4 store_image when secure, v3 otherwise. The other paths gain /api/galerie when
     * shouldUseApiPrefix holds, and unhandled types give an empty path.
     */
    private static String getStoreVideoPath(UploadTypes.UploadType mUploadType, boolean isSecure, BaseUploadRequest request) {
        String path;
        switch (mUploadType) {
            case VIDEO_UPLOAD:
                path = shouldUseApiPrefix(request) ? "/api/galerie/v1/store_video" : "/v1/store_video";
                break;
            case VIDEO_PIPELINE_UPLOAD:
                path = shouldUseApiPrefix(request) ? "/api/galerie/v1/store_video" : "/v1/store_video";
                break;
            case FILE_UPLOAD:
                if (isSecure) {
                    path = shouldUseApiPrefix(request) ? "/api/galerie/v2/general_file" : "/v2/general_file";
                } else {
                    path = shouldUseApiPrefix(request) ? "/api/galerie/general_file" : "/general_file";
                }
                break;
            case IMAGE_UPLOAD:
                if (request instanceof UploadTask && ((UploadTask) request).getCallback() == UploadTypes.AvaTarType.AVA_TAR_IMAGE) {
                    path = "/store_avatar_image";
                } else {
                    if (isSecure) {
                        path = shouldUseApiPrefix(request) ? "/api/galerie/v4/store_image" : "/v4/store_image";
                    } else {
                        path = shouldUseApiPrefix(request) ? "/api/galerie/v3/store_image" : "/v3/store_image";
                    }
                }
                break;
            default:
                path = "";
                break;
        }
        return path;
    }
}
