/*
 * Decides, for a request host and path, whether the request takes part in multi-active routing and
 * which business unit and shard key apply, and asks the native gateway layer for a redirected
 * host. Subclasses supply the on/off switch, the host-pattern config, the business-unit model and
 * the shard-key values; the constructor reads all three sources and the refresh calls read them
 * again later. updateBizUnitModel builds fresh lookup maps from the model and swaps them in
 * together under a lock. updatePathPreTree then builds prefix trees from the signature maps on a
 * pool thread and publishes them by replacing the volatile map. getShardKeyResult reads these maps
 * through findMultiActiveApiModel, while both redirect methods gate on isMultiActiveHost, which
 * reads only the switch and the two host patterns.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostByNameFromNovaResult;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostRedirectInfo;
import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.http.dns.IpControlLogic;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.model.multiactive.MultiActiveInfo;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Subclass constructors run after this one, so the overridden abstract methods called here execute
 * before any subclass field initializers; any subclass fields they read still hold default values
 * at that point.
 */
public abstract class AbstractMultiActiveAdapter {
    private static final String TAG = "AbstractMultiActiveAdapter";

    /**
     * Guards only the grouped swap in updateBizUnitModel; no reader of the maps takes it, so each
     * read sees whichever map reference was current when the field was read.
     */
    private final Object lock = new Object();
    // 多活的信息,动态下发
    private HashMap<String, Set<MultiActiveApiModel>> exactPathModels = new HashMap<>();
    // 多活的信息,动态下发，请求path中有正则表达式的
    private HashMap<String, Set<MultiActiveApiModel>> prefixPathModels = new HashMap<>();
    // SiteID对应的域名信息,动态下发
    private HashMap<Integer, HashSet<String>> siteHosts = new HashMap<>();
    // 基于Host_shardKey 对应业务单元的映射关系
    private HashMap<String, List<String>> hostShardKeyBizUnits = new HashMap<>();
    // host 对应的 shard_keys_priority
    private HashMap<String, List<ShardKeyPriority>> hostShardKeyPriorities = new HashMap<>();
    // 预连接api列表，动态下发
    private List<String> preLinkApis;

    // site_ids 签名对应业务单元path的映射
    private HashMap<String, List<String>> signaturePrefixPaths = new HashMap<>();
    // site_ids 签名对应的host列表
    private HashMap<String, List<String>> signatureSiteHosts = new HashMap<>();
    // site_ids 签名 -> 前缀树模型
    volatile HashMap<String, PathPreTreeModel> pathPreTrees = new HashMap<>();

    /**
     * Compiled in updateGslbConfig and read by isEnableHost; when a config lacks a pattern field,
     * the previously compiled pattern stays in force.
     */
    public Pattern enableHostPattern = null;
    public Pattern disableHostPattern = null;
    // 多活的域名列表，动态下发
    private Set<String> multiActiveHosts = new HashSet<>();

    /**
     * Snapshot of isEnableMultiActiveForShortLink, taken in the constructor and retaken only in
     * onEnableMultiActiveChange; while false, isMultiActiveHost rejects every host.
     */
    private boolean enableMultiActive = false;

    /**
     * Order matters: updateBizUnitModel fills the signature maps that updatePathPreTree reads. The
     * tree build runs on a pool thread, so right after construction pathPreTrees may still be the
     * empty initial map and prefix-path lookups find nothing until that build finishes.
     */
    public AbstractMultiActiveAdapter() {
        enableMultiActive = isEnableMultiActiveForShortLink();
        GslbAndPreLinkConfig gslbConfig = getGslbConfig();
        BizUnitMultiActiveModel bizUModel = getBizUnitMultiActiveModel();
        // Passing true marks the initial load, which skips the pre-link change notification that
        // refreshes send.
        updateGslbConfig(gslbConfig, true);
        updateBizUnitModel(bizUModel, true);
        updatePathPreTree(true);
        Logger.i(TAG, "enableMultiActiveForShortLink:" + enableMultiActive);
    }

    /**
     * Sends one custom report: the custom-key flag and key go in the tags, and the resolved shard
     * key, business unit, host and path go in the extras; an empty key sends nothing. Callers pass
     * the custom key name as shardKeyValue, so the shardkey_dev tag carries that name.
     */
    private void reportShardKey(String shardKeyValue, MultiActiveInfo multiActiveInfo, String url, String originHost, boolean isSync) {
        if (TextUtils.isEmpty(shardKeyValue)) {
            return;
        }
        HashMap<String, String> tag = new HashMap<>();
        NullSafeOps.safeMapPut(tag, "useCustomKey", String.valueOf(isSync));
        NullSafeOps.safeMapPut(tag, "shardkey_dev", shardKeyValue);
        HashMap<String, String> extra = new HashMap<>();
        if (multiActiveInfo != null) {
            NullSafeOps.safeMapPut(extra, "shardkey_result", multiActiveInfo.shardKey);
            NullSafeOps.safeMapPut(extra, "bizUnit", multiActiveInfo.bizUnit);
        }
        NullSafeOps.safeMapPut(extra, "host", originHost);
        NullSafeOps.safeMapPut(extra, "path", url);
        CustomReport report = new CustomReport.CustomReportBuilder().setReportId(90879L).setTags(tag).setExtras(extra).build();
        ITracker.PMMReport().report(report);
    }

