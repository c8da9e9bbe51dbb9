/*
 * Handles a player error whose extra code matches one fixed value by asking a registered JSON
 * request handler to refresh the source. It reads the core session's data source and the handler
 * stored under key 1 in the controller's handler map. It packs the source's origin URL, feed id
 * and page origin into a JSON object and passes it on with an empty response callback. The refresh
 * switch is read per instance and defaults to true.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import android.os.Bundle;
import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.datasource.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerSession;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.controller.handler.JsonRequestHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpForbiddenRetry implements RunnableRetryHandler, RetryTracker {

    private InnerPlayController controller;
    private Runnable refreshCallback;
    private String tag = "" + NullSafeOps.safeObjectHashCode(this);
    private int retryCount;
    private long totalTime;
    private long startTime;

    private final boolean refreshOn403 = BoolConfigShell.getInstance().getBoolean("ab_play_control_refresh_when_403", true);

    public HttpForbiddenRetry(InnerPlayController controller, Runnable refreshCallback) {
        this.controller = controller;
        this.refreshCallback = refreshCallback;
    }

    @Override
    public void reset() {
        retryCount = 0;
        startTime = 0;
        totalTime = 0;
    }

    @Override
    public boolean retry(int what, Bundle bundle, Runnable switchCallback) {
        PlayerSession session = controller.getCorePlayer();
        BitStream curStream = controller.getCurrentBitStream();
        Map<Integer, JsonRequestHandler> jsonCallbacks = controller.getPlayerHandlers();
        // All four conditions must hold; a Bundle without extra_code yields 0 and never matches,
        // and when canRetry is false nothing is sent.
        boolean canRetry = null != session && null != bundle && refreshOn403 &&
                bundle.getInt("extra_code") == -858797304;
        if (canRetry) {
            final DataSource dataSource = session.getPlayerState().getDataSource();
            JsonRequestHandler requestHandler = (JsonRequestHandler) NullSafeOps.safeMapGet(jsonCallbacks, 1);
            // Returns false although the code matched, treating the error as not handled when
            // either piece is missing.
            if (null == dataSource || null == requestHandler) {
                return false;
            }
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("origin_url", dataSource.getOriginUrl());
                eventData.put("feed_id", dataSource.getFeedId());
                eventData.put("page_from", dataSource.getPlayerPageFrom());
            } catch (JSONException e) {
                PlayerLogger.e("HttpForbiddenManager", tag, e.getMessage());
            }
            requestHandler.handle(eventData, new JsonRequestHandler.ResponseCallback() {
            });
        }
        // true here means the request was handed to the handler, not that a refresh finished; the
        // response callback has no methods to report back.
        return canRetry;
    }

    @Override
    public void onRetryComplete() {

    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void pauseTimer() {
        if (this.startTime != 0) {
            this.totalTime += SystemClock.elapsedRealtime() - this.startTime;
            this.startTime = 0;
        }
    }

    @Override
    public long getTotalTime() {
        return totalTime;
    }
}
