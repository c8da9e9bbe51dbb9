/*
 * Keeps a static list of fake name and version pairs and merges them into an update-check comp
 * list. mergeFakeComps returns only the added comps. A fake entry is added when no comp of its
 * name exists, or when the existing comp has a lower version; in that case the existing comp is
 * removed from the caller's list. When ABUtils.isCompSoOptimize is on, fake versions are first
 * raised to a higher blocked version, and every blocked component not already merged is added at
 * its blocked version.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.model.NameVersion;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.arch.vita.versionblock.VersionBlockHelper;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FakeCompHelper {

    /**
     * Shared static state with no synchronization; setFakeComps replaces its whole content.
     */
    private static final List<NameVersion> fakeComps = new ArrayList<>();

    /**
     * Copies the given entries, so later changes to the argument list are not seen. A null
     * argument throws at addAll.
     */
    public static void setFakeComps(List<NameVersion> fakeComps) {
        FakeCompHelper.fakeComps.clear();
        FakeCompHelper.fakeComps.addAll(fakeComps);
    }

    /**
     * Example: comps holds a at 1.0.0 and the fakes hold a at 1.2.0 and b at 2.0.0. Given
     * isVersionLower("1.0.0", "1.2.0") is true, a 1.0.0 is removed from comps and the result holds
     * a 1.2.0 and b 2.0.0.
     */
    public static List<UpdateComp> mergeFakeComps(List<UpdateComp> comps) {
        List<NameVersion> fakeComps = FakeCompHelper.fakeComps;
        // With no fake entries the result is empty, and the blocked-component pass below is
        // skipped as well, even when isCompSoOptimize is on.
        if (NullSafeOps.safeListSize(fakeComps) == 0) {
            return new ArrayList<>(0);
        }

        List<UpdateComp> mergeComps = new ArrayList<>(NullSafeOps.safeListSize(fakeComps));

        Iterator<NameVersion> fakeIterator = NullSafeOps.safeListIterator(fakeComps);
        while (fakeIterator.hasNext()) {
            NameVersion comp = fakeIterator.next();
            if (comp == null) {
                continue;
            }

            if (ABUtils.isCompSoOptimize()) {
                String oldVer = comp.getVersion();
                String newVer = VersionBlockHelper.getInstance().getBlockedVersion(comp.getName());
                // The blocked version is adopted only when it is higher. This modifies the
                // shared fake entry in place.
                if (!TextUtils.isEmpty(newVer) && VitaUtils.isVersionLower(oldVer, newVer)) {
                    Logger.d("Vita.FakeCompHelper", "update so version, so:%s oldVer:%s newVer:%s", comp.getName(), oldVer, newVer);
                    comp.setVersion(newVer);
                }
            }

            UpdateComp updateComp = findComp(comps, comp.getName());
            // A fake entry is skipped when an existing comp of the same name has no lower version.
            // Otherwise the existing comp is removed and the fake entry replaces it.
            if (updateComp != null && !VitaUtils.isVersionLower(updateComp.version, comp.getVersion())) {
                continue;
            }

            // This removal mutates the caller's list, not a copy.
            if (updateComp != null) {
                Logger.d("Vita.FakeCompHelper", "Fake comp has larger version, remove origin comp");
                comps.remove(updateComp);
            }

            Logger.d("Vita.FakeCompHelper",
                    "Add Fake comp to checkUpdate: %s; version: %s",
                    comp.getName(),
                    comp.getVersion());

            mergeComps.add(UpdateComp.ofVersion(comp.getName(), comp.getVersion()));
        }

        // Blocked components already in mergeComps are skipped by uniqueName, so they are not
        // added a second time. The caller's comps list is not consulted in this pass.
        if (ABUtils.isCompSoOptimize()) {
            Set<String> remoteCompSet = new HashSet<>();

            Iterator<UpdateComp> mergeIterator = NullSafeOps.safeListIterator(mergeComps);
            while (mergeIterator.hasNext()) {
                UpdateComp comp = mergeIterator.next();

                if (comp != null) {
                    remoteCompSet.add(comp.uniqueName);
                }
            }

            Iterator<String> keyIterator = NullSafeOps.safeListIterator(VersionBlockHelper.getInstance().listBlockedComponents());
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();

                if (remoteCompSet.contains(key)) {
                    continue;
                }

                String blocks = VersionBlockHelper.getInstance().getBlockedVersion(key);
                if (!TextUtils.isEmpty(blocks)) {
                    Logger.d("Vita.FakeCompHelper", "add fake component by version block: key=%s ver=%s", key, blocks);
                    mergeComps.add(UpdateComp.ofVersion(key, blocks));
                }
            }
        }

        return mergeComps;
    }

    /**
     * Returns null when no comp has that uniqueName.
     */
    public static String getVersionOf(List<UpdateComp> comps, String uniqueName) {
        UpdateComp updateComp = findComp(comps, uniqueName);
        return updateComp != null ? updateComp.version : null;
    }

    /**
     * Compares with TextUtils.equals, so a null compName matches a comp whose uniqueName is null.
     * The list elements must be non-null.
     */
    public static UpdateComp findComp(List<UpdateComp> comps, String compName) {
        if (comps == null || NullSafeOps.safeListSize(comps) <= 0) return null;
        Iterator<UpdateComp> iterator = NullSafeOps.safeListIterator(comps);
        while (iterator.hasNext()) {
            UpdateComp comp = iterator.next();
            if (TextUtils.equals(comp.uniqueName, compName))
                return comp;
        }
        return null;
    }
}
