/*
 * Declares the pending-component pool: adding entries, checking upgradability, replaying entries
 * and migrating old-layout components.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.MessageResult;

/**
 * "待更新" 组件池
 */
public interface UpgradingPool {
    /**
     * 增加待更新组件
     */
    void addUpgradingComp(String compId, LocalComponentInfo meta);

    /**
     * 相应compId待更新组件，是否可以更新
     */
    boolean isUpgradable(String compId, String version);


    /**
     * 处理待更新组件
     */
    void processUpgradingComps();
    
    /**
     * Checks one entry's files and applies it, returning success and a reason.
     */
    MessageResult upgradeFromPool(LocalComponentInfo meta);

    void doMigrate();
}
