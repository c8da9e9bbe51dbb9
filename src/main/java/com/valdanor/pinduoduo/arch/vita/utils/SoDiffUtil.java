/*
 * Helpers for so diff updates: one extracts the "virtualVersion" string from patch-info JSON, the
 * other clears the flat so diff flag on update entries whose unique name is not in the manager's
 * virtual version map.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SoDiffUtil {

  public static String parseVirtualVersion(String patchesInfo) {
    if (!TextUtils.isEmpty(patchesInfo)) {
      try {
        JSONObject jsonObject = new JSONObject(patchesInfo);
        String virtualVersion = jsonObject.optString("virtualVersion");
        // optString returns an empty string for a missing key, so a missing or empty value and
        // malformed JSON all give null.
        return !TextUtils.isEmpty(virtualVersion) ? virtualVersion : null;
      } catch (Exception e) {
        Logger.e("SoDiffUtils", "parseVirtualVersion", e);
      }
    }
    return null;
  }

  public static void filterUpdateComps(List<UpdateComp> updateComps,
      VirtualVersionManager manager) {
    // updateComps must be non-null; an empty list returns before the manager's map is fetched.
    if (updateComps.isEmpty()) {
      return;
    }

    Map<String, String> map = manager.getVirtualVersionMap();
    Iterator iterator = NullSafeOps.safeListIterator(updateComps);
    while (iterator.hasNext()) {
      UpdateComp updateComp = (UpdateComp) iterator.next();
      if (updateComp == null) {
        continue;
      }

      // The flag can only be cleared here, never set: true stays true only when the map has the
      // component's unique name, and false stays false.
      updateComp.flatSoDiff = updateComp.flatSoDiff && map.containsKey(updateComp.uniqueName);
    }
  }

}
