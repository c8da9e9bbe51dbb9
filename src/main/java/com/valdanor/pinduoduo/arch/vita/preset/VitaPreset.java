package com.valdanor.pinduoduo.arch.vita.preset;

import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;

import java.util.List;
import java.util.Map;

/**
 * 内置包
 */
public interface VitaPreset {

    /**
     * 获取内置包数据
     */
    IVitaComponent getPresetComp(String compKey);

    /**
     * 内置包是否比现在存在的包版本更新，即是否需要 apply asset
     * 本地无该组件时返回 true
     */
    boolean isPresetNewerThanLocal(String compKey);

    /**
     * 是否是内置包
     */
    boolean isPresetComp(String compKey);

    /**
     * 获取内置包 version
     */
    String getPresetCompVersion(String compKey);

    /**
     * 获取内置包内容
     */
    Map<String /* compId */, IVitaComponent> getPresetCompMap();

    /**
     * 获取内置包资源目录
     */
    Map<String/* compId */, List<String> /* 资源相对路径 */> getPresetCompResourcesMap();

    /**
     * 解压内置
     */
    boolean decompressAssetComp(IVitaComponent vitaComp, VitaPresetListener listener);
}
