/*
 * Declares the single access point through which Vita's internal modules obtain one another and
 * the host-supplied components they depend on, with one getter per module. Callers ask the
 * provider for a module instead of constructing it themselves, and the implementing class decides
 * whether each instance is created, cached or taken from the host. Only provideVitaClient has a
 * default body, and it builds a fresh DefaultVitaClient on every call.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.VitaUriDebugger;
import com.valdanor.pinduoduo.arch.vita.VitaUriLoader;
import com.valdanor.pinduoduo.arch.vita.VitaUriManager;
import com.valdanor.pinduoduo.arch.vita.client.DefaultVitaClient;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.record.access.VitaAccessRecorder;
import com.valdanor.pinduoduo.arch.vita.record.version.VitaVersionRecorder;
import com.valdanor.pinduoduo.arch.vita.so.VirtualVersions;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

/**
 * 内部模块依赖，有的模块依赖外部的组件，这里统一收口
 */
public interface ModuleProvider {

    /**
     * 索引
     */
    IndexComponentManager indexFileManager();

    /**
     * URI 管理查询
     */
    VitaUriManager vitaUriManager();


    /**
     * Returns the loader for component URIs; the implementation builds it from the URI manager,
     * URI debugger, version control, local info manager and error tracker.
     */
    VitaUriLoader vitaUriLoader();

    /**
     * Returns the debugger for URI loading, which the implementation builds on top of the general
     * vitaDebugger().
     */
    VitaUriDebugger vitaUriDebugger();

    /**
     * Vita 客户端
     */
    default VitaClient provideVitaClient() {
        // 默认返回 DefaultVitaClient
        return new DefaultVitaClient();
    }

    /**
     * 调试信息
     */
    IVitaDebugger vitaDebugger();

    /**
     * 物料组件协议管理器
     */
    LocalCompInfoManager localCompInfoManager();

    /**
     * 物料数据库
     */
    VitaDatabaseProvider vitaDatabaseProvider();

    /**
     * 版本控制器
     */
    VirtualVersions virtualVersions();

    /**
     * 前后台检测
     */
    IForeground foreground();

    /**
     * 版本控制
     */
    VersionControl versionControl();

    /**
     * 是否是低功耗模式
     */
    LowPower lowPower();

    /**
     * 异常跟踪
     */
    ErrorTracker errorTracker();

    /**
     * 组件巡检
     */
    CompPatrolman compPatrolman();

    /**
     * 物料组件文件系统
     */
    ComponentFileSystem compFileSystem();

    /**
     * 组件meta信息更新器
     */
    CompMetaInfoUpdater compMetaInfoUpdater();

    /**
     * 组件使用记录器
     */
    VitaAccessRecorder vitaAccessRecorder();

    /**
     * 组件版本记录器
     */
    VitaVersionRecorder vitaVersionRecorder();

    /**
     * Vita MMKV
     */
    IVitaMMKV sharedMMKV();

    /**
     * Vita 更新器
     */
    VitaUpdater vitaUpdater();

    /**
     * 组件拉取器
     */
    VitaFetcher vitaFetcher();

    /**
     * 首次命中
     */
    FirstHitManager firstHitManager();
}
