/*
 * Serves DNS settings and GSLB lookups through one process-wide DnsConfig that forwards every call
 * to a delegate built lazily from the class given to setDelegateClass. The first forwarded call
 * creates the delegate by reflection and caches it. If no class is set or construction throws, the
 * failure is logged, reported to the tracker once per process, and that call falls back to a fresh
 * DefaultDnsDelegate. A failed creation leaves the cache empty, so later calls try again and a
 * class set late still takes effect. A class set after a successful creation is ignored.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DnsDelegateProvider implements DnsConfig {
    // The missing-delegate error is reported to the tracker only once.
    private static final AtomicBoolean errorReported = new AtomicBoolean(false);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built object.
     */
    private static volatile DnsDelegateProvider instance;
    /**
     * Cached delegate; stays null until a creation succeeds.
     */
    private DnsConfig delegate;
    /**
     * Class the delegate is built from; read only while no delegate is cached.
     */
    private Class<? extends DnsConfig> delegateClass;

    public static DnsDelegateProvider getInstance() {
        // The unsynchronized check skips the lock once the instance exists, and the second check
        // inside the lock stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (DnsDelegateProvider.class) {
                if (instance == null) {
                    instance = new DnsDelegateProvider();
                }
            }
        }
        return instance;
    }

    private DnsDelegateProvider() {
    }

    /**
     * Builds the delegate through the no-argument constructor of delegateClass; any Throwable from
     * reflection or from the constructor is caught, so callers get null rather than an exception.
     */
    private DnsConfig createDelegate() {
        Class<? extends DnsConfig> implCls = this.delegateClass;
        String errMsg;
        if (implCls != null) {
            try {
                return implCls.newInstance();
            } catch (Throwable e) {
                errMsg = e.getMessage();
                Logger.e("DnsDelegateProvider", "e:%s", e.getMessage());
            }
        } else {
            errMsg = "implCls is null";
        }
        // compareAndSet makes the check and the flip one atomic step, so two threads failing at
        // once cannot both send the event; the message sent is the one from the thread that won.
        if (errorReported.compareAndSet(false, true)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("scene", "IDnsDelegate");
            params.put("errorMsg", errMsg);
            ITracker.error().module(30045).errorCode(60001).payload(params).track();
        }
        Logger.e("DnsDelegateProvider", "DnsDelegateProvider impl is null");
        return null;
    }

    /**
     * Returns the cached delegate, creating it on first use; a null result is not cached, so three
     * calls with no class set make three creation attempts and return three separate
     * DefaultDnsDelegate objects.
     */
    private DnsConfig getDelegate() {
        DnsConfig dnsConfig = this.delegate;
        if (dnsConfig == null) {
            dnsConfig = createDelegate();
            this.delegate = dnsConfig;
        }
        return dnsConfig == null ? new DefaultDnsDelegate() : dnsConfig;
    }

    /**
     * implCls must be non-null because its name is logged here; setting it has no effect once a
     * delegate is cached.
     */
    public void setDelegateClass(Class<? extends DnsConfig> implCls) {
        this.delegateClass = implCls;
        Logger.i("DnsDelegateProvider", "setIDnsDelegateClass:%s", implCls.getName());
    }

    /**
     * Fallback answers: HTTP DNS, local DNS and the DNS switch on, GSLB off, timeout -1, IP stack
     * type 0, empty user id and no GSLB result.
     */
    public static class DefaultDnsDelegate implements DnsConfig {
        @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
        public boolean isHttpDnsEnabled() {
            return true;
        }

        @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
        public long getTimeoutMillis() {
            return -1L;
        }

        @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
        public boolean isLocalDnsEnabled() {
            return true;
        }

        @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
        public String getUserId() {
            return "";
        }

        @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
        public boolean shouldUseGslb(String originHostUrl, String uniqueName) {
            return false;
        }

        @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
        public int getIpStackType() {
            return 0;
        }

        @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
        public boolean isDnsSwitchOn() {
            return true;
        }

        @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
        public void setIpv6First(String host, boolean ipv6First) {
            // Only logs; no IPv6 preference is stored.
            Logger.d("DnsDelegateProvider", "router failed, netlog httpdns fail");
        }

        @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
        public GslbIpResult lookupGslb(String bizId, String host, String clazz, String queryIp, List<String> localDnsIp, boolean ipv6First) {
            return null;
        }
    }

    /**
     * Each forwarding method resolves the delegate again, so any of them can run the creation path
     * while no delegate is cached.
     */
    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public boolean isHttpDnsEnabled() {
        return getDelegate().isHttpDnsEnabled();
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public long getTimeoutMillis() {
        return getDelegate().getTimeoutMillis();
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public boolean isLocalDnsEnabled() {
        return getDelegate().isLocalDnsEnabled();
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public String getUserId() {
        return getDelegate().getUserId();
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public String getLogTag() {
        return getDelegate().getLogTag();
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public boolean shouldUseGslb(String originHostUrl, String uniqueName) {
        return getDelegate().shouldUseGslb(originHostUrl, uniqueName);
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public int getIpStackType() {
        return getDelegate().getIpStackType();
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public boolean isDnsSwitchOn() {
        return getDelegate().isDnsSwitchOn();
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public void setIpv6First(String key, boolean ipv6First) {
        getDelegate().setIpv6First(key, ipv6First);
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public GslbIpResult lookupGslb(String bizId, String host, String clazz, String queryIp, List<String> localDnsIp, boolean ipv6First) {
        return getDelegate().lookupGslb(bizId, host, clazz, queryIp, localDnsIp, ipv6First);
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public List<InetAddress> lookupIps(String key) {
        return getDelegate().lookupIps(key);
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public List<InetAddress> filterIps(String host, List<InetAddress> list) {
        return getDelegate().filterIps(host, list);
    }

    @Override // com.valdanor.pinduoduo.basekit.http.dns.DnsConfig
    public boolean isPreferConfigIp(String host) {
        return getDelegate().isPreferConfigIp(host);
    }
}
