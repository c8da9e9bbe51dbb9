/*
 * Resolves host names to IP lists for outgoing HTTP requests, answering from a cache of resolved
 * packs and refreshing entries in the background. Lookups enter through the getDomainInfo
 * overloads or getDomainInfoAllowExpired and reach fetchDomainInfo. That method passes a literal
 * IP through, builds a DomainInfo from a cached pack, or on a miss calls recordHost and returns
 * null. recordHost starts or reuses a task keyed by host and IP type, and the task runs refreshDns
 * on the HTTP DNS pool, which stores the resolved pack so a later lookup can hit the cache. One
 * shared instance owns the task map, the cache store and the client.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.basekit.http.dns.cache.DnsCacheManager;
import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsPack;
import com.valdanor.pinduoduo.basekit.http.dns.provider.DnsResolver2;
import com.valdanor.pinduoduo.basekit.http.dns.provider.HttpDnsProvider;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

public class DnsCache {
  /**
   * Pairs a refresh runnable with its creation time so startTask can tell how old a pending task
   * is; schedule may be called more than once, and each call submits the same runnable to the HTTP
   * DNS pool again.
   */
  static class DnsTask {
    public Runnable task;
    public long createdAt;

    public DnsTask(Runnable runnable) {
      this.task = runnable;
      this.createdAt = System.currentTimeMillis();
    }

    public void schedule() {
      HttpDnsThreadPool.getInstance().execute(this.task);
    }

    public long getCreatedAt() {
      return this.createdAt;
    }
  }

  /**
   * Volatile, like IpControlLogic.instance, since getInstance uses double-checked locking.
   */
  private static volatile DnsCache instance;
  private final List<String> pendingHosts =
      new CopyOnWriteArrayList<>();

  // falls back to a pending task of type 2 for the same host
  private DnsTask getTask(String host, int ipType) {
    // Keys are the host with the type appended as text: host "a.example" with type 0 gives
    // "a.example0", and the fallback then looks up "a.example2".
    DnsTask task = this.taskMap.get(host + ipType);
    if (task == null && ipType != 2) {
      task = this.taskMap.get(host + 2);
    }
    return task;
  }

  /**
   * Pending refresh tasks, keyed as in getTask; an entry is put before its task is scheduled, and
   * the task removes its own key once refreshDns returns.
   */
  private final ConcurrentHashMap<String, DnsTask> taskMap =
      new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, DnsTask> secondaryTaskMap =
      new ConcurrentHashMap<>();
  private final DNSConfig dnsConfig;
  private final DnsResolver2 fetcher;
  private final DnsCacheManager packStore;
  private boolean enabled;
  private final OkHttpClient httpClient;
  private final PddHandler handler;

  private DnsCache() {
    this.enabled = true;
    this.dnsConfig = new DNSConfig();
    this.fetcher = new HttpDnsProvider();
    this.packStore = new DnsCacheManager();
    this.httpClient = new OkHttpClient();
    this.handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.Network);
  }

  public static DnsCache getInstance() {
    if (instance == null) {
      synchronized (DnsCache.class) {
        if (instance == null) {
          instance = new DnsCache();
        }
      }
    }
    return instance;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public DnsConfigInfo getConfigInfo() {
    return this.dnsConfig.getInfo();
  }

  public OkHttpClient getClient() {
    return this.httpClient;
  }


  public DomainInfo getDomainInfo(
      String host, boolean isReserveFailInfo, boolean isShuffle,
      int ipType, boolean allowExpiredForHttpDns, long httpDnsMaxTimeout) {
    return getDomainInfoAllowExpired(host, isReserveFailInfo, isShuffle, ipType,
        allowExpiredForHttpDns, httpDnsMaxTimeout, false);
  }

  /**
   * Lookup with IP type 0, no expired results, timeout 0 and isipv6before false; the int 0 widens
   * to long, so this resolves to the five-argument overload.
   */
  public DomainInfo getDomainInfo(String host) {
    return getDomainInfo(host, 0, false, 0, false);
  }

  public boolean isPersistentHost(String host) {
    DnsConfigInfo info = this.dnsConfig.getInfo();
    return info != null && info.persistentHostList.contains(host);
  }

  /**
   * Does nothing unless a config is loaded and accepts the host; the refresh is started first,
   * then the host joins pendingHosts once, unless it is in the preload list.
   */
  public void recordHost(String host, int ip) {
    DnsConfigInfo configInfo = this.dnsConfig.getInfo();
    if (configInfo != null && configInfo.isValidHost(host)) {
      startTask(host, ip);
      if (!this.pendingHosts.contains(host) && !configInfo.preloadHostList.contains(host)) {
        this.pendingHosts.add(host);
      }
    }
  }

  private DomainInfo fetchDomainInfo(
      String host, int ip, boolean allowExpiredForHttpDns, long httpDnsMaxTimeout, boolean isipv6before) {
    DomainInfo domainInfo = null;
    if (TextUtils.isEmpty(host)) {
      return domainInfo;
    }
    try {
      // A literal IP needs no resolution: only url is set, so host and ip stay unset in the
      // result.
      if (!TextUtils.isEmpty(host) && IpUtils.isIp(host)) {
        domainInfo = new DomainInfo();
        domainInfo.url = host;
        return domainInfo;
      }
      Pair<HttpDnsPack, Boolean> pair =
          this.packStore.getDnsCache(host, ip, allowExpiredForHttpDns, httpDnsMaxTimeout, isipv6before);
      // A hit needs a non-empty pack; when pair.second is false the host is also queued for
      // refresh, but the cached IPs are still returned now.
      if (pair != null && !pair.first.getIPs().isEmpty()) {
        if (!pair.second.booleanValue()) {
          recordHost(host, ip);
        }
        List<String> ips = pair.first.getIp(ip, isipv6before);
        domainInfo = new DomainInfo();
        domainInfo.host = host;
        domainInfo.url = replaceHostWithIp(host, host, ips.get(0));
        domainInfo.ip = ips;
        domainInfo.expired = false;
        if (domainInfo.extraMap != null) {
          domainInfo.extraMap.put("ext_cip", pair.first.clientIp);
        }
        return domainInfo;
      }
      // On a miss a refresh is scheduled and null returned, so IPs appear only on a later call,
      // after refreshDns has stored them.
      recordHost(host, ip);
      return domainInfo;
    } catch (Exception e) {
      // Any failure is sent to the tracker with host, IP type and message tags, and the lookup
      // yields null.
      Map<String, String> tags = new HashMap<>();
      tags.put("url", host);
      tags.put("ip_type", String.valueOf(ip));
      tags.put("error_msg", e.getMessage());
      ITracker.error().context(NewBaseApplication.getContext()).module(30045).errorCode(49100)
          .payload(tags).msg("getDomainServerIp error").track();
      return null;
    }
  }

  private void startTask(String host, int ip) {
    DnsCache.DnsTask existTask = getTask(host, ip);
    if (existTask == null) {
      DnsCache.DnsTask task = new DnsCache.DnsTask(new Runnable() {
        @Override
        public void run() {
          ThreadPool.setCurrentThreadName(ThreadBiz.Network, "Network#App.dns" + host);
          refreshDns(host, ip, 0);
          taskMap.remove(host + ip);
        }
      });
      // Stored before scheduling, so a lookup that arrives while the task runs finds it rather
      // than creating a second one.
      this.taskMap.put(host + ip, task);
      task.schedule();
    } else {
      Logger.i("DNSCache", "found same task:" + host + " type:" + ip);
      long lastTaskCreatedAt = existTask.getCreatedAt();
      // A task older than 30 seconds is submitted again; age counts from creation and rescheduling
      // does not reset it, so each later call past that point submits it once more.
      if (System.currentTimeMillis() - lastTaskCreatedAt > 30000L) {
        existTask.schedule();
      }
    }
  }

  /**
   * Shuffles in place, only when there are two or more entries; url was built from the first IP
   * beforehand, so afterwards it may not match ip.get(0).
   */
  private static void shuffleIps(DomainInfo domainInfo) {
    if (domainInfo != null
        && domainInfo.ip != null
        && domainInfo.ip.size() > 1) {
      Collections.shuffle(domainInfo.ip);
    }
  }

  /**
   * With isReserveFailInfo false this returns the plain lookup directly, so isShuffle has no
   * effect on that path. With it true, a fresh result with IPs wins and the stale pack fills in
   * otherwise.
   */
  public DomainInfo getDomainInfoAllowExpired(
      String host,
      boolean isReserveFailInfo,
      boolean isShuffle,
      int ipType,
      boolean allowExpiredForHttpDns,
      long httpDnsMaxTimeout,
      boolean isipv6before) {
    if (!TextUtils.isEmpty(host)) {
      DomainInfo domainInfo = null;
      try {
        if (isReserveFailInfo) {
          // The stale pack is read before the fresh lookup, which on a miss also schedules a
          // refresh.
          Pair<HttpDnsPack, Boolean> pair =
              this.packStore.getStaleCache(host, ipType, isipv6before);

          DomainInfo newDomain = getDomainInfo(host, ipType,
              allowExpiredForHttpDns, httpDnsMaxTimeout, isipv6before);
          if (newDomain == null || newDomain.ip == null || newDomain.ip.isEmpty()) {
            if (pair != null
                && pair.first.getIPs() != null
                && !pair.first.getIPs().isEmpty()) {
              domainInfo = new DomainInfo();
              domainInfo.host = host;
              domainInfo.ip = pair.first.getIp(ipType, isipv6before);
              domainInfo.url = replaceHostWithIp(host, host, domainInfo.ip.get(0));
              // Unlike the fresh path, which always sets false, expired here takes the stale
              // pack's flag.
              domainInfo.expired = pair.second.booleanValue();
              if (domainInfo.extraMap != null) {
                domainInfo.extraMap.put("ext_cip", pair.first.clientIp);
              }
            }
          } else {
            domainInfo = newDomain;
          }
        } else {
          return getDomainInfo(host, ipType, allowExpiredForHttpDns, httpDnsMaxTimeout, isipv6before);
        }
      } catch (Exception e) {
        // Errors are only logged; if one is thrown after domainInfo was created, that partly
        // filled object is still returned.
        Logger.e("DNSCache", "getDomainServerIpWithAllowExpireFlag e:%s", Log.getStackTraceString(e));
      }
      if (isShuffle) {
        shuffleIps(domainInfo);
      }
      return domainInfo;
    } else {
      return null;
    }
  }

  public DomainInfo getDomainInfo(String host, int ipType, boolean allowExpiredForHttpDns, long httpDnsMaxTimeout, boolean isipv6before) {
    return fetchDomainInfo(host, ipType, allowExpiredForHttpDns, httpDnsMaxTimeout, isipv6before);
  }

  /**
   * Runs the resolver call on the calling thread; a null pack leaves the cache unchanged,
   * otherwise the pack is stored under the requested IP type.
   */
  public final void refreshDns(String host, int ip, long timeOut) {
    HttpDnsPack pack = this.fetcher.resolve(host, ip, timeOut);
    if (pack != null) {
      this.packStore.putDnsCache(pack, ip);
    }
  }

  public String replaceHostWithIp(String url, String host, String ip) {
    boolean condition = !TextUtils.isEmpty(url) && !TextUtils.isEmpty(host) && !TextUtils.isEmpty(ip);
    return !condition ? url : url.replace(host, ip);
  }
}
