/*
 * Turns the deserialized comp_infos entries into a set of component ids. An entry is kept when its
 * id is non-empty and it either has no experiment key or its experiment check returns true. The
 * set is built on the first getCompIdList call and cached in compIdList.
 */
package com.valdanor.pinduoduo.arch.vita.memory_cache;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;

import java.util.HashSet;
import java.util.Set;

public class CacheConfig {
    /**
     * Cached result of getCompIdList; null until the first call, then reused even if experiment
     * results change later.
     */
    private Set<String> compIdList;

    @SerializedName("comp_infos")
    private Set<CompInfo> compInfos;

    public Set<String> getCompIdList() {
        if (compIdList == null) {
            Set<String> compIdListTmp = new HashSet<>();
            if (compInfos != null) {
                for (CompInfo compInfo : compInfos) {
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
            compIdList = compIdListTmp;
        }

        return compIdList;
    }

    @Override
    public String toString() {
        return "CacheConfig{" +
                "compInfoList=" + compInfos +
                '}';
    }
}
