package com.valdanor.pinduoduo.arch.vita.module;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Records the first use of each component in this process.
 */
public interface FirstHitManager {
    /**
     * 多组件路由调该方法
     * @param compIds
     */
    void compFirstHitProcess(@NonNull List<String> compIds);

    /**
     * 单组件路由调该方法
     * @param compId
     * @param hitSource
     * @param hitFrom
     */
    void compFirstHitProcess(@NonNull String compId, @NonNull String hitSource, @NonNull String hitFrom);
}
