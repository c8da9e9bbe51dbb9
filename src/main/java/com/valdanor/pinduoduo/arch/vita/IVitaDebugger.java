package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.model.ScanCompInfo;

import java.io.File;
import java.util.List;

/**
 * <p>vita debugger</p>
 * <ul>
 *   <li> get&scan&intercept component change</li>
 *   <li> clear component debug dir by compId</li>
 * </ul>
 */
public interface IVitaDebugger {

    /**
     * Enable&disable vita debugger
     *
     * @param enable toggle vita debugger
     */
    void enable(boolean enable);

    /**
     * is vita debugger enabled
     *
     * @return isEnable vita debugger
     */
    boolean isEnable();

    /**
     * return scan result
     *
     * @param compId           pdd component id
     * @param scanListener     when prepare finished
     *                         will call onPrepared
     * @param downloadListener get raw component
     *                         will call onDownloading
     */
    void setScanResult(String compId, IScanListener scanListener,
                       IDownloadingListener downloadListener);

    /**
     * compId intercept
     *
     * @param compId    pdd component id
     * @param key       query raw component
     * @return          intercepted file real path
     */
    String intercept(String compId, String key);

    /**
     * get all intercept component info
     *
     * @return all intercepted comps info
     */
    List<ScanCompInfo> getAllInterceptedComps();

    /**
     * Install time of a component intercepted by the debugger.
     */
    long getCompInstallTime(String compId);

    /**
     * get vita debugger dir
     */
    File getDebuggerDir();

    /**
     * @param compId pdd component id
     */
    void clear(String compId, IClearListener clearListener);

    /**
     * get component dir
     *
     * @param componentId pdd component id
     * @return component path
     */
    String getComponentDir(String componentId);

    /**
     * Called once scan preparation has finished, as described for setScanResult.
     */
    interface IScanListener {
        void onPrepared();
    }

    /**
     * Registers a callback fired when the set of intercepted components changes.
     */
    void addInterceptCompChangedListener(InterceptCompChangedListener listener);

    void removeInterceptCompChangedListener(InterceptCompChangedListener listener);

    interface InterceptCompChangedListener {
        void onChanged();
    }

    /**
     * Called when the raw component is being fetched, as described for setScanResult.
     */
    interface IDownloadingListener {
        void onDownloading();
    }

    /**
     * clearSuccess reports whether clear removed the debug dir for the component.
     */
    interface IClearListener {
        void onCleared(boolean clearSuccess);
    }
}
