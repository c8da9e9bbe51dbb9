/*
 * Reads multi-active routing and GSLB/prelink settings from the remote Configuration store and one
 * AB flag, and parses their JSON into model objects. The constructor first fixes four static
 * config keys through the overridable key getters, then registers change listeners that call the
 * inherited refresh hooks whenever those keys change. getGslbConfig and getBizUnitMultiActiveModel
 * read and parse the current string on every call, without caching. The multi-active model falls
 * back to a setup config key, but only on the first call that finds the primary config empty.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.biz.QuickCallBizLogic;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultMultiActiveAdapter extends AbstractMultiActiveAdapter {

  private static final String TAG = "DefaultMultiActiveAdapter";

  private static final String DEFAULT_GSLB_AND_PRE_LINK_KEY =
      "hera.multi_active_and_prelink_00001";

  /**
   * Static and shared by every instance; it stays "" until initConfigKeys copies a non-empty
   * getter result into it, and the same applies to the other three key fields.
   */
  private static volatile String gslbAndPreLinkKey = "";

  private static final String DEFAULT_MULTI_ACTIVE_CONFIG_KEY =
      "hera.multi_active_apis_00001";

  private static volatile String multiActiveConfigKey = "";

  private static final String DEFAULT_SETUP_MULTI_ACTIVE_CONFIG_KEY =
      "hera.setup_multi_active_apis_00001";

  private static volatile String setupMultiActiveConfigKey = "";

  private static final String DEFAULT_AB_KEY_FOR_SHORT_LINK = "ab_enable_multi_active_for_short_link_00001";

  private static volatile String shortLinkAbKey = "";

  /**
   * Flipped by the first getBizUnitMultiActiveModel call that finds the primary config empty, so
   * the setup config is consulted at most once per process.
   */
  private static final AtomicBoolean innerConfigUsed = new AtomicBoolean(false);

  /**
   * Once true, later instances keep the keys chosen by the first instance, even if a subclass
   * overrides the getters differently.
   */
  private static volatile boolean initialized = false;

  public DefaultMultiActiveAdapter() {
    // Keys must be resolved before registering, otherwise the listeners would be registered under
    // the empty strings the static fields start with.
    initConfigKeys();
    AbTest.registerKeyChangeListener(shortLinkAbKey, false, new ExpKeyChangeListener() {
      @Override
      public void onExpKeyChange() {
        onEnableMultiActiveChange();
      }
    });

    Configuration.getInstance().registerListener(gslbAndPreLinkKey, new ConfigChangeListener() {
      @Override
      public void onConfigChanged(String key, String oldVal, String newVal) {
        // The callback receives the changed key, so this check limits the refresh to changes of
        // this exact key.
        if(TextUtils.equals(gslbAndPreLinkKey, key)) {
          refreshGslbConfig();
        }
      }
    });

    Configuration.getInstance().registerListener(multiActiveConfigKey, new ConfigChangeListener() {
      @Override
      public void onConfigChanged(String key, String oldVal, String newVal) {
        if(TextUtils.equals(multiActiveConfigKey, key)) {
          refreshBizUnitModel();
        }
      }
    });

  }

  /**
   * Resolves the config keys once from the (possibly overridden) key getters.
   */
  private void initConfigKeys() {
    if (initialized) {
      return;
    }

    String tempMultiActiveConfigKey = getMultiActiveConfigKey();
    String tempSetupMultiActiveConfigKey = getSetupMultiActiveConfigKey();
    String tempGslbAndPreLinkConfigKey = getGslbAndPreLinkKey();
    String tempAbKeyForShortLink = getShortLinkAbKey();
    // An empty getter result leaves the previous value in place, so a subclass returning "" keeps
    // the key at "" unless an earlier instance already set it.
    if (!TextUtils.isEmpty(tempMultiActiveConfigKey)) {
      multiActiveConfigKey = tempMultiActiveConfigKey;
    }

    if (!TextUtils.isEmpty(tempSetupMultiActiveConfigKey)) {
      setupMultiActiveConfigKey = tempSetupMultiActiveConfigKey;
    }

    if (!TextUtils.isEmpty(tempGslbAndPreLinkConfigKey)) {
      gslbAndPreLinkKey = tempGslbAndPreLinkConfigKey;
    }

    if (!TextUtils.isEmpty(tempAbKeyForShortLink)) {
      shortLinkAbKey = tempAbKeyForShortLink;
    }
    initialized = true;
    // Logs the raw getter results, which can differ from the stored keys when a getter returned an
    // empty string.
    Logger.i(TAG,
        "init," +
            "MultiActiveConfigKey:%s," +
            "SetupMultiActiveConfigKey:%s," +
            "GslbAndPreLinkConfigKey:%s," +
            "AbKeyForShortLink:%s",
        tempMultiActiveConfigKey,
        tempSetupMultiActiveConfigKey,
        tempGslbAndPreLinkConfigKey,
        tempAbKeyForShortLink);
  }

  /**
   * Public and non-final so a subclass can supply another key; only the value seen at first
   * initialization takes effect.
   */
  public String getGslbAndPreLinkKey() {
    return DEFAULT_GSLB_AND_PRE_LINK_KEY;
  }

  public String getMultiActiveConfigKey() {
    return DEFAULT_MULTI_ACTIVE_CONFIG_KEY;
  }

  public String getSetupMultiActiveConfigKey() {
    return DEFAULT_SETUP_MULTI_ACTIVE_CONFIG_KEY;
  }

  public String getShortLinkAbKey() {
    return DEFAULT_AB_KEY_FOR_SHORT_LINK;
  }

  @Override
  public final String getShardKeyValue(String key) {
    // The shard key name itself is looked up as a config entry in QuickCallBizLogic, and its value
    // is returned unchanged.
    return QuickCallBizLogic.getInstance().getConfigString(key);
  }

  /**
   * Returns null for an empty string or for JSON that fails to parse. For example,
   * {"enableHostPattern":"a.*","preLinkApis":["/x"]} sets enableHostPattern to "a.*" and
   * preLinkApis to ["/x"], while disableHostPattern keeps the model's own default because an empty
   * pattern is never assigned.
   */
  private static GslbAndPreLinkConfig parseGslbAndPreLinkConfig(String info) {
    if (TextUtils.isEmpty(info)) {
      return null;
    }

    try {
      GslbAndPreLinkConfig gslbAndPreLinkConfig = new GslbAndPreLinkConfig();
      JSONObject jsonObject = new JSONObject(info);
      String enableHostPattern = jsonObject.optString("enableHostPattern", "");
      String disableHostPattern = jsonObject.optString("disableHostPattern", "");

      if (!TextUtils.isEmpty(enableHostPattern)) {
        gslbAndPreLinkConfig.enableHostPattern = enableHostPattern;
      }
      if (!TextUtils.isEmpty(disableHostPattern)) {
        gslbAndPreLinkConfig.disableHostPattern = disableHostPattern;
      }

      gslbAndPreLinkConfig.preLinkApis = OptNetUtils.toStringList(jsonObject.optJSONArray("preLinkApis"));

      return gslbAndPreLinkConfig;
    } catch (Throwable e) {
      Logger.e(TAG, "parseGslbAndPreLinkConfig:e:" + NullSafeOps.safeThrowableMessage(e));
    }

    return null;
  }

  /**
   * Any exception discards the whole model and returns null. Missing "version" gives 0, a missing
   * "gateway_type" gives "", and an absent array leaves that list field at the model's default.
   */
  private static BizUnitMultiActiveModel parseBizUnitMultiActiveModel(String content) {
    if (TextUtils.isEmpty(content)) {
      return null;
    }
    try {
      JSONObject jsonObject = new JSONObject(content);
      BizUnitMultiActiveModel bizUnitMultiActiveModel = new BizUnitMultiActiveModel();
      bizUnitMultiActiveModel.version = jsonObject.optLong("version", 0);
      bizUnitMultiActiveModel.gateWayType = jsonObject.optString("gateway_type", "");

      JSONArray siteModelListArray = jsonObject.optJSONArray("site_list");
      if (null != siteModelListArray) {
        int size = siteModelListArray.length();
        List<SiteModel> siteModelList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
          JSONObject object = siteModelListArray.optJSONObject(i);
          // Entries that are not JSON objects are skipped; an object without "site_id" gets id 0.
          if (null != object) {
            SiteModel siteModel = new SiteModel();
            siteModel.id = object.optInt("site_id", 0);
            siteModel.hosts = OptNetUtils.toStringList(object.optJSONArray("hosts"));
            siteModelList.add(siteModel);
          }
        }
        bizUnitMultiActiveModel.siteModelList = siteModelList;
      }

      JSONArray bizUnitListArray = jsonObject.optJSONArray("biz_unit_list");
      if (null != bizUnitListArray) {
        int size = bizUnitListArray.length();
        List<MultiActiveApiModel> multiActiveApiModelList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
          JSONObject object = bizUnitListArray.optJSONObject(i);
          // A non-object entry yields null from optJSONObject, so parseMultiActiveApiModel returns
          // null and the entry is dropped.
          MultiActiveApiModel temp = parseMultiActiveApiModel(object);
          if (temp != null) {
            multiActiveApiModelList.add(temp);
          }
        }
        bizUnitMultiActiveModel.multiActiveApiModelList = multiActiveApiModelList;
      }

      return bizUnitMultiActiveModel;
    } catch (Throwable e) {
      Logger.e(TAG, "parseBizUnitMultiActiveModel e:" + NullSafeOps.safeThrowableMessage(e));
    }

    return null;
  }

  /**
   * Public so that single entries can be parsed elsewhere. A missing "biz_unit_id" gives 0, and
   * shard key priorities keep their array order without being sorted by priority.
   */
  public static MultiActiveApiModel parseMultiActiveApiModel(JSONObject object) {
    if (object != null) {
      try {
        MultiActiveApiModel multiActiveApiModel = new MultiActiveApiModel();
        multiActiveApiModel.bizUnit = object.optInt("biz_unit_id");
        multiActiveApiModel.bizUnitName = object.optString("biz_unit_name", "");
        multiActiveApiModel.paths = OptNetUtils.toStringList(object.optJSONArray("paths"));
        JSONArray shardKeysPriorityArray = object.optJSONArray("shard_keys_priority");
        if (null != shardKeysPriorityArray) {
          int size = shardKeysPriorityArray.length();
          List<ShardKeyPriority> shardKeyPriorities = new ArrayList<>();
          for (int index = 0; index < size; index++) {
            JSONObject shardKeyJson = shardKeysPriorityArray.optJSONObject(index);
            if (shardKeyJson != null) {
              ShardKeyPriority shardKeyPriority = new ShardKeyPriority();
              shardKeyPriority.key = shardKeyJson.optString("key");
              shardKeyPriority.priority = shardKeyJson.optInt("priority");
              shardKeyPriorities.add(shardKeyPriority);
            }
          }
          multiActiveApiModel.shardKeyPriorities = shardKeyPriorities;
        }

        JSONArray siteIdsArray = object.optJSONArray("site_ids");
        if(null != siteIdsArray) {
          int size = siteIdsArray.length();
          List<Integer> siteIds = new ArrayList<>();
          for(int index=0; index<size; index++) {
            // Entries are never dropped: a value that cannot be read as an int becomes 0, so
            // [3,"x"] gives [3, 0].
            int id = siteIdsArray.optInt(index, 0);
            siteIds.add(id);
          }
          multiActiveApiModel.siteIds = siteIds;
        }
        return multiActiveApiModel;
      } catch (Throwable e) {
        Logger.e(TAG, "parseMultiActiveApiModel:e:" + NullSafeOps.safeThrowableMessage(e));
      }
    }
    return null;
  }

  @Override
  public final boolean isEnableMultiActiveForShortLink() {
    initConfigKeys();
    // Defaults to false, so an unknown AB key disables multi-active for short links.
    return AbTest.isTrue(shortLinkAbKey, false);
  }

  @Override
  public final GslbAndPreLinkConfig getGslbConfig() {
    initConfigKeys();

    // Read fresh on each call, so the result reflects the latest pushed configuration but is
    // re-parsed every time.
    String gslbPreLinkConfig = Configuration.getInstance()
        .getConfiguration(gslbAndPreLinkKey, "");

    if(!TextUtils.isEmpty(gslbPreLinkConfig)) {
      return parseGslbAndPreLinkConfig(gslbPreLinkConfig);
    } else {
      Logger.i(TAG, "getGslbAndPreLinkConfig empty");
    }

    return null;
  }

  @Override
  public final BizUnitMultiActiveModel getBizUnitMultiActiveModel() {
    initConfigKeys();

    String multiActiveConfig = Configuration.getInstance()
        .getConfiguration(multiActiveConfigKey, "");

    // A non-empty primary config is returned as parsed, even when parsing yields null; in that
    // case there is no fallback.
    if(!TextUtils.isEmpty(multiActiveConfig)) {
      return parseBizUnitMultiActiveModel(multiActiveConfig);
    } else if(innerConfigUsed.compareAndSet(false, true)){
      String setupMultiActiveConfig = Configuration.getInstance()
          .getConfiguration(setupMultiActiveConfigKey, "");
      if(!TextUtils.isEmpty(setupMultiActiveConfig)) {
        Logger.i(TAG, "getBizUnitMultiActiveModel use innerConfig");
        return parseBizUnitMultiActiveModel(setupMultiActiveConfig);
      } else {
        Logger.e(TAG, "getBizUnitMultiActiveModel inncerConfig is null");
      }
    }

    // Also reached after the single fallback attempt finds the setup config empty, so that case
    // logs both an error and this warning.
    Logger.w(TAG, "getBizUnitMultiActiveModel empty");

    return null;
  }
}
