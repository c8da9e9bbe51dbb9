/*
 * Gson-mapped server configuration for a liveness session, plus the logic that decides whether it
 * is usable. checkValid runs its checks in order and, once the type checks pass, caches the
 * filtered action list in fasTypes. getFasTypes returns that cache when present and otherwise
 * filters again. Call checkValid first if callers need the cached list and the validity result to
 * agree.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DigestInfo implements Serializable {
    private static final String TAG = "FaceAntiSpoofing.DigestInfo";
    @SerializedName("meta_id")
    public String metaId;
    @SerializedName("liveness_action_list")
    public List<Integer> livenessActionList;
    @SerializedName("liveness_color_list")
    public List<String> livenessColorList;
    @SerializedName("suggest_min_face_ratio")
    public float suggestMinFaceRatio;
    @SerializedName("upload_video")
    public boolean uploadVideo;
    @SerializedName("effect_sec")
    public long effectSec;
    @SerializedName("liveness_type")
    public int livenessType;
    @SerializedName("image_salt")
    public String imageSalt;
    @SerializedName("video_salt")
    public String videoSalt;

    @SerializedName("zip_salt")
    public String zipSalt;
    @SerializedName("person_name")
    public String personName;

    /**
     * Stays null until checkValid gets past its type checks; an early false return leaves it null.
     */
    private List<Integer> fasTypes;

    /**
     * Keeps only non-null actions in the range 1 to 4, in their original order. For example, [0,
     * 2, 5, 3] becomes [2, 3]. For liveness types 1 and 3, that result is then cut to [2].
     */
    private List<Integer> toFaceAntiSpoofingTypeList() {
        List<Integer> actionList = new ArrayList<>();
        if (livenessActionList == null) {
            return actionList;
        }
        // The iterator is raw, hence the cast to Integer on each element.
        Iterator iterator = NullSafeOps.safeListIterator(livenessActionList);
        while (iterator.hasNext()) {
            Integer action = (Integer) iterator.next();
            if (action != null && UnboxGuard.unboxInteger(action) >= 1 && UnboxGuard.unboxInteger(action) <= 4) {
                actionList.add(action);
            }
        }

        // 单一动作类型只保留第一个动作
        if (livenessType == 1 || livenessType == 3) {
            if (NullSafeOps.safeListSize(actionList) > 1) {
                Logger.i(TAG, "[toFaceAntiSpoofingTypeList] liveness type is LIVENESS_TYPE_SINGLE_ACTION, but livenesss action list size is more than one");
                // The first element is copied out of the filtered list into a new, standalone
                // list rather than kept as a subList view.
                actionList = new ArrayList<>(actionList.subList(0, 1));
            }
        }
        return actionList;
    }

    /**
     * Types 2 and 4 are rejected before anything else, and type 3 also needs a non-empty color
     * list. Only then is fasTypes computed, and an empty filtered list still fails.
     */
    public boolean checkValid() {
        if (livenessType == 2 || livenessType == 4) {
            Logger.e(TAG, "[checkValid] liveness type not support");
            return false;
        }
        if (livenessType == 3) {
            if (livenessColorList == null || NullSafeOps.safeListSize(livenessColorList) == 0) {
                Logger.e(TAG, "[checkValid] liveness type flash, but liveness color list empty");
                return false;
            }
        }
        fasTypes = toFaceAntiSpoofingTypeList();
        if (fasTypes.isEmpty()) {
            Logger.e(TAG, "[checkValid] liveness action list empty");
            return false;
        }
        return true;
    }


    /**
     * A cached list has nulls stripped in place before it is returned. Without a cache, each call
     * builds a fresh list and does not store it.
     */
    public List<Integer> getFasTypes() {
        if (fasTypes != null) {
            CollectionUtils.removeNull(fasTypes);
            return fasTypes;
        } else {
            return toFaceAntiSpoofingTypeList();
        }
    }

    /**
     * 获取最后一步动作action
     */
    public int getLastLivenessActionType() {
        if (livenessActionList == null || NullSafeOps.safeListSize(livenessActionList) == 0) {
            return -1;
        }
        return UnboxGuard.unboxInteger(NullSafeOps.safeListGet(livenessActionList, NullSafeOps.safeListSize(livenessActionList) - 1));
    }
}
