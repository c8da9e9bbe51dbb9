/*
 * Wraps a caller-supplied resolver so that resolving and cancelling never throw. Each call is
 * forwarded to the delegate, and any Throwable is logged at info level; a failed resolution then
 * yields null and a failed cancel does nothing.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;

public class DnsResolver implements IDnsResolver {

    private final String TAG = "DnsResolver";

    /**
     * Placeholder resolver that returns no result and ignores cancels. Only the private
     * constructor leaves it in place.
     */
    private IDnsResolver delegate = new IDnsResolver() {
        @Override
        public StDnsResult GetHostByName(String host, int dns_id, int use_ipv6, HashMap<String, Object> extra_item, int num) {
            return null;
        }

        @Override
        public void Cancel(int request_id) {
        }
    };

    private DnsResolver() {}

    /**
     * A null delegate makes every call throw NullPointerException inside the try blocks. Those
     * calls then log and return null or nothing.
     */
    public DnsResolver(IDnsResolver delegate) {
        this.delegate = delegate;
    }

    @Override
    public void Cancel(int request_id) {
        try {
            delegate.Cancel(request_id);
        } catch (Throwable t) {
            com.valdanor.core.log.Logger.i(TAG, "Cancel error:%s", NullSafeOps.safeThrowableMessage(t));
        }
    }

    @Override
    public StDnsResult GetHostByName(String host, int dns_id, int use_ipv6, HashMap<String, Object> extra_item, int num) {
        try {
            return delegate.GetHostByName(host, dns_id, use_ipv6, extra_item, num);
        } catch (Throwable t) {
            com.valdanor.core.log.Logger.i(TAG, "GetHostByName:error:%s", NullSafeOps.safeThrowableMessage(t));
            return null;
        }
    }
}
