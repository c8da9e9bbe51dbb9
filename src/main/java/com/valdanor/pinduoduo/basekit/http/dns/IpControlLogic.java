/*
 * Keeps per-host network rules (allowExpiredForHttpDns, syncForHttpDns, IPv6-first preference,
 * merge mode and shuffle) plus two fail-count limits, all read from one configuration key. The
 * constructor settles the key, applies the current config string and registers a listener, so that
 * later changes take the same path. parseConfig turns the JSON into an IpControlConfig, filling
 * defaults for absent fields. updateConfig then indexes its items by host into a fresh map that
 * replaces hostItems in one assignment. The query methods look a host up by exact name and fall
 * back to false or the default merge mode when no item exists; IPv6-first also weighs a shared
 * downgrade flag and an A/B key.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IpControlLogic {

  /**
   * Read by every instance and by the change listener at call time; the constructor may replace it
   * with the delegate's log tag, and since the field is static the new value holds for all later
   * reads.
   */
  public static String configKey = "Network.ip_control_logic_config_key_66100";
  private static volatile IpControlLogic instance;
  /**
   * Shared across instances and read by isForceIpv6First; while it is true, any host whose item
   * lacks ignoreDowngrade loses IPv6-first, whatever its other settings.
   */
  private static final AtomicBoolean downgraded = new AtomicBoolean(false);
  private static final AtomicInteger requestCount = new AtomicInteger(0);
  private static final ConcurrentHashMap<String, Integer> hostFailCounts =
      new ConcurrentHashMap<>();

  /**
   * Parsed form of the whole config; parseConfig fills it field by field with org.json rather than
   * through the annotations.
   */
  public static final class IpControlConfig {

    /**
     * Left null when the JSON has no such array; parseConfig then returns null, so updateConfig
     * changes nothing.
     */
    @SerializedName("ipControlItemArrayList")
    ArrayList<IpControlItem> ipControlItemArrayList;

    /**
     * Copied to the instance only when non-negative; parseConfig stores 5 when the key is missing.
     */
    @SerializedName("globalFailCountLimit")
    int globalFailCountLimit;

    /**
     * Copied only when non-negative; parseConfig stores 3 when the key is missing.
     */
    @SerializedName("hostFailCountLimit")
    int hostFailCountLimit;
  }

  /**
   * Rule for one host. When a key is absent from its JSON object, each boolean becomes false,
   * ipv6FirstAbKey the empty string and mergeModeWhenNotIpv6First 0.
   */
  public static final class IpControlItem {
    @SerializedName("host")
    public String host;

    /**
     * When true, the item keeps its IPv6-first result even while the shared downgrade flag is set.
     */
    @SerializedName("ignoreDowngrade")
    public boolean ignoreDowngrade;

    @SerializedName("allowExpiredForHttpDns")
    public boolean allowExpiredForHttpDns;

    @SerializedName("syncForHttpDns")
    public boolean syncForHttpDns;

    @SerializedName("forceIpv6First")
    public boolean forceIpv6First;

    /**
     * Consulted only when the item is not downgraded and forceIpv6First is false; an empty key
     * skips the A/B check.
     */
    @SerializedName("ipv6FirstAbKey")
    public String ipv6FirstAbKey;

    /**
     * Returned as-is by getMergeMode and never checked against MergeMode, so a number such as 7
     * passes through unchanged.
     */
    @SerializedName("mergeModeWhenNotIpv6First")
    public int mergeModeWhenNotIpv6First;

    @SerializedName("shuffle")
    public boolean shuffle;
  }

  /**
   * Host-to-rule map that updateConfig replaces as a whole and never changes in place, so
   * lock-free readers see either the old or the new complete map.
   */
  volatile HashMap<String, IpControlItem> hostItems = new HashMap<>();

  /**
   * Starts at 5, as hostFailCountLimit starts at 3; both are overwritten on each applied update
   * that carries a non-negative value.
   */
  volatile int globalFailCountLimit = 5;

  volatile int hostFailCountLimit = 3;

  /**
   * The check outside the lock skips synchronization once the instance exists; the second check
   * inside stops two racing threads from each building one.
   */
  public static IpControlLogic getInstance() {
    if (instance == null) {
      synchronized (IpControlLogic.class) {
        if (instance == null) {
          instance = new IpControlLogic();
        }
      }
    }
    return instance;
  }

  /**
   * The constructor is public, so a direct construction also reads the config and registers a
   * listener of its own besides the shared instance's.
   */
  public IpControlLogic() {
    // A non-empty tag that differs from the current key becomes the key before the config is read
    // and the listener registered, so both use the new key.
    String newKey = DnsDelegateProvider.getInstance().getLogTag();
    if (!TextUtils.isEmpty(newKey) && !TextUtils.equals(configKey, newKey)) {
      configKey = newKey;
      Logger.i("IpControlLogic", "use configKey:" + newKey);
    }
    // Reads the string for configKey, passing the built-in JSON as the second argument. That JSON
    // lists per-host items and limits of 5 and 3, matching the field initial values, and the
    // returned string is applied at once.
    updateConfig(
        Configuration.getInstance()
            .getConfiguration(
                configKey,
                "{\n"
                    + "    \"ipControlItemArrayList\": [\n"
                    + "        {\n"
                    + "            \"host\": \"dl.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"dl-1.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"dl-2.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"dl-cnc.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"static.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"static-1.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"static-2.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"static-cnc.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cfg.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cfg-1.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cfg-2.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cfg-cnc.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cdl.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cdl-1.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cdl-2.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cdl-cnc.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cd.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cd-1.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cd-2.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"cd-cnc.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"funimg.imgcdn.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": true,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": true,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"api-ipv6.shop.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": false,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": false,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"m-ipv6.shopweb.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": false,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": false,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"file-ipv6.shop.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": false,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": false,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"file-b-ipv6.shop.example\",\n"
                    + "            \"allowExpiredForHttpDns\": false,\n"
                    + "            \"syncForHttpDns\": false,\n"
                    + "            \"forceIpv6First\": true,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 1,\n"
                    + "            \"ignoreDowngrade\": false,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"api.shop.example\",\n"
                    + "            \"allowExpiredForHttpDns\": true,\n"
                    + "            \"syncForHttpDns\": false,\n"
                    + "            \"forceIpv6First\": false,\n"
                    + "            \"ipv6FirstAbKey\": \"api_pinduoduo_com_enable_ipv6first_new\",\n"
                    + "            \"ignoreDowngrade\": false,\n"
                    + "            \"mergeModeWhenNotIpv6First\": 0,\n"
                    + "            \"shuffle\": false\n"
                    + "        },\n"
                    + "        {\n"
                    + "            \"host\": \"m.shopweb.example\",\n"
                    + "            \"allowExpiredForHttpDns\": true,\n"
                    + "            \"syncForHttpDns\": false,\n"
                    + "            \"forceIpv6First\": false,\n"
                    + "            \"ipv6FirstAbKey\": \"m_pinduoduo_net_enable_ipv6first_new\",\n"
                    + "            \"mergeModeWhenNotIpv6First\": 0,\n"
                    + "            \"ignoreDowngrade\": false,\n"
                    + "            \"shuffle\": false\n"
                    + "        }\n"
                    + "    ],\n"
                    + "    \"globalFailCountLimit\": 5,\n"
                    + "    \"hostFailCountLimit\": 3\n"
                    + "}"),
        true);
    // Later values arrive here. The key is compared with configKey as it stands when the change
    // fires, and each new value goes through the same parse-and-replace path as the first.
    Configuration.getInstance()
        .registerListener(
            configKey,
            new ConfigChangeListener() {
              @Override
              public void onConfigChanged(String key, String oldValue, String newValue) {
                if (configKey.equals(key)) {
                  updateConfig(newValue, false);
                }
              }
            });
  }

  /**
   * A config takes effect only when it parses and has an item list; in every other case the
   * previous hosts and limits remain.
   */
  private void updateConfig(String config, boolean isFirst) {
    try {
      if (!TextUtils.isEmpty(config)) {
        IpControlConfig parseValue = parseConfig(config);
        if (parseValue != null && parseValue.ipControlItemArrayList != null) {
          // The new map is filled completely before it is published. Null items and items with an
          // empty host are skipped, and when two items share a host the later one wins.
          HashMap<String, IpControlItem> newHostItems = new HashMap<>();
          for (IpControlItem item : parseValue.ipControlItemArrayList) {
            if (item != null && !TextUtils.isEmpty(item.host)) {
              newHostItems.put(item.host, item);
            }
          }
          this.hostItems = newHostItems;
          // Negative limits are ignored and keep the previous value, while 0 is accepted; e.g.
          // globalFailCountLimit -1 leaves an earlier 5 in place, but 0 replaces it.
          if (parseValue.globalFailCountLimit >= 0) {
            this.globalFailCountLimit = parseValue.globalFailCountLimit;
          }
          if (parseValue.hostFailCountLimit >= 0) {
            this.hostFailCountLimit = parseValue.hostFailCountLimit;
          }
        }
      } else {
        Logger.w("IpControlLogic", "updateConfig is null");
      }
    } catch (Throwable occur) {
      // Any throwable, including one from a malformed item, is logged and swallowed; hostItems is
      // assigned only after the loop, so the old state stays.
      Logger.i("IpControlLogic", "updateConfig:error:%s", occur.getMessage());
    }
  }

  /**
   * Returns null for invalid JSON, or when ipControlItemArrayList is missing or not an array;
   * updateConfig then keeps its previous state even if the limit keys are present.
   */
  private IpControlConfig parseConfig(String config) {
    try {
      long startTime = SystemClock.elapsedRealtime();
      JSONObject jsonObject = new JSONObject(config);
      JSONArray jsonArray = jsonObject.optJSONArray("ipControlItemArrayList");
      IpControlConfig ipControlConfig = new IpControlConfig();
      // Missing limit keys become 5 and 3 here, so an applied config without them resets the
      // limits rather than keeping earlier custom values; e.g. limits 10 and 4 revert to 5 and 3.
      ipControlConfig.globalFailCountLimit = jsonObject.optInt("globalFailCountLimit", 5);
      ipControlConfig.hostFailCountLimit = jsonObject.optInt("hostFailCountLimit", 3);
      // version only feeds the log line below.
      int version = jsonObject.optInt("version", 0);
      if (jsonArray != null) {
        int jsonArraySize = jsonArray.length();
        ArrayList<IpControlItem> arrayList = new ArrayList<>();
        for (int i = 0; i < jsonArraySize; i++) {
          // Entries that are not JSON objects are skipped. A missing host becomes the empty
          // string, which updateConfig drops later.
          JSONObject obj = jsonArray.optJSONObject(i);
          if (obj != null) {
            IpControlItem item = new IpControlItem();
            item.host = obj.optString("host");
            item.ignoreDowngrade = obj.optBoolean("ignoreDowngrade", false);
            item.allowExpiredForHttpDns = obj.optBoolean("allowExpiredForHttpDns", false);
            item.syncForHttpDns = obj.optBoolean("syncForHttpDns", false);
            item.forceIpv6First = obj.optBoolean("forceIpv6First", false);
            item.ipv6FirstAbKey = obj.optString("ipv6FirstAbKey", "");
            item.mergeModeWhenNotIpv6First = obj.optInt("mergeModeWhenNotIpv6First", 0);
            item.shuffle = obj.optBoolean("shuffle", false);
            arrayList.add(item);
          }
        }
        ipControlConfig.ipControlItemArrayList = arrayList;
        // Logs the parse time in milliseconds, measured on the monotonic clock so wall-clock
        // changes do not skew it.
        Logger.i(
            "IpControlLogic",
            "use new parse ,version:"
                + version
                + "   cost:"
                + (SystemClock.elapsedRealtime() - startTime));
        return ipControlConfig;
      }
    } catch (Throwable occur) {
      Logger.e("IpControlLogic", "parse occur error:" + occur.getMessage());
    }
    return null;
  }

  /**
   * Exact, case-sensitive match on the host string; an empty host or a host with no item gives
   * false.
   */
  public boolean isAllowExpiredForHttpDns(String host) {
    if (!TextUtils.isEmpty(host)) {
      IpControlItem item = hostItems.get(host);
      if (item != null) {
        return item.allowExpiredForHttpDns;
      }
    }
    return false;
  }

  /**
   * Same lookup and fallback as isAllowExpiredForHttpDns.
   */
  public boolean isSyncForHttpDns(String host) {
    if (!TextUtils.isEmpty(host)) {
      IpControlItem item = hostItems.get(host);
      if (item != null) {
        return item.syncForHttpDns;
      }
    }
    return false;
  }

  /**
   * Rules are checked in order: downgrade, then the forced flag, then the A/B key, and the first
   * that decides wins. Example: with downgraded true, an item with ignoreDowngrade false and
   * forceIpv6First true returns false; the same item with ignoreDowngrade true returns true.
   */
  public boolean isForceIpv6First(String host) {
    if (!TextUtils.isEmpty(host)) {
      IpControlItem item = hostItems.get(host);
      if (item != null) {
        // check ignore downgrade
        boolean ignoreDowngrade = item.ignoreDowngrade;
        if (downgraded.get() && !ignoreDowngrade) {
          return false;
        }
        // forced by config
        boolean conf = item.forceIpv6First;
        if (conf) {
          return true;
        }
        // decided by the ab key
        String ab = item.ipv6FirstAbKey;
        // Reached only when forceIpv6First is false, so the A/B key can turn IPv6-first on but
        // never off.
        if (!TextUtils.isEmpty(ab)) {
          boolean abGray = AbTest.isTrue(ab, false);
          if (abGray) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the item's stored int, which is 0 when its key was missing. A host without an item
   * gets DEFAULT's value, also 0, so callers cannot tell the two cases apart.
   */
  public int getMergeMode(String host) {
    if (!TextUtils.isEmpty(host)) {
      IpControlItem item = hostItems.get(host);
      if (item != null) {
        return item.mergeModeWhenNotIpv6First;
      }
    }
    return MergeMode.DEFAULT.getValue();
  }

  public boolean isShuffle(String host) {
    if (!TextUtils.isEmpty(host)) {
      IpControlItem item = hostItems.get(host);
      if (item != null) {
        return item.shuffle;
      }
    }
    return false;
  }

  // order in which ipv4 and ipv6 addresses are interleaved when ipv6 is not first
  public enum MergeMode {
    /**
     * getValue gives the int used in config entries and returned by getMergeMode; a constant is
     * tied to its number, not to its position.
     */
    DEFAULT(0),
    /**
     * The built-in config gives 1 to every host with forceIpv6First true and 0 to the two hosts
     * that rely on an A/B key instead.
     */
    IPV4IPV6IPV4IPV6(1),
    IPV4IPV4IPV4IPV6(2);

    private MergeMode(int value) {
      this.value = value;
    }

    private int value;

    public int getValue() {
      return value;
    }
  }
}
