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
    public void start() {
        // No op.
    }

    @Override
    public boolean hasComponent(String name, String version) {
        return false;
    }

    @Override
    public List<LocalComponentInfo> getLocalComps() {
        // An empty list rather than null, so callers such as loadCompIndexByDir index nothing and
        // still mark the directory as loaded.
        return new ArrayList<>();
    }

    @Override
    public void triggerUpdate() {
        // No op.
    }

    @Override
    public String getComponentPath(String uniqueName) {
        // Null means no component is available for that name.
        return null;
    }

    @Override
    public VitaComp getVitaComp(String uniqueName) {
        return null;
    }

    @Override
    public String[] listComponentFiles(String componentName) {
        return new String[0];
    }

    @Override
    public DownloadingRegistry getDownloadingRegistry() {
        return new DownloadingRegistry();
    }

    @Override
    public void updateComponents(List<NameVersion> comps) {
        // No op.
    }

    @Override
    public void fetchComponentsWithOption(List<String> comps,
                  String option,
                  FetchReporter reporter,
                  boolean allowUseCellularNetwork) {
        // No op.
    }

    @Override
    public void fetchComponents(List<String> comps,
                  FetchReporter reporter) {
        // No op.
    }

    @Override
    public void fetchComponentsCompat(List<String> comps,
                  String option,
                  FetchReporter reporter,
                  boolean allowUseCellularNetwork,
                  boolean compatibilityCheck) {
    }

    @Override
    public int downloadComponent(String name, String version, String webUrl, Verifier verifier) {
        // Always returns -1, because no download is ever attempted.
        return -1;
    }

    @Override
    public Set<String> getComponentNames() {
        // A new empty set on each call, so callers may modify it.
        return new HashSet<>();
    }

    @Override
    public void onPushMessages(String... msgHashArray) {
        // No op.
    }

    @Override
    public void removeComponents(String... comps) {
        // do nothing
    }

    @Override
    public void addComponentEventListener(ComponentEventListener listener) {
        // no op
    }

    @Override
    public void applyCompVrList(List<String> compVrList) {
        // no op
    }

    @Override
    public void checkUpdateDelayed(long delay) {
        // no op
    }

    @Override
    public void setProcessCallback(ProcessCallback callback) {
        // no op
    }
}
