/*
 * For each locally known component, finds its entry in the pull response and emits one stats event
 * under id 91128. The event tag says whether a newer version is offered (checkNewVersion), none is
 * offered but a local version exists (checkNoNewVersionLocalExist), or none is offered and there
 * is no local version (checkNoNewVersionLocalNotExist). reportCompMetaInfos does the matching; the
 * three private methods only build tag and string maps, log them and pass them to VitaContext's
 * reporter. Each local component yields exactly one event, and response entries with no local
 * counterpart yield none.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RespCompInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompMetaInfoResultReporter {
    public static void reportCompMetaInfos(List<UpdateComp> curComps, boolean autoUpgrade, List<V3RespCompInfo> respCompInfoList) {
        Iterator iterator = NullSafeOps.safeListIterator(curComps);
        while (iterator.hasNext()) {
            UpdateComp comp = (UpdateComp) iterator.next();
            String uniqueName = comp.uniqueName;
            // Set once any response entry's compId matches, whether or not that entry offers a
            // newer version.
            boolean newVersionExist = false;
            // The whole response list is rescanned for every local component, so the cost grows
            // with the product of both list sizes.
            Iterator respIterator = NullSafeOps.safeListIterator(respCompInfoList);
            while (respIterator.hasNext()) {
                V3RespCompInfo compInfo = (V3RespCompInfo) respIterator.next();
                if (!TextUtils.equals(uniqueName, compInfo.compId)) {
                    continue;
                }
                newVersionExist = true;
                // V3RespCompInfo.hasNewVersion decides whether the offered version beats
                // comp.version; a matched entry without a newer version is reported as
                // local-exists even when comp.version is empty.
                if (compInfo.hasNewVersion(comp.version)) {
                    reportNewVersion(compInfo, autoUpgrade);
                } else {
                    reportNoNewVersionLocalExist(uniqueName, comp.version, autoUpgrade);
                }
                // Only the first matching response entry counts; later entries with the same
                // compId are ignored.
                break;
            }

            if (!newVersionExist) {
                // Without a match, an empty or null local version is reported as not existing:
                // version "" gives checkNoNewVersionLocalNotExist, while "1.2.0" gives
                // checkNoNewVersionLocalExist with localVersion 1.2.0.
                if (TextUtils.isEmpty(comp.version)) {
                    reportNoNewVersionLocalNotExist(uniqueName, autoUpgrade);
                } else {
                    reportNoNewVersionLocalExist(uniqueName, comp.version, autoUpgrade);
                }
            }
        }

    }


    private static void reportNewVersion(V3RespCompInfo compInfo, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"compId", CompIdUtils.getCompId(compInfo.compId));
        NullSafeOps.safeMapPut(tagMap,"event", "checkNewVersion");
        NullSafeOps.safeMapPut(tagMap,"autoUpgrade", String.valueOf(autoUpgrade));
        // Both the gray and the release version offered by the response go into the string map,
        // not into the tags.
        NullSafeOps.safeMapPut(stringMap,"newGrayVersion",compInfo.getGrayVersion());
        NullSafeOps.safeMapPut(stringMap,"newReleaseVersion",compInfo.getReleaseVersion());
        Logger.i("Vita.PullPush.CompMetaInfoResultReporter", "checkNewVersion, tagMap : %s, stringMap : %s", tagMap, stringMap);
        VitaContext.getReporter().onDetailedStats(91128, tagMap, stringMap, null, null);
    }

    private static void reportNoNewVersionLocalNotExist(String compId, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeMapPut(tagMap,"event", "checkNoNewVersionLocalNotExist");
        NullSafeOps.safeMapPut(tagMap,"autoUpgrade", String.valueOf(autoUpgrade));
        Logger.i("Vita.PullPush.CompMetaInfoResultReporter", "checkNoNewVersionLocalNotExist, tagMap : %s", tagMap);
        VitaContext.getReporter().onDetailedStats(91128, tagMap, null, null, null);
    }

    private static void reportNoNewVersionLocalExist(String compId, String localVersion, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeMapPut(tagMap,"event", "checkNoNewVersionLocalExist");
        NullSafeOps.safeMapPut(tagMap,"autoUpgrade", String.valueOf(autoUpgrade));
        NullSafeOps.safeMapPut(stringMap,"localVersion", localVersion);
        Logger.i("Vita.PullPush.CompMetaInfoResultReporter", "checkNoNewVersionLocalExist, tagMap : %s, stringMap : %s", tagMap, stringMap);
        VitaContext.getReporter().onDetailedStats(91128, tagMap, stringMap, null, null);
    }


}
