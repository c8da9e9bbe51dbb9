/*
 * Gson-mapped V3 component gray config, holding a map of components under gray release (JSON key
 * v3_gray_components) and the list of V3-managed components (JSON key v3_components).
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * V3 组件灰度配置
 */
public class V3CompGrayModel {

    /**
     * 灰度中的 comp
     */
    @SerializedName("v3_gray_components")
    private Map<String, String> grayComps;
    /**
     * V3 管理的 comp 列表
     */
    @SerializedName("v3_components")
    private List<String> v3Comps;

    /**
     * Empty defaults keep both getters non-null when the JSON omits a key.
     */
    public V3CompGrayModel() {
        grayComps = new HashMap<>();
        v3Comps = new ArrayList<>();
    }

    public Map<String, String> getGrayComps() {
        return grayComps;
    }

    public List<String> getV3Comps() {
        return v3Comps;
    }
}
