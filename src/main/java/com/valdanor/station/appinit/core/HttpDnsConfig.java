/*
 * Supplies DNS settings to the HTTP DNS layer. HTTP DNS is on only in production, the DNS switch
 * follows network availability and local DNS is always on. GSLB is never used: shouldUseGslb is
 * always false and lookupGslb always returns null.
 */
package com.valdanor.station.appinit.core;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.http.dns.DnsConfig;
import com.valdanor.pinduoduo.basekit.http.dns.GslbIpResult;
import com.valdanor.station.base.AppContextProvider;

import java.util.List;

public class HttpDnsConfig implements DnsConfig {
    @Override
    public int getIpStackType() {
        return Titan.checkLocalIpStack();
    }

    @Override
    public long getTimeoutMillis() {
        // A fixed -1 is returned; no timeout is configured here.
        return -1;
    }

    @Override
    public boolean isHttpDnsEnabled() {
        return Foundation.getInstance().getEnvironment().isProd();
    }

    @Override
    public boolean isDnsSwitchOn() {
        // Re-evaluated on every call, so it turns off whenever the device has no network.
        return NetworkUtils.isNetworkAvailable(AppContextProvider.getContext());
    }

    @Override
    public boolean isLocalDnsEnabled() {
        return true;
    }

    @Override
    public String getUserId() {
        return AppSession.getInstance().getUid();
    }

    @Override
    public GslbIpResult lookupGslb(String service, String seg, String userId, String sid, List<String> timeoutList, boolean needAllSegs) {
        return null;
    }

    @Override
    public boolean shouldUseGslb(String service, String seg) {
        return false;
    }

    @Override
    public void setIpv6First(String host, boolean requireReport) {

    }

}
