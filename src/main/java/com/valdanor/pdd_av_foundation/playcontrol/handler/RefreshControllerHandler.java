/*
 * Decides whether refreshing the play controller with a new PlayInfo should restart playback, and
 * records the reason in the controller's reporter. handleRefresh checks three cases in order, and
 * the first match wins: an error after an external start, a show ID missing from the current
 * fast-open URLs while playing, and, when the caller asks for quality verification, a small-window
 * change while playing. A collected controller yields false with nothing reported.
 */
package com.valdanor.pdd_av_foundation.playcontrol.handler;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayContext;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.utils.PlayerControllerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.List;

public class RefreshControllerHandler extends BaseHandler {
    public RefreshControllerHandler(PlayContext controller) {
        super(controller);
    }

    /**
     * False when the controller is gone or the model is null; otherwise true only for select type
     * 0 or 2.
     */
    private boolean isSupportedModel(PlayInfo model) {
        PlayContext controller = getController();
        if (controller == null || model == null) {
            return false;
        }
        return model.getSelectType() == 0 ||
                model.getSelectType() == 2;
    }

    /**
     * Substring match against each stream's play URL; a null list or showId gives false. An empty
     * showId would match any non-empty URL, which handleRefresh rules out by requiring a non-empty
     * showId.
     */
    private boolean containsShowId(String showId, List<BitStream> urls) {
        if (urls == null || showId == null) {
            return false;
        }
        Iterator iterator = NullSafeOps.safeIterator(urls);
        while (iterator.hasNext()) {
            String url = ((BitStream) iterator.next()).getPlayUrl();
            if (url != null && !TextUtils.isEmpty(url) && url.contains(showId)) {
                return true;
            }
        }
        return false;
    }

    public boolean handleRefresh(PlayInfo newModel, IParameter parameter) {
        // The parameter must be non-null; this flag gates only the small-window check.
        boolean needVerifyQuality = parameter.getBoolean("bool_need_vertify_quality");
        boolean hasError = false;
        // reported as quit_retry_type: 8 retry after error, 9 showId changed, 10 small window changed
        int reason = 0;
        PlayContext controller = getController();
        if (controller == null) {
            return false;
        }

        PlayerControllerReporter report = controller.getUtils();
        if (controller.getParameter(1012).getBoolean("bool_has_error")
                && controller.getParameter(1084).getBoolean("bool_is_external_started")) {
            PlayerLogger.i("RefreshControllerHandler", tag, "is in error and started, retry");
            hasError = true;
            reason = 8;
        } else {
            // The current model; if it is absent or not a PlayInfo, no check runs and the result
            // is false.
            Object obj = controller.getParameter(1057).getObject("object_get_playmodel");
            if (obj instanceof PlayInfo) {
                PlayInfo oldModel = (PlayInfo) obj;
                if (isSupportedModel(oldModel) && oldModel.isFastOpenUrl()) {
                    String showId = newModel.getShowId();
                    boolean containShowId = containsShowId(showId, oldModel.getAllUrls());
                    PlayerLogger.i("RefreshControllerHandler", tag, "updateShowId: " + showId + " containShowId: " + containShowId + " isPlaying: " + controller.isPlaying());
                    // For example, showId "s2" while playing, with every old URL containing only
                    // "s1", marks reason 9; if any URL contains "s2", nothing is marked.
                    if (!TextUtils.isEmpty(showId) && !containShowId && controller.isPlaying()) {
                        PlayerLogger.i("RefreshControllerHandler", tag, "showId changed, restart");
                        report.putFloat("fast_open_url_invalid", 1f);
                        reason = 9;
                        hasError = true;
                    }
                }

                // Skipped once reason 9 is set, so a show ID change takes precedence over a window
                // change.
                if (!hasError && needVerifyQuality) {
                    PlayerLogger.i("RefreshControllerHandler", tag, "need verity quality");
                    if (newModel.isSmallWindow() != oldModel.isSmallWindow() && controller.isPlaying()) {
                        PlayerLogger.i("RefreshControllerHandler", tag, "refresh while current isSmallWindow " + oldModel.isSmallWindow() + " new: " + newModel.isSmallWindow());
                        hasError = true;
                        reason = 10;
                    }
                }
            }
        }
        // Reported only when a restart is chosen; quit_retry_type receives the reason code as a
        // float.
        if (hasError) {
            report.putFloat("retry_play", 1f);
            report.putFloat("quit_retry_type", reason);
        }
        return hasError;
    }
}
