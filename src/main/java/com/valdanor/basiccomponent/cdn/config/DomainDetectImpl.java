/*
 * Probes a URL over HTTP through QuickCall and accepts it only when the response body equals the
 * marker "acme", ignoring case. A null response and any exception both yield false and are logged.
 * The elapsed time in the log comes from TimeUtil, reported in milliseconds.
 */
package com.valdanor.basiccomponent.cdn.config;

import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

public class DomainDetectImpl implements CdnUrlFilter {
    @Override
    public boolean accept(String url) {
        try {
            long t = TimeUtil.now();
            QuickCall.Builder client = QuickCall.newBuilder(url);
            // 15 * 1000L gives 15000, the request timeout.
            client.setTimeout(15 * 1000L);
            QuickCall call = client.build();
            HttpErrorResponse response = call.execute3(String.class);
            if (response == null) {
                Logger.w("Cdn.DomainDetectImpl",
                        "detect response null, cost:%d, detectUrl:%s",
                        TimeUtil.elapsedSince(t), url);
                return false;
            }
            // If the data is null, equalsIgnoreCase returns false, so an empty reply is rejected
            // like a wrong one.
            String value = (String) response.getData();
            // the detect url answers with a fixed marker body
            return "acme".equalsIgnoreCase(value);
        } catch (Exception e) {
            Logger.e("Cdn.DomainDetectImpl", "DomainDetectImpl#detect exception, detectUrl:%s, e:%s", url, e.toString());
            return false;
        }
    }
}
