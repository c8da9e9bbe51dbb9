/*
 * Holds the three optional parts of a gray rule (a white list, a black list and a ratio rule) and
 * answers, per id, whether each part matches. A part that was never set reports no hit; otherwise
 * its Boolean answer is unboxed through UnboxGuard.
 */
package com.valdanor.pinduoduo.lego.v8.gray;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

public class GrayRule {
    public static final Integer TYPE_ONE = 1;
    public static final Integer TYPE_TWO = 2;

    private IdSet whiteList;
    private IdSet blackList;
    private RatioRule ratioRule;


    public boolean ratioHit(Long targetId) {
        return ratioRule != null && UnboxGuard.unboxBoolean(ratioRule.matches(targetId));
    }

    public boolean whiteHit(Long targetId) {
        return whiteList != null && UnboxGuard.unboxBoolean(whiteList.contains(targetId));
    }

    public boolean blackHit(Long targetId) {
        return blackList != null && UnboxGuard.unboxBoolean(blackList.contains(targetId));
    }

    public void setWhiteList(IdSet whiteList) {
        this.whiteList = whiteList;
    }

    public void setBlackList(IdSet blackList) {
        this.blackList = blackList;
    }

    public void setRatioRule(RatioRule ratioRule) {
        this.ratioRule = ratioRule;
    }
}
