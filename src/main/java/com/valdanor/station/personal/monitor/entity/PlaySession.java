/*
 * Tracks one play attempt: the request parameters (start time, operate time, play type, selected
 * time) plus transient timing and error fields that Gson and Java serialization skip. Callers
 * stamp pressTime, playRequestTime, urlResponseTime and playerReadyTime as the flow advances,
 * record errors, then read buildMetrics. reset clears every transient field so the same object can
 * be reused, while the request parameters stay as they were.
 */
package com.valdanor.station.personal.monitor.entity;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.personal.monitor.presenter.player.PlayType;

import java.util.Date;
import java.util.HashMap;

public class PlaySession {
    public String startTime;

    public String operateTime;

    public PlayType playType;

    public Date selectedTime;

    // 按下
    public transient long pressTime = 0;
    // 播放请求响应
    public transient long playRequestTime = 0;
    // 获取地址响应
    public transient long urlResponseTime = 0;
    // 播放器准备完成
    public transient long playerReadyTime = 0;

    /**
     * Zero means no error recorded yet; it is only set through recordFirstErrorCode, so later
     * failures don't overwrite it.
     */
    private transient int firstErrorCode = 0;

    public transient boolean playbackStarted = false;

    public transient String sessionId = "";

    public transient int errorCode = 0;

    public transient String errorMsg = "";

    public PlaySession(String startTime, String operateTime, PlayType playType) {
        this.startTime = startTime;
        this.operateTime = operateTime;
        this.playType = playType;
    }

    public PlaySession(String startTime, String operateTime, PlayType playType, Date selectedTime) {
        this.startTime = startTime;
        this.operateTime = operateTime;
        this.playType = playType;
        this.selectedTime = selectedTime;
    }

    private float playerStartCost() {
        return playerReadyTime - urlResponseTime;
    }

    private float urlFetchCost() {
        return urlResponseTime - pressTime;
    }

    private float queryCost() {
        return playRequestTime - pressTime;
    }

    /**
     * 记录首次失败 errorCode
     */
    public void recordFirstErrorCode(int errorCode) {
        // Once a nonzero code is stored, later calls are ignored; passing 0 leaves the slot open
        // for the next code.
        if (this.firstErrorCode == 0) {
            this.firstErrorCode = errorCode;
        }
    }

    public int getFirstErrorCode() {
        return firstErrorCode;
    }

    /**
     * Each cost is the difference of two stamps and is kept only when it lies in (0, 10000]. For
     * example, pressTime 1000, urlResponseTime 1600 and playerReadyTime 2100 give get_url 600 and
     * player_start 500. An unset stamp yields a negative or very large difference, so that key is
     * left out, and the map may be empty.
     */
    public HashMap<String, Float> buildMetrics() {
        HashMap<String, Float> metrics = new HashMap<>();
        float playerStartCost = playerStartCost();
        if (playerStartCost > 0 && playerStartCost <= 10000) {
            NullSafeOps.safeHashMapPut(metrics, "player_start", playerStartCost);
        }
        float urlFetchCost = urlFetchCost();
        if (urlFetchCost > 0 && urlFetchCost <= 10000) {
            NullSafeOps.safeHashMapPut(metrics, "get_url", urlFetchCost);
        }
        float queryCost = queryCost();
        if (queryCost > 0 && queryCost <= 10000) {
            NullSafeOps.safeHashMapPut(metrics, "get_query", queryCost);
        }
        return metrics;
    }

    public void reset() {
        pressTime = 0;
        playRequestTime = 0;
        urlResponseTime = 0;
        playerReadyTime = 0;
        playbackStarted = false;
        firstErrorCode = 0;
        sessionId = "";

        errorMsg = "";

        errorCode = 0;
    }

    @Override
    public String toString() {
        return "{" + "startTime: " + startTime + ", operateTime: " + operateTime + ", playRequestType: " + playType.getLabel() + ", currentSelectedTime: " + selectedTime + '}';
    }
}
