/*
 * Applies the same filtering as the set-based cache config, but over a list. A comp_infos entry
 * with a non-empty id is kept when it has no experiment key or its experiment check returns true,
 * and the result is cached on first use.
 */
package com.valdanor.pinduoduo.arch.vita.memory_cache;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CachePreloadConfig {
    private List<String> compIdList;
    @SerializedName("comp_infos")
    private List<CompInfo> compInfos;

    public List<String> getCompIdList() {
        if (compIdList == null) {
            // A list keeps the order of comp_infos and, unlike a set, keeps duplicate ids; for
            // example entries a, b, a with no experiment keys yield [a, b, a].
            List<String> compIdListTmp = new ArrayList<>();
            if (compInfos != null) {
                Iterator iterator = NullSafeOps.safeListIterator(compInfos);
                while (iterator.hasNext()) {
                    CompInfo compInfo = (CompInfo) iterator.next();
                    if (!TextUtils.isEmpty(compInfo.getCompId())) {
                        if (TextUtils.isEmpty(compInfo.getExpKey())) {
                            compIdListTmp.add(compInfo.getCompId());
                        } else {
                            boolean hit = AbTest.isTrue(compInfo.getExpKey(), false);
                            // 命中实验时，组件需为缓存组件
                            if (hit) {
                                compIdListTmp.add(compInfo.getCompId());
                            }
                        }
                    }
                }
            }
            // With no entries the cached list is still a non-null empty list, so later calls skip
            // the rebuild.
            compIdList = compIdListTmp;
        }

        return compIdList;
    }

    @Override
    public String toString() {
        return "CachePreloadConfig{" +
                "compInfos=" + compInfos +
                '}';
    }
}
