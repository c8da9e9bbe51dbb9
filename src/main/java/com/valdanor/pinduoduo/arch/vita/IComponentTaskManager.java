package com.valdanor.pinduoduo.arch.vita;

/**
 * <p>
 * Class manage component customized tasks.
 * </p>
 */
public interface IComponentTaskManager {
    /**
     * Init interface of {@link IComponentTaskManager}
     */
    void onCreate(VitaManager vitaManager);
}