    /**
     * Exact paths take precedence: once exactPathModels holds the path, the prefix trees are not
     * consulted, even when no model there serves the host. A model matches only when one of its
     * site ids maps in siteHosts to a host set that contains host. With onlyPathMatch, the first
     * model in the set's iteration order is returned without any host check.
     */
    private MultiActiveApiModel findMultiActiveApiModel(String path, String host, boolean onlyPathMatch) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (exactPathModels != null && exactPathModels.containsKey(path)) {
            Set<MultiActiveApiModel> multiActiveApiModelSet = (Set<MultiActiveApiModel>) NullSafeOps.safeHashMapGet(exactPathModels, path);
            if (multiActiveApiModelSet != null) {
                for (MultiActiveApiModel apiModel : multiActiveApiModelSet) {
                    if (onlyPathMatch) {
                        return apiModel;
                    }
                    // Sites are tried in list order, and the first site whose hosts include the
                    // request host decides the match.
                    if (apiModel.siteIds != null) {
                        Iterator<Integer> siteIdIterator = NullSafeOps.safeListIterator(apiModel.siteIds);
                        while (siteIdIterator.hasNext()) {
                            Integer siteId = siteIdIterator.next();
                            if (siteHosts != null) {
                                HashSet<String> siteHost = (HashSet<String>) NullSafeOps.safeHashMapGet(siteHosts, siteId);
                                if (siteHost != null && siteHost.contains(host)) {
                                    return apiModel;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        // Each tree belongs to one site-id signature and is searched only if its host list
        // contains host. findOriginPath maps the request path back to a configured pattern path,
        // which must be in that tree's paths and keyed in prefixPathModels. The site check is then
        // repeated because several models can share one pattern. Example: host h listed under
        // signature 1_, and a path the tree maps to /a/(x|y), returns the model under /a/(x|y)
        // whose site 1 includes h.
        if (pathPreTrees != null && NullSafeOps.safeMapSize(pathPreTrees) > 0) {
            for (Map.Entry<String, PathPreTreeModel> entry : pathPreTrees.entrySet()) {
                PathPreTreeModel pathPreTreeModel = entry.getValue();
                if (pathPreTreeModel.hosts != null && pathPreTreeModel.hosts.contains(host)) {
                    String fullPath = "";
                    PrefixTree preTree = pathPreTreeModel.preTree;
                    if (preTree != null) {
                        fullPath = PrefixTreeManager.getInstance().findOriginPath(preTree, path);
                    }

                    if (pathPreTreeModel.paths != null && pathPreTreeModel.paths.contains(fullPath)) {
                        if (prefixPathModels != null && prefixPathModels.containsKey(fullPath)) {
                            Set<MultiActiveApiModel> models = (Set<MultiActiveApiModel>) NullSafeOps.safeHashMapGet(prefixPathModels, fullPath);
                            if (models != null) {
                                for (MultiActiveApiModel apiModel : models) {
                                    if (apiModel.siteIds != null) {
                                        Iterator<Integer> siteIdIterator = NullSafeOps.safeListIterator(apiModel.siteIds);
                                        while (siteIdIterator.hasNext()) {
                                            Integer siteId = siteIdIterator.next();
                                            if (siteHosts != null) {
                                                HashSet<String> siteHost = (HashSet<String>) NullSafeOps.safeHashMapGet(siteHosts, siteId);
                                                if (siteHost != null && siteHost.contains(host)) {
                                                    return apiModel;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 验证host是否命中case
     */
    private final boolean isEnableHost(String host) {
        // The disable pattern is checked first and wins. With no enable pattern, every host is
        // rejected. matches() requires the whole host to fit the pattern, not just a part of it.
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        if (disableHostPattern != null && disableHostPattern.matcher(host).matches()) {
            return false;
        }
        if (enableHostPattern != null) {
            return enableHostPattern.matcher(host).matches();
        }
        return false;
    }

    /**
     * Returns the model's numeric unit id as text (for example, 12 becomes "12"), but only when
     * one of the model's sites lists originHost; otherwise it returns the empty string.
     * getShardKeyResult calls it right after findMultiActiveApiModel, so this repeats the same
     * site check that produced the match.
     */
    private String getBizUnit(MultiActiveApiModel multiActiveApiModel, String path, String originHost) {
        String bizUnit = "";
        // An empty path or host is logged as an error and yields the empty unit.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(originHost)) {
            Logger.e(TAG, "api or host is null return empty bizUnit");
            return bizUnit;
        }
        if (multiActiveApiModel != null && multiActiveApiModel.siteIds != null) {
            Iterator<Integer> siteIdIterator = NullSafeOps.safeListIterator(multiActiveApiModel.siteIds);
            while (siteIdIterator.hasNext()) {
                Integer siteId = siteIdIterator.next();
                if (siteHosts != null) {
                    Set<String> host = (Set<String>) NullSafeOps.safeHashMapGet(siteHosts, siteId);
                    if (host != null && host.contains(originHost)) {
                        bizUnit = String.valueOf(multiActiveApiModel.bizUnit);
                        return bizUnit;
                    }
                }
            }
        }
        return bizUnit;
    }

    /**
     * Builds one PathPreTreeModel per site-id signature on a pool thread and publishes the set by
     * replacing pathPreTrees in a single assignment, so lookups see either the old set or the new
     * one. If signaturePrefixPaths is empty, the task returns early and the previous trees stay in
     * place.
     */
    private void updatePathPreTree(boolean isForceInit) {
        if (signatureSiteHosts == null || signaturePrefixPaths == null) {
            return;
        }
        ThreadPool.getInstance().computeTask(ThreadBiz.Network, "AppNetworkInitTask#run1", new Runnable() {
            @Override
            public void run() {
                long startCost = System.currentTimeMillis();
                ConcurrentHashMap<String, PathPreTreeModel> newTrees = new ConcurrentHashMap<>();
                // Checked again inside the task because updateBizUnitModel may have swapped the
                // maps after scheduling; the task reads whichever maps are current when it runs.
                if (signaturePrefixPaths == null || signatureSiteHosts == null || signaturePrefixPaths.size() <= 0) {
                    return;
                }
                for (Map.Entry<String, List<String>> entry : signaturePrefixPaths.entrySet()) {
                    PathPreTreeModel pathPreTreeModel = new PathPreTreeModel();
                    // The tree and paths share the list that updateBizUnitModel built, which holds
                    // the pattern paths of every model with this signature. A signature without a
                    // host entry leaves hosts null, and findMultiActiveApiModel then skips that
                    // tree.
                    pathPreTreeModel.preTree = PrefixTreeManager.getInstance().buildTree(entry.getValue());
                    pathPreTreeModel.paths = entry.getValue();
                    if (signatureSiteHosts.containsKey(entry.getKey())) {
                        pathPreTreeModel.hosts = (List<String>) NullSafeOps.safeHashMapGet(signatureSiteHosts, entry.getKey());
                    }
                    NullSafeOps.safeConcurrentMapPut(newTrees, entry.getKey(), pathPreTreeModel);
                }
                long buildTreeCost = System.currentTimeMillis() - startCost;
                // Reports the build time; getDefaultCostMillis supplies the third argument, which
                // is -1 unless a subclass overrides it.
                PrefixTreeReporter.reportBuildCost(isForceInit, buildTreeCost, getDefaultCostMillis());
                Logger.i(TAG, "update prefix TreeMap cost: %d", buildTreeCost);
                // Copying into a plain HashMap gives the volatile field a map that nothing
                // modifies after publication.
                pathPreTrees = new HashMap<>(newTrees);
            }
        });
    }

    /**
     * Only fields present in the config replace the current values, so an absent enable or disable
     * pattern keeps the earlier one. A pattern that fails to compile throws into the catch, which
     * logs it. Fields assigned before the failure keep their new values, and the later steps,
     * including the native filter and the notification, are skipped. A null config changes nothing
     * and logs nothing.
     */
    private void updateGslbConfig(GslbAndPreLinkConfig config, boolean isForceInit) {
        try {
            // The log text grows as each pattern is compiled and is written once, before the
            // native filter is set.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("init:").append(isForceInit)
                    .append(",").append("onGslbAndPreLinkConfigChange:").append(config != null ? config.toString() : "")
                    .append("\n");

            if (config != null) {
                if (config.enableHostPattern != null) {
                    enableHostPattern = Pattern.compile(config.enableHostPattern);
                    stringBuilder.append("pattern:").append(enableHostPattern != null ? enableHostPattern.toString() : "null").append("\n");
                }
                if (config.preLinkApis != null) {
                    preLinkApis = config.preLinkApis;
                }
                if (config.disableHostPattern != null) {
                    disableHostPattern = Pattern.compile(config.disableHostPattern);
                    stringBuilder.append("disableHostPattern:").append(disableHostPattern != null ? disableHostPattern.toString() : "null").append("\n");
                }
                Logger.i(TAG, stringBuilder.toString());
                // Passes the raw strings from this config, which may be null, rather than the
                // compiled patterns kept above. A missing field therefore reaches the native side
                // as null, while the Java side keeps its earlier pattern.
                NovaWrapper.setRegexFilter(1, config.enableHostPattern, config.disableHostPattern);
                // Refreshes, but not the first load, ask the native layer on a single background
                // task to re-read pre-link info.
                if (!isForceInit) {
                    ThreadPool.getInstance().singleTask(ThreadBiz.Network, "AbstractMultiActiveAdapter#onGslbAndPreLinkConfigChange", new Runnable() {
                        @Override
                        public void run() {
                            Logger.i(TAG, "onGslbAndPreLinkConfigChange:" + "onPreLinkInfoChange");
                            Titan.onPreLinkInfoChange();
                        }
                    });
                }
            }
        } catch (Throwable throwable) {
            Logger.e(TAG, NullSafeOps.safeThrowableMessage(throwable));
        }
    }

    /**
     * Builds every lookup map into local variables and assigns them to the fields together at the
     * end, so an exception midway leaves the previous state intact. A model missing either list is
     * ignored entirely. Path trees are not rebuilt here; callers run updatePathPreTree afterwards.
     */
    private void updateBizUnitModel(BizUnitMultiActiveModel bizUnitMultiActiveModel, boolean isForceInit) {
        try {
            Logger.i(TAG, "init:" + isForceInit + ",updateBizUnitMultiActiveModel:" + (bizUnitMultiActiveModel == null ? "null BizUnitMultiActiveModel" : String.valueOf(bizUnitMultiActiveModel.version)));
            if (bizUnitMultiActiveModel == null || bizUnitMultiActiveModel.multiActiveApiModelList == null || bizUnitMultiActiveModel.siteModelList == null) {
                return;
            }
            // siteID 对应的HOST列表
            HashMap<Integer, HashSet<String>> newSiteHost = new HashMap<>();
            HashMap<String, Set<MultiActiveApiModel>> newExactPathModelMap = new HashMap<>();
            HashMap<String, Set<MultiActiveApiModel>> newPrefixPathModelMap = new HashMap<>();
            HashMap<String, List<String>> newHostBizUnits = new HashMap<>();
            HashMap<String, List<String>> newHostShardKeyKeyBizUnits = new HashMap<>();
            HashMap<String, List<ShardKeyPriority>> newHostShardKeyPriorities = new HashMap<>();

            HashMap<String, List<String>> newPrefixPaths = new HashMap<>();
            HashMap<String, List<String>> newSiteHosts = new HashMap<>();
            HashSet<String> newMultiActiveHosts = new HashSet<>();
            // With duplicate site ids, newSiteHost keeps the later site's host set, while the
            // hosts of both sites still count as multi-active hosts.
            for (SiteModel siteModel : bizUnitMultiActiveModel.siteModelList) {
                if (siteModel != null && siteModel.hosts != null) {
                    HashSet<String> hosts = new HashSet<>();
                    // Copying into a set collapses duplicate hosts within one site.
                    hosts.addAll(siteModel.hosts);
                    newMultiActiveHosts.addAll(hosts);
                    newSiteHost.put(siteModel.id, hosts);
                }
            }
            // 初始化HOST BucketModel
            for (String host : newMultiActiveHosts) {
                newHostBizUnits.put(host, new ArrayList<String>());
                newHostShardKeyPriorities.put(host, new ArrayList<ShardKeyPriority>());
            }

            for (MultiActiveApiModel apiModel : bizUnitMultiActiveModel.multiActiveApiModelList) {
                // 处理:site_id 维度的 shard_keys_priority
                String siteIdSignature = "";
                // Sorts the model's own list in place into ascending priority value, so every
                // later reader, including getShardKeyResult, walks the keys starting from the
                // lowest value.
                if (apiModel != null && apiModel.shardKeyPriorities != null && apiModel.shardKeyPriorities.size() > 1) {
                    Collections.sort(apiModel.shardKeyPriorities, shardKeyPriorityComparator);
                }
                if (apiModel != null && apiModel.siteIds != null) {
                    StringBuilder siteIdsStrBuilder = new StringBuilder();
                    List<String> sitehosts = new ArrayList<>();
                    // The signature is the site ids in list order, each followed by an underscore:
                    // [3, 1] gives "3_1_". The same sites in another order therefore form a
                    // different signature.
                    for (Integer siteId : apiModel.siteIds) {
                        siteIdsStrBuilder.append(siteId).append("_");
                        // siteId 对应的hosts
                        HashSet<String> hosts = newSiteHost.get(siteId);
                        if (hosts != null) {
                            sitehosts.addAll(hosts);
                            for (String host : hosts) {
                                List<String> hostUnits = newHostBizUnits.get(host);
                                if (hostUnits != null) {
                                    hostUnits.add(String.valueOf(apiModel.bizUnit));
                                    if (apiModel.shardKeyPriorities != null) {
                                        for (ShardKeyPriority shardKeyPriority : apiModel.shardKeyPriorities) {
                                            // Each key of this model maps host_key to the host's
                                            // shared list object, not to a copy, so units appended
                                            // later for the same host also appear under it.
                                            // Example: host h on site 1, model A with unit 10 and
                                            // key k, then model B with unit 20 and no keys; h_k
                                            // ends up as ["10", "20"]. A model with two sites that
                                            // both list h adds its unit twice.
                                            newHostShardKeyKeyBizUnits.put(host + "_" + shardKeyPriority.key, hostUnits);
                                        }
                                    }
                                }
                                // 每个host只取第一个带shard_keys_priority的业务单元
                                List<ShardKeyPriority> shardKeyPriorities = newHostShardKeyPriorities.get(host);
                                // The host's list starts empty, so the first model in list order
                                // with a non-empty priority list claims the host; a model with an
                                // empty list leaves the slot open for later models. The stored
                                // list is the model's own sorted list.
                                if (shardKeyPriorities != null && shardKeyPriorities.size() == 0 && apiModel.shardKeyPriorities != null) {
                                    newHostShardKeyPriorities.put(host, apiModel.shardKeyPriorities);
                                }
                            }
                        }
                    }
                    // A model without site ids keeps the empty signature. The first model with a
                    // given signature fixes that signature's host list, and later models with the
                    // same signature do not add to it.
                    siteIdSignature = siteIdsStrBuilder.toString();
                    if (!newSiteHosts.containsKey(siteIdSignature)) {
                        newSiteHosts.put(siteIdSignature, sitehosts);
                    }
                }
                List<String> preLinkPathSignature = new ArrayList<>();
                if (apiModel != null && apiModel.paths != null) {
                    for (String path : apiModel.paths) {
                        if (!TextUtils.isEmpty(path)) {
                            // Paths containing '(' or '[' go to the prefix map and to the
                            // signature's pattern list; all other paths go to the exact map. The
                            // sets hold models by identity, since MultiActiveApiModel does not
                            // override equals.
                            if (isRegexPath(path)) {
                                Set<MultiActiveApiModel> multiActiveApiModels = newPrefixPathModelMap.get(path);
                                if (multiActiveApiModels != null) {
                                    multiActiveApiModels.add(apiModel);
                                } else {
                                    HashSet<MultiActiveApiModel> multiActiveApiModelSet = new HashSet<>();
                                    multiActiveApiModelSet.add(apiModel);
                                    newPrefixPathModelMap.put(path, multiActiveApiModelSet);
                                }
                                preLinkPathSignature.add(path);
                            } else {
                                Set<MultiActiveApiModel> multiActiveApiModels = newExactPathModelMap.get(path);
                                if (multiActiveApiModels != null) {
                                    multiActiveApiModels.add(apiModel);
                                } else {
                                    HashSet<MultiActiveApiModel> multiActiveApiModelSet = new HashSet<>();
                                    multiActiveApiModelSet.add(apiModel);
                                    newExactPathModelMap.put(path, multiActiveApiModelSet);
                                }
                            }
                        }
                    }
                }
                // Every model contributes its pattern paths to its signature's list, even when
                // that list is empty. The first model's list object is stored, and later models
                // append to it.
                List<String> existPaths = newPrefixPaths.get(siteIdSignature);
                if (existPaths == null) {
                    newPrefixPaths.put(siteIdSignature, preLinkPathSignature);
                } else {
                    existPaths.addAll(preLinkPathSignature);
                }
            }
            // The swap is grouped under the lock, but pathPreTrees, the patterns and all readers
            // are outside it, so a lookup can briefly pair new maps with trees built from the old
            // signature maps.
            synchronized (lock) {
                this.siteHosts = newSiteHost;
                this.exactPathModels = newExactPathModelMap;
                this.prefixPathModels = newPrefixPathModelMap;
                this.hostShardKeyBizUnits = newHostShardKeyKeyBizUnits;
                this.hostShardKeyPriorities = newHostShardKeyPriorities;

                signaturePrefixPaths = newPrefixPaths;
                signatureSiteHosts = newSiteHosts;
                multiActiveHosts = newMultiActiveHosts;
            }
            if (!isForceInit) {
                ThreadPool.getInstance().singleTask(ThreadBiz.Network, "AbstractMultiActiveAdapter#onBizUnitMultiActiveModelChange", new Runnable() {
                    @Override
                    public void run() {
                        Logger.i(TAG, "onBizUnitMultiActiveModelChange:" + "onPreLinkInfoChange");
                        Titan.onPreLinkInfoChange();
                    }
                });
            }
        } catch (Throwable throwable) {
            Logger.e(TAG, "updateEnableApisConfig:error:" + NullSafeOps.safeThrowableMessage(throwable));
        }
    }

    /**
     * True when shardKeyName equals the key of an entry in the list. An empty name or value gives
     * false, so getShardKeyResult overrides with a custom key only when that key also has a value.
     */
    private boolean containsShardKey(String shardKeyName, String shardKeyValue, List<ShardKeyPriority> shardKeyPriorities) {
        if (TextUtils.isEmpty(shardKeyName) || TextUtils.isEmpty(shardKeyValue)) {
            return false;
        }
        Iterator<ShardKeyPriority> iterator = NullSafeOps.safeListIterator(shardKeyPriorities);
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().key, shardKeyName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isRegexPath(String path) {
        for (int i = 0, len = NullSafeOps.safeStringLength(path); i < len; i++) {
            char ch = path.charAt(i);
            if (ch == '(' || ch == '[') {
                return true;
            }
        }
        return false;
    }

    /**
     * 返回 host 和 shard 对应的 bizunit 信息
     */
    public final MultiActiveInfo getShardKeyResult(String path, String host, String customShardKey, String customShardKeyValue) {
        // Two routes exist. When a model matches on path and host, that model's priority list
        // drives the choice and bizUnit is set. Otherwise, a multi-active host falls back to the
        // priority list recorded for that host, and bizUnit stays unset. Returns null only for an
        // empty host or when the host maps are null; a host outside multiActiveHosts gets an empty
        // MultiActiveInfo.
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        MultiActiveApiModel multiActiveApiModel = findMultiActiveApiModel(path, host, false);

        if (multiActiveApiModel != null) {
            MultiActiveInfo multiActiveInfo = new MultiActiveInfo();
            multiActiveInfo.bizUnit = getBizUnit(multiActiveApiModel, path, host);
            boolean isSync = false;
            if (multiActiveApiModel.shardKeyPriorities != null && NullSafeOps.safeListSize(multiActiveApiModel.shardKeyPriorities) > 0) {
                Iterator<ShardKeyPriority> iterator = NullSafeOps.safeListIterator(multiActiveApiModel.shardKeyPriorities);
                while (iterator.hasNext()) {
                    ShardKeyPriority shardKeyPriority = iterator.next();
                    if (shardKeyPriority != null && !TextUtils.isEmpty(shardKeyPriority.key)) {
                        String currentShardKey = shardKeyPriority.key;
                        String currentShardKeyValue;
                        // The custom value replaces the looked-up value only for the key named
                        // customShardKey. A non-empty value stops the loop, so isSync ends true
                        // exactly when that key is the one chosen.
                        if (TextUtils.equals(currentShardKey, customShardKey) && !TextUtils.isEmpty(customShardKeyValue)) {
                            currentShardKeyValue = customShardKeyValue;
                            isSync = true;
                        } else {
                            currentShardKeyValue = getShardKeyValue(currentShardKey);
                        }
                        // Keys whose value resolves to empty are skipped. The first key in
                        // priority order that has a value decides both the shard key and the
                        // preLoadBizList.
                        if (!TextUtils.isEmpty(currentShardKeyValue)) {
                            multiActiveInfo.shardKey = currentShardKey;
                            multiActiveInfo.shardValue = currentShardKeyValue;
                            if (hostShardKeyBizUnits != null && !TextUtils.isEmpty(multiActiveInfo.shardKey)) {
                                // This is the shared per-host list from updateBizUnitModel, so it
                                // names every unit seen on this host; it stays null if no model
                                // gave this host that key. Callers receive the stored list itself.
                                multiActiveInfo.preLoadBizList = (List<String>) NullSafeOps.safeHashMapGet(hostShardKeyBizUnits, host + "_" + multiActiveInfo.shardKey);
                            }
                            break;
                        }
                    }
                }
            }
            // The report runs only when the optimization switch is off, a custom key was given and
            // the AB flag is on.
            if (!OptNetUtils.isOptimizeHEnabled() && !TextUtils.isEmpty(customShardKey)) {
                if (AbTest.instance().isFlowControl("ab_custom_shardkey_report_63900", false)) {
                    reportShardKey(customShardKey, multiActiveInfo, path, host, isSync);
                }

            }

            return multiActiveInfo;
        } else {
            MultiActiveInfo multiActiveInfo = new MultiActiveInfo();
            // multiActiveHosts is the union of every site's hosts, so a host can reach this route
            // with no path match at all.
            if (multiActiveHosts != null && hostShardKeyPriorities != null) {
                if (multiActiveHosts.contains(host)) {
                    List<ShardKeyPriority> shardKeyPriorities = (List<ShardKeyPriority>) NullSafeOps.safeHashMapGet(hostShardKeyPriorities, host);
                    final String target = customShardKeyValue;
                    // When the custom key is in the host's list and has a non-empty value, every
                    // pass picks that key and value, so the first valid entry ends the loop with
                    // the custom key whatever its position. Example: list [uid, dev] with custom
                    // key dev and value v gives shardKey dev and shardValue v.
                    final boolean isContain = containsShardKey(customShardKey, customShardKeyValue, shardKeyPriorities);
                    if (shardKeyPriorities != null) {
                        Iterator<ShardKeyPriority> iterator = NullSafeOps.safeListIterator(shardKeyPriorities);
                        while (iterator.hasNext()) {
                            ShardKeyPriority shardKeyPriorie = iterator.next();
                            if (shardKeyPriorie == null || TextUtils.isEmpty(shardKeyPriorie.key)) {
                                continue;
                            }
                            String shardKeyValue;
                            if (isContain) {
                                multiActiveInfo.shardKey = customShardKey;
                                shardKeyValue = target;
                            } else {
                                multiActiveInfo.shardKey = shardKeyPriorie.key;
                                shardKeyValue = getShardKeyValue(shardKeyPriorie.key);
                            }

                            // An empty looked-up value moves on to the next key. If every value is
                            // empty, shardKey keeps the last key tried, while shardValue and
                            // preLoadBizList are never assigned.
                            if (!TextUtils.isEmpty(shardKeyValue)) {
                                multiActiveInfo.shardValue = shardKeyValue;
                                if (hostShardKeyBizUnits != null && !TextUtils.isEmpty(multiActiveInfo.shardKey)) {
                                    multiActiveInfo.preLoadBizList = (List<String>) NullSafeOps.safeHashMapGet(hostShardKeyBizUnits, host + "_" + multiActiveInfo.shardKey);
                                }
                                break;
                            }
                        }

                    }
                }
                if (!OptNetUtils.isOptimizeHEnabled() && !TextUtils.isEmpty(customShardKey)) {
                    if (AbTest.instance().isFlowControl("ab_custom_shardkey_report_63900", false)) {
                        // Unlike the matched route, this report always passes false for the custom
                        // flag.
                        reportShardKey(customShardKey, multiActiveInfo, path, host, false);
                    }
                }
                return multiActiveInfo;
            }
        }

        return null;
    }

    /**
     * Starts from a record that leaves the URL and host unchanged. It asks the native layer for
     * redirect info only when isMultiActiveHost accepts the host; otherwise the record returns
     * with zero counters and headersValue "0,0". The ips argument goes to the lookup but is not
     * copied into the result, whose ips stays null.
     */
    public final RedirectHostInfo resolveRedirectHost(String url, String imei, String pdduid, String customShardKeyValue, List<String> ips) {
        long start = SystemClock.elapsedRealtime();
        String originHost = UrlUtils.getHostFromUrl(url);
        String redirectHost = originHost;
        int gslbcache = 0;
        int uidstate = 0;
        int httpdnscache = 0;
        boolean isSync = false;
        boolean isForceInit = false;
        boolean customShardKeyEnabled = false;
        boolean dualStackEnabled = false;
        String resultUrl = url;
        Map<String, String> extraInfo = null;
        RedirectHostInfo redirectHostInfo = new RedirectHostInfo(resultUrl, 0 + "," + 0, originHost, redirectHost, isSync, isForceInit, 0L, gslbcache, httpdnscache, uidstate, false, false, null, null);
        if (isMultiActiveHost(UrlUtils.getHostFromUrl(url))) {
            customShardKeyEnabled = isCustomKeyEnabled();
            int customShardKeyCount = 0;
            if (customShardKeyEnabled) {
                // The count stays 0 unless custom keys are enabled; with the default limit, a
                // subclass that enables the feature sends 1000.
                customShardKeyCount = getCustomKeyLimit();
            }
            dualStackEnabled = isDualStackEnabled();
            StHostRedirectInfo stHostRedirect = null;
            // Null arguments become empty strings before reaching the native call.
            stHostRedirect = NovaWrapper.getGslbRedirectInfo(dualStackEnabled, originHost, imei != null ? imei : "",
                    pdduid != null ? pdduid : "", customShardKeyValue != null ? customShardKeyValue : "", ips, customShardKeyCount, true
            );
            if (stHostRedirect != null) {
                gslbcache = stHostRedirect.gslbcache;
                httpdnscache = stHostRedirect.httpdnscache;
                uidstate = stHostRedirect.uidstate;
                extraInfo = stHostRedirect.extMap;
                // The local isForceInit records only that a custom shard value was supplied; it
                // becomes the record's enable field and the first digit of headersValue.
                isForceInit = !TextUtils.isEmpty(customShardKeyValue);
                if (!TextUtils.isEmpty(stHostRedirect.redirect)) {
                    redirectHost = stHostRedirect.redirect;
                    // replaceFirst reads originHost as a regular expression and replaces its first
                    // match in the URL with the redirect host; an empty redirect keeps the
                    // original URL.
                    resultUrl = url.replaceFirst(originHost, stHostRedirect.redirect);
                }
                // gslbcache values 2 and 3 set the second digit; for example, a custom value with
                // gslbcache 3 yields headersValue "1,1".
                if (gslbcache == 2 || gslbcache == 3) {
                    isSync = true;
                }
            } else {
                Logger.w(TAG, "stHostRedirectInfo is null");
            }
        }
        // Every field is rewritten here, replacing the constructor's initial values. The record's
        // isSync field carries whether custom keys were enabled, and its isForceInit field carries
        // whether dual stack was enabled; both are false when the host is not multi-active.
        redirectHostInfo.url = resultUrl;
        redirectHostInfo.headersValue = (isForceInit ? 1 : 0) + "," + (isSync ? 1 : 0);
        redirectHostInfo.cost = SystemClock.elapsedRealtime() - start;
        redirectHostInfo.originHost = originHost;
        redirectHostInfo.redirectHost = redirectHost;
        redirectHostInfo.enable = isForceInit;
        redirectHostInfo.multiSet = isSync;
        redirectHostInfo.gslbcache = gslbcache;
        redirectHostInfo.httpdnscache = httpdnscache;
        redirectHostInfo.uidstate = uidstate;
        redirectHostInfo.isSync = customShardKeyEnabled;
        redirectHostInfo.isForceInit = dualStackEnabled;
        redirectHostInfo.extraInfo = extraInfo;
        // Logs only when a custom value was supplied and the native lookup returned a result.
        if (isForceInit) {
            Logger.i(TAG, "doRedirectHostLogic originUrl:" + url + " RedirectHostInfo:" + redirectHostInfo.toString());
        }
        return redirectHostInfo;

    }

    /**
     * Same flow and result fields as resolveRedirectHost, but the native call also returns
     * addresses for the chosen stack. Those addresses fill ips only when the list is non-empty;
     * otherwise ips stays null.
     */
    public final RedirectHostInfo resolveRedirectHostByIpStack(String url, String imei, String pdduid, String customShardKeyValue, List<String> ips) {
        long start = SystemClock.elapsedRealtime();
        String originHost = UrlUtils.getHostFromUrl(url);
        String redirectHost = originHost;
        int gslbcache = 0;
        int uidstate = 0;
        int httpdnscache = 0;
        boolean isSync = false;
        boolean isForceInit = false;
        boolean customShardKeyEnabled = false;
        boolean dualStackEnabled = false;
        String resultUrl = url;
        Map<String, String> extraInfo = null;
        RedirectHostInfo redirectHostInfo = new RedirectHostInfo(resultUrl, 0 + "," + 0, originHost, redirectHost, isSync, isForceInit, 0L, gslbcache, httpdnscache, uidstate, false, false, null, null);
        if (isMultiActiveHost(UrlUtils.getHostFromUrl(url))) {
            customShardKeyEnabled = isCustomKeyEnabled();
            int customShardKeyCount = 0;
            if (customShardKeyEnabled) {
                customShardKeyCount = getCustomKeyLimit();
            }
            dualStackEnabled = isDualStackEnabled();

            StHostByNameFromNovaResult stHostByNameFromNovaResult = null;
            final int netStack;
            // With the optimization switch on, the cached stack check replaces a fresh one.
            if (OptNetUtils.isOptimizeLEnabled()) {
                netStack = Titan.checkLocalIpStackCache();
            } else {
                netStack = Titan.checkLocalIpStack();
            }
            final boolean forceCreateIpv6Anyway = IpControlLogic.getInstance().isForceIpv6First(originHost);
            // ipv6Stack is true when the stack check returns 2, or returns 3 and the host is set
            // to force IPv6 first; any other result leaves it false. It selects 3 or 1 for the
            // mode argument and is also passed on as a flag.
            final boolean ipv6Stack = (netStack == 2) || ((netStack == 3) && forceCreateIpv6Anyway);

            stHostByNameFromNovaResult = NovaWrapper.getHostByNameFromNova(
                    dualStackEnabled,
                    originHost,
                    imei != null ? imei : "",
                    pdduid != null ? pdduid : "",
                    customShardKeyValue != null ? customShardKeyValue : "",
                    ips,
                    ipv6Stack ? 3 : 1,
                    ipv6Stack,
                    true, 1, 2000, customShardKeyEnabled, customShardKeyCount, 0, true, true, false, 0, 4);
            // Fields are copied exactly as in resolveRedirectHost, so headersValue follows the
            // same rule.
            if (stHostByNameFromNovaResult != null) {
                gslbcache = stHostByNameFromNovaResult.gslbcache;
                httpdnscache = stHostByNameFromNovaResult.httpdnscache;
                uidstate = stHostByNameFromNovaResult.uidstate;
                extraInfo = stHostByNameFromNovaResult.extMap;
                isForceInit = !TextUtils.isEmpty(customShardKeyValue);
                if (!TextUtils.isEmpty(stHostByNameFromNovaResult.redirect)) {
                    redirectHost = stHostByNameFromNovaResult.redirect;
                    resultUrl = url.replaceFirst(originHost, stHostByNameFromNovaResult.redirect);
                }
                if (stHostByNameFromNovaResult.ips != null && NullSafeOps.safeListSize(stHostByNameFromNovaResult.ips) > 0) {
                    redirectHostInfo.ips = stHostByNameFromNovaResult.ips;
                }
                if (gslbcache == 2 || gslbcache == 3) {
                    isSync = true;
                }
            } else {
                Logger.w(TAG, "stHostRedirectInfo is null");
            }
        }
        redirectHostInfo.url = resultUrl;
        redirectHostInfo.headersValue = (isForceInit ? 1 : 0) + "," + (isSync ? 1 : 0);
        redirectHostInfo.cost = SystemClock.elapsedRealtime() - start;
        redirectHostInfo.originHost = originHost;
        redirectHostInfo.redirectHost = redirectHost;
        redirectHostInfo.enable = isForceInit;
        redirectHostInfo.multiSet = isSync;
        redirectHostInfo.gslbcache = gslbcache;
        redirectHostInfo.httpdnscache = httpdnscache;
        redirectHostInfo.uidstate = uidstate;
        redirectHostInfo.isSync = customShardKeyEnabled;
        redirectHostInfo.isForceInit = dualStackEnabled;
        redirectHostInfo.extraInfo = extraInfo;
        if (isForceInit) {
            Logger.i(TAG, "doRedirectHostLogic originUrl:" + url + " RedirectHostInfo:" + redirectHostInfo.toString());
        }
        return redirectHostInfo;

    }

    /**
     * Gate for both redirect methods: requires the switch, a non-empty host and isEnableHost. It
     * does not consult multiActiveHosts from the business-unit model.
     */
    public boolean isMultiActiveHost(String originHost) {
        if (!enableMultiActive || TextUtils.isEmpty(originHost)) {
            return false;
        }
        return isEnableHost(originHost);
    }


    /**
     * Orders entries by ascending priority value and treats a null on either side as equal.
     */
    private final Comparator<ShardKeyPriority> shardKeyPriorityComparator = new Comparator<ShardKeyPriority>() {
        @Override
        public int compare(ShardKeyPriority o1, ShardKeyPriority o2) {
            if (o1 == null || o2 == null) {
                return 0;
            }
            return o1.priority - o2.priority;
        }
    };

    /**
     * Re-reads the host-pattern config from the subclass; because this is not the first load, it
     * also triggers the pre-link change task.
     */
    public final void refreshGslbConfig() {
        updateGslbConfig(getGslbConfig(), false);
    }

    /**
     * The tree rebuild follows the model update because it reads the signature maps just swapped
     * in; if the model update bails out, the trees are rebuilt from the previous maps.
     */
    public final void refreshBizUnitModel() {
        updateBizUnitModel(getBizUnitMultiActiveModel(), false);
        updatePathPreTree(false);
    }

    /**
     * Only the switch is re-read; the patterns and lookup maps keep their current values.
     */
    public final void onEnableMultiActiveChange() {
        enableMultiActive = isEnableMultiActiveForShortLink();
        Logger.i(TAG, "onEnableMultiActiveForShortLinkChange:%s", enableMultiActive);
    }

    /**
     * Used as the third argument of the tree-build cost report; a subclass overrides it to supply
     * its own value.
     */
    public long getDefaultCostMillis() {
        return -1L;
    }

    /**
     * 是否开启custom_key功能
     */
    public boolean isCustomKeyEnabled() {
        // While false, the redirect methods skip getCustomKeyLimit and send a count of 0.
        return false;
    }

    /**
     * custom_key的个数
     */
    public int getCustomKeyLimit() {
        return 1000;
    }

    /**
     * Forwarded to both native redirect calls and echoed in the result record's isForceInit field.
     */
    public boolean isDualStackEnabled() {
        return false;
    }

    /**
     * Called from the constructor and from onEnableMultiActiveChange; its result gates
     * isMultiActiveHost.
     */
    public abstract boolean isEnableMultiActiveForShortLink();

    /**
     * Called from the constructor and from refreshGslbConfig; returning null leaves the current
     * patterns and pre-link list unchanged.
     */
    public abstract GslbAndPreLinkConfig getGslbConfig();

    /**
     * Called from the constructor and from refreshBizUnitModel; returning null, or a model missing
     * either list, leaves every lookup map unchanged.
     */
    public abstract BizUnitMultiActiveModel getBizUnitMultiActiveModel();

    /**
     * 获取 shardkey 对应的value
     */
    public abstract String getShardKeyValue(String shardKey);

    /**
     * Filled from JSON by Gson through the SerializedName keys; version appears in the update log,
     * and gateWayType appears only in toString.
     */
    public static final class BizUnitMultiActiveModel {

        @SerializedName("gateway_type")
        String gateWayType;

        @SerializedName("version")
        long version;

        @SerializedName("site_list")
        List<SiteModel> siteModelList;

        @SerializedName("biz_unit_list")
        List<MultiActiveApiModel> multiActiveApiModelList;

        @Override
        public String toString() {
            return new StringBuffer("BizUnitMultiActiveModel{")
                    .append("version=").append(version)
                    .append(", gateWayType='").append(gateWayType).append('\'')
                    .append(", siteModelList=").append(siteModelList)
                    .append(", multiActiveApiModelList=").append(multiActiveApiModelList)
                    .append('}')
                    .toString();
        }
    }


    /**
     * Host-gating and pre-link settings; each pattern string is compiled as a Java regex, and
     * preLinkApis is stored into the adapter's field.
     */
    public static final class GslbAndPreLinkConfig {
        @SerializedName("enableHostPattern")
        public String enableHostPattern;
        @SerializedName("disableHostPattern")
        public String disableHostPattern;
        @SerializedName("preLinkApis")
        public List<String> preLinkApis;

        @Override
        public String toString() {
            return new StringBuffer("GslbAndPreLinkConfig{")
                    .append("enableHostPattern='").append(enableHostPattern).append('\'')
                    .append(", disableHostPattern='").append(disableHostPattern).append('\'')
                    .append(", preLinkApis=").append(preLinkApis)
                    .append('}')
                    .toString();
        }
    }

    /**
     * One business unit: its paths, numeric id, priority keys and the sites that serve it. Because
     * it has no equals or hashCode override, path sets keep distinct instances even when their
     * contents are equal.
     */
    static final class MultiActiveApiModel {
        @SerializedName("paths")
        public List<String> paths;

        @SerializedName("biz_unit_id")
        public int bizUnit;

        @SerializedName("biz_unit_name")
        public String bizUnitName;

        @SerializedName("shard_keys_priority")
        public List<ShardKeyPriority> shardKeyPriorities;
        @SerializedName("site_ids")
        public List<Integer> siteIds;

        @Override
        public String toString() {
            return new StringBuffer("MultiActiveApiModel{")
                    .append("bizUnit=").append(bizUnit)
                    .append(", bizUnitName='").append(bizUnitName).append('\'')
                    .append(", paths=").append(paths)
                    .append(", shardKeyPriorities=").append(shardKeyPriorities)
                    .append(", siteIds=").append(siteIds)
                    .append('}')
                    .toString();
        }
    }

    /**
     * key和优先级
     */
    static final class ShardKeyPriority {
        /**
         * Lower priority values are tried first, once updateBizUnitModel has sorted the list.
         */
        @SerializedName("key")
        public String key;
        @SerializedName("priority")
        public int priority;

        @Override
        public String toString() {
            return new StringBuffer("ShardKeyPriority{")
                    .append("key='").append(key).append('\'')
                    .append(", priority=").append(priority)
                    .append('}')
                    .toString();
        }
    }

    /**
     * The id keys this site's host set, and the hosts also join the multi-active host set.
     */
    static final class SiteModel {
        @SerializedName("site_id")
        public int id;
        @SerializedName("hosts")
        public List<String> hosts;

        @Override
        public String toString() {
            return new StringBuffer("SiteModel{")
                    .append("id=").append(id)
                    .append(", hosts=").append(hosts)
                    .append('}')
                    .toString();
        }
    }

    /**
     * Result of both redirect methods; headersValue is two digits joined by a comma: the
     * custom-value flag, then the gslbcache flag.
     */
    public static final class RedirectHostInfo {
        public String url;
        // 透传的header value
        public String headersValue = "";

        public String originHost;
        public String redirectHost;

        public boolean isForceInit;
        public boolean isSync;
        public long cost;

        public int gslbcache;
        public int httpdnscache;
        public int uidstate;

        public boolean enable;
        public boolean multiSet;
        public Map<String, String> extraInfo;
        public List<String> ips;

        /**
         * The redirect methods overwrite every field after construction, so the arguments passed
         * here act only as initial values.
         */
        public RedirectHostInfo(
                String url,
                String headersValue,
                String originHost,
                String redirectHost,
                boolean enable,
                boolean multiSet,
                long cost,
                int gslbcache,
                int httpdnscache,
                int uidstate,
                boolean isSync,
                boolean isForceInit,
                List<String> ips,
                Map<String, String> extraInfo
        ) {
            this.url = url;
            this.headersValue = headersValue;
            this.originHost = originHost;
            this.redirectHost = redirectHost;
            this.isSync = isSync;
            this.isForceInit = isForceInit;
            this.cost = cost;
            this.gslbcache = gslbcache;
            this.httpdnscache = httpdnscache;
            this.uidstate = uidstate;
            this.enable = enable;
            this.multiSet = multiSet;
            this.ips = ips;
            this.extraInfo = extraInfo;
        }

        @Override
        public String toString() {
            return new StringBuffer("RedirectHostInfo{")
                    .append("url='").append(url).append('\'')
                    .append(", headersValue='").append(headersValue).append('\'')
                    .append(", originHost='").append(originHost).append('\'')
                    .append(", redirectHost='").append(redirectHost).append('\'')
                    .append(", enable=").append(enable)
                    .append(", multiSet=").append(multiSet)
                    .append(", cost=").append(cost)
                    .append(", gslbcache=").append(gslbcache)
                    .append(", httpdnscache=").append(httpdnscache)
                    .append(", uidstate=").append(uidstate)
                    .append(", isSync=").append(isSync)
                    .append(", isForceInit=").append(isForceInit)
                    .append(", ips=").append(ips)
                    .append(", extraInfo=").append(extraInfo)
                    .append('}')
                    .toString();
        }
    }

    /**
     * One per site-id signature: the tree over that signature's pattern paths, the same paths as a
     * list for the membership check, and the host list recorded for that signature.
     */
    static final class PathPreTreeModel {
        public PrefixTree preTree;
        public List<String> paths;
        public List<String> hosts;

        @Override
        public String toString() {
            return "PathPreTreeModel{" +
                    "preTree=" + preTree +
                    ", paths=" + paths +
                    ", hosts=" + hosts +
                    '}';
        }
    }

}
