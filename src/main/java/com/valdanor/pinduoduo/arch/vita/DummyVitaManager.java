/*
 * Stands in for VitaManager with overrides that do no work: query methods return null, false, a
 * new empty collection or a newly built object, and action methods return at once. No state is
 * kept, so calls may come in any order and repeated calls give the same result. The constructor is
 * the only place that passes anything on, handing the provider up to VitaManager.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.inner.UpdateStatus;
import com.valdanor.pinduoduo.arch.vita.model.ComponentData;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DummyVitaManager extends VitaManager {
    /**
     * Passes the provider to VitaManager; no method of this class reads from it.
     */
    public DummyVitaManager(IVitaProvider iVitaProvider) {
        super(iVitaProvider);
    }

    @Override
    public File getBaseDirectory() {
        // Returns null, so callers that build paths from the base directory must check for null
        // first.
        return null;
    }

    @Override
    public List<String> getCompIdBySourcePath(String sourcePath) {
        return null;
    }

    @Override
    public VitaComp loadCompSync(String compId) {
        // Returns null for every id, including null, without loading anything.
        return null;
    }

    @Override
    public void checkUpdateAtDelay() {

    }

    @Override
    public void checkUpdateAtDelay(long delayMills) {

    }

    @Override
    public void fetchLatestComps(List<String> compIdList) {

    }

    @Override
    public VitaFetchBuilder fetchBuilder() {
        // Unlike the other methods this returns a working builder: when ids are set, its fetch()
        // still hands a request to the download listener from VitaContext, so fetches made through
        // it are not suppressed.
        return new VitaFetchBuilder();
    }

    @Override
    public void fetchLatestComps(List<String> compIdList, IFetcherListener listener) {

    }

    @Override
    public void fetchLatestComps(List<String> compIdList, String bizType, IFetcherListener listener, boolean autoFetch) {

    }

    @Override
    public void fetchLatestComps(List<String> compIdList, String bizType, IFetcherListener listener, boolean autoFetch, boolean isAsync) {

    }

    @Override
    public void fetchLatestComps(List<String> compIdList, IFetcherListener listener, boolean clearMemAfterInit) {

    }

    @Override
    public List<IVitaComponent> getBackupCompList() {
        return null;
    }

    @Override
    public ComponentData getBackupCompInfo(String compId) {
        return null;
    }

    @Override
    public UpdateStatus getCompUpdatingStatus() {
        // A new UpdateStatus on each call, so a status read from one call never reflects another.
        return new UpdateStatus();
    }

    @Override
    public void init() {

    }

    @Override
    public VitaUriLoader.Builder uriLoadBuilder() {
        // Anonymous builder whose methods do nothing: defaultDirectory returns this so chained
        // calls still work, the list load gives a new empty map, the single load gives null, and
        // the listener form never calls back.
        return new VitaUriLoader.Builder() {
            @Override
            public VitaUriLoader.Builder defaultDirectory(String defaultDirectory) {
                return this;
            }

            @Override
            public void load(List<String> uriList, VitaUriLoader.Listener listener) {

            }

            @Override
            public Map<String, VitaUriFile> load(List<String> uriList) {
                return new HashMap<>();
            }

            @Override
            public VitaUriFile load(String dir) {
                return null;
            }
        };
    }

    @Override
    public Set<String> getBlacklistComps() {
        // A new empty set on each call; addBlacklistComps keeps nothing, so ids added there never
        // show up here.
        return new HashSet<>();
    }

    @Override
    public void removeBlacklistComps(String... compIds) {

    }

    @Override
    public boolean decompressCompOnDemand(String compId, String dirName) {
        // Always false, whatever the id and directory name.
        return false;
    }

    @Override
    public void compFirstHitProcess(String compId, String version, String dirName) {

    }

    @Override
    public void setOnLowStorageListener(long threshold, OnLowStorageListener listener) {

    }

    @Override
    public void setOnLowStorageListener(OnLowStorageListener listener) {

    }

    @Override
    public void addBlacklistComps(String... compIds) {

    }

    @Override
    public void initFakeComps(List<LocalComponentInfo> fakeCompInfoList) {

    }

    @Override
    public void addOnInnerCompUpdateListener(OnInnerCompUpdateListener listener) {

    }

    @Override
    public void removeOnInnerCompUpdateListener(OnInnerCompUpdateListener listener) {

    }

    @Override
    public void addOnCompUpdateListener(OnCompUpdateListener listener) {

    }

    @Override
    public void removeOnCompUpdateListener(OnCompUpdateListener listener) {

    }

    @Override
    public String loadResourcePath(IVitaComponent component, String resourcePath) {
        return null;
    }

    @Override
    public String loadResourcePath(String compId, String resourcePath) {
        return null;
    }

    /**
     * The listener is dropped and never called.
     */
    @Override
    public void addOnVitaInitListener(OnVitaInitListener listener, boolean isMainThread) {

    }

    @Override
    public List<LocalComponentInfo> getAllLocalCompInfo() {
        return new ArrayList<>();
    }

    @Override
    public String getComponentDir(String componentId) {
        return null;
    }

    @Override
    public String[] getComponentFiles(String compId) {
        // Returns a zero-length array rather than null, unlike getComponentDir just above it.
        return new String[0];
    }

}
