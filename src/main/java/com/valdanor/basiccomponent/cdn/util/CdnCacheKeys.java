/*
 * Finds the name of the response header that carries the CDN cache status for a domain, using the
 * per-domain map in the current CdnTotalStrategy. The default "X-Cache-Status" is used for an
 * empty domain, a missing strategy, an empty map, or a missing or empty entry. The class also
 * holds two shared exception instances.
 */
package com.valdanor.basiccomponent.cdn.util;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.config.CdnConfigManager;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.net.SocketTimeoutException;
import java.util.Map;

public class CdnCacheKeys {
    /**
     * Created once when the class loads, so their stack traces point at class initialisation and
     * not at where they are later used.
     */
    public static final Exception socketTimeoutException = new SocketTimeoutException("timeout");
    public static final Exception fakeAsyncStartException = new Exception("fake_exception_async_start");

    public static String getCacheKeyHeader(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return "X-Cache-Status";
        }

        CdnTotalStrategy totalStrategy = CdnConfigManager.getInstance().getCdnTotalStrategy();
        if (totalStrategy != null) {
            Map<String, String> map = totalStrategy.getDomainCdnCacheKeyMap();
            if (map != null && NullSafeOps.safeMapSize(map) > 0) {
                String value = NullSafeOps.safeMapGet(map, domain);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return "X-Cache-Status";
    }

}
