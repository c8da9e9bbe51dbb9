/*
 * Validates business and sub-business names against the PlayScenes enums and writes them onto a
 * PlayControlState. appendVideoTypeSuffix can prefix the page-from id onto a scene name, and
 * isKnownVideoType accepts that prefixed form by suffix match.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControlState;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayScenes;

public class BusinessInfoUtils {
    public static boolean isSupportedBusinessInfo(String businessName, String subBusinessName) {
        // Both checks must pass, and a null name or id fails them.
        return isKnownBusinessInfo(businessName) && isKnownVideoType(businessName, subBusinessName);
    }

    public static void appendVideoTypeSuffix(PlayInfo playModel, PlayControlState param) {
        if (TextUtils.equals(param.getBizType(), PlayScenes.BizScene.BUSINESS_INFO_MOORE_VIDEO.bizName)) {
            // Example: page-from "home" with FIRST_VIDEO's scene name as biz id becomes "home_"
            // plus that name; a second call leaves it alone because the result no longer equals a
            // bare scene name.
            if (playModel.getPageFromId() != null && (TextUtils.equals(param.getBizId(), PlayScenes.PageScene.FIRST_VIDEO.sceneName)
                    || TextUtils.equals(param.getBizId(), PlayScenes.PageScene.NEXT_VIDEO.sceneName)
                    || TextUtils.equals(param.getBizId(), PlayScenes.PageScene.MUSIC_PICT.sceneName)
                    || TextUtils.equals(param.getBizId(), PlayScenes.PageScene.AV_LEGO_VIDEO.sceneName)
            )) {
                param.setBizId(playModel.getPageFromId() + "_" + param.getBizId());
            }
        }
    }

    public static void applyBusinessInfo(String businessName, String subBusinessName, PlayControlState param) {
        // Empty or null names leave the existing values in place.
        if (!TextUtils.isEmpty(businessName)) {
            param.setBizType(businessName);
        }
        if (!TextUtils.isEmpty(subBusinessName)) {
            param.setBizId(subBusinessName);
        }
    }

    private static boolean isKnownBusinessInfo(String bizName) {
        if (bizName == null) return false;
        for (PlayScenes.BizScene bizScene : PlayScenes.BizScene.values()) {
            if (TextUtils.equals(bizScene.bizName, bizName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKnownVideoType(String bizName, String id) {
        if (id == null) {
            return false;
        }
        // For the H5 and lego business names, any id except DEFAULT_NONE's scene name counts as
        // known, with no enum lookup.
        if (TextUtils.equals(bizName, PlayScenes.BizScene.BUSINESS_INFO_H5_VIDEO.bizName) || TextUtils.equals(bizName, PlayScenes.BizScene.BUSINESS_INFO_LEGO_VIDEO.bizName)) {
            return !TextUtils.equals(id, PlayScenes.PageScene.DEFAULT_NONE.sceneName);
        }
        for (PlayScenes.PageScene pageScene : PlayScenes.PageScene.values()) {
            if (TextUtils.equals(pageScene.sceneName, id)) {
                return true;
            }
        }
        // Suffix matching accepts ids prefixed by appendVideoTypeSuffix, such as "home_" followed
        // by FIRST_VIDEO's scene name.
        return id.endsWith(PlayScenes.PageScene.FIRST_VIDEO.sceneName) || id.endsWith(PlayScenes.PageScene.NEXT_VIDEO.sceneName) || id.endsWith(PlayScenes.PageScene.MUSIC_PICT.sceneName) || id.endsWith(PlayScenes.PageScene.AV_LEGO_VIDEO.sceneName);
    }
}
