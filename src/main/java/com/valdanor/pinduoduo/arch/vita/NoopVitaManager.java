/*
 * Satisfies VitaManager with methods that change nothing: void methods are empty, and queries
 * return false, -1, null or fresh empty collections, so callers get a consistent answer that
 * nothing is installed. Only the constructor has an effect, passing the config on to VitaManager.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.fs.component2.VitaComp;
import com.valdanor.pinduoduo.arch.vita.inner.DownloadingRegistry;
import com.valdanor.pinduoduo.arch.vita.callback.Verifier;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.NameVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A no-op, placeholder implementation of {@link VitaManager}.
 * <p>
 * This does not update anything.
 */
public class NoopVitaManager extends VitaManager {

    public NoopVitaManager(VitaConfig config) {
        super(config);
    }

    @Override
    public void startup() {
        // No op.
    }

    @Override
    public boolean decompressComponent(String name, String triggerType) {
        // No component is ever decompressed, whatever the name or trigger.
        return false;
    }

    @Override
    public List<LocalComponentInfo> getLocalComps() {
        // A new empty list each call, so callers may modify it without affecting later results.
        return new ArrayList<>();
    }

    @Override
    public void cleanUp() {
        // No op.
    }

    @Override
    public String getCompPathLegacy(String uniqueName) {
        // Null rather than a path, so callers must check before building file paths from it.
        return null;
    }

    @Override
    public VitaComp getComponentFile(String uniqueName) {
        return null;
    }

    @Override
    public String[] getCompFilesLegacy(String componentName) {
        // An empty array, never null, for a component's file list.
        return new String[0];
    }

    @Override
    public DownloadingRegistry getComponentStorage() {
        // A new DownloadingRegistry is built on each call, so no downloading state carries over
        // between calls.
        return new DownloadingRegistry();
    }

    @Override
    public void upgradeComps(List<NameVersion> comps) {
        // No op.
    }

    @Override
    public void fetchCompsWithPolicy(List<String> comps,
                  String option,
                  FetchReporter reporter,
                  boolean allowUseCellularNetwork) {
        // No op.
    }

    @Override
    public void fetchComps(List<String> comps,
                  FetchReporter reporter) {
        // No op.
    }

    @Override
    public void fetchCompsWithOptions(List<String> comps,
                  String option,
                  FetchReporter reporter,
                  boolean allowUseCellularNetwork,
                  boolean compatibilityCheck) {
    }

    @Override
    public int downloadComp(String name, String version, String webUrl, Verifier verifier) {
        // Every download request returns -1 and the verifier is never called.
        return -1;
    }

    @Override
    public Set<String> getAllCompIds() {
        // A new empty set each call, meaning no component ids are known.
        return new HashSet<>();
    }

    @Override
    public void uninstallComps(String... msgHashArray) {
        // No op.
    }

    @Override
    public void clearComps(String... comps) {
        // do nothing
    }

    @Override
    public void registerChangeListenerLegacy(ComponentEventListener listener) {
        // no op
    }

    @Override
    public void preloadComps(List<String> compVrList) {
        // no op
    }

    @Override
    public void setFetchTimeout(long delay) {
        // no op
    }

    @Override
    public void setProcessCallback(ProcessCallback callback) {
        // no op
    }
}
