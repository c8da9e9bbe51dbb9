package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

/**
 * Vita component update listener, use to listen vita component update
 * event.
 *
 */
public abstract class OnCompUpdateListener implements LocalCompInfoManager.Listener {

    /**
     * Gets called after vita is removed or expired.
     *
     * @param compId    removed or expired component id.
     * @param version   component version.
     * @param isExpired yes if component is expired.
     */
    public void onCompUninstall(String compId, String version, boolean isExpired) {
    }

    /**
     * Gets called after new vita component is installed.
     *
     * @param compId    installed component id.
     * @param version   component version.
     * @param isVirtual yes if create virtual component info.
     */
    public void onCompInstall(String compId, String version, boolean isVirtual) {
    }

    /**
     * Gets called after component version is updated.
     *
     * @param compId      component id.
     * @param prevVersion prev version.
     * @param currVersion current version.
     * @param isViolent   update flag.
     */
    public void onCompUpgrade(String compId, String prevVersion, String currVersion, boolean isViolent) {
    }

    /**
     * Gets called after vita version is downgrade.
     *
     * @param compId      component id.
     * @param prevVersion prev version.
     * @param currVersion current version.
     * @param isViolent   update flag.
     */
    public void onCompDowngrade(String compId, String prevVersion, String currVersion, boolean isViolent) {
    }

    /**
     * The callbacks below post work to the BS thread pool, so subclass hooks run asynchronously,
     * off the caller's thread. All four share one task name.
     */
    @Override
    public final void onCompAdd(LocalComponentInfo localComponentInfo, boolean isForeground) {
        ThreadPoolManager.getInstance().post(ThreadBiz.BS, "CompUpdateListener#onCompInstall", () -> {
            // The isForeground flag is forwarded as the isVirtual argument.
            onCompInstall(localComponentInfo.getCompId(), localComponentInfo.getCompVersion(), isForeground);
        });
    }

    @Override
    public final void onCompUpgrade(LocalComponentInfo source, LocalComponentInfo target, boolean isForeground) {
        ThreadPoolManager.getInstance().post(ThreadBiz.BS, "CompUpdateListener#onCompInstall", () -> {
            // The isForeground flag is forwarded as isViolent.
            onCompUpgrade(source.getCompId(), source.getCompVersion(), target.getCompVersion(), isForeground);
        });
    }

    @Override
    public final void onCompDowngrade(LocalComponentInfo source, LocalComponentInfo target, boolean isForeground) {
        ThreadPoolManager.getInstance().post(ThreadBiz.BS, "CompUpdateListener#onCompInstall", () -> {
            onCompDowngrade(source.getCompId(), source.getCompVersion(), target.getCompVersion(), isForeground);
        });
    }

    @Override
    public final void onCompRemove(LocalComponentInfo localComponentInfo, boolean isExpired) {
        ThreadPoolManager.getInstance().post(ThreadBiz.BS, "CompUpdateListener#onCompInstall", () -> {
            // The component info is captured by the lambda and read later on the pool thread.
            onCompUninstall(localComponentInfo.getCompId(), localComponentInfo.getCompVersion(), isExpired);
        });
    }
}
