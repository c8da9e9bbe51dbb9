/*
 * Builds GrayRule objects from JSON and decides whether an id falls inside one. parseRule reads an
 * optional "rule" object into a RatioRule, and optional "whiteList" and "blackList" arrays into
 * IdSets. isGrayHit combines the three checks, and the black list takes precedence.
 */
package com.valdanor.pinduoduo.lego.v8.gray;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrayRuleParser {
	
	private static Map<String, GrayRule> rulesByKey = new ConcurrentHashMap<String, GrayRule>();

    /**
     * A black-list hit excludes the id whatever else matches. Otherwise a white-list hit or a
     * ratio hit admits it. A null rule admits nothing.
     */
    public static boolean isGrayHit(GrayRule grayRule, Long targetId) {
        return grayRule != null && !grayRule.blackHit(targetId) && (grayRule.whiteHit(targetId) || grayRule.ratioHit(targetId));
    }

    /**
     * Parses the JSON anew on every call.
     */
    public static boolean isGrayHitJson(JSONObject json, Long targetId) {
        GrayRule rule = GrayRuleParser.parseRule(json);
        return isGrayHit(rule, targetId);
    }

    public static GrayRule parseRule(JSONObject json) {
        if (json == null) {
            return null;
        }
        GrayRule rule = new GrayRule();
        // set ratio rule
        JSONObject ratioJson = json.optJSONObject("rule");
        // A RatioRule is attached even when "rule" is absent, and it keeps its default count of
        // 100.
        RatioRule ratioRule = new RatioRule();
        if (ratioJson != null) {
            if (ratioJson.has("count")) {
                ratioRule.setCount(ratioJson.optInt("count"));
            }
            if (ratioJson.has("salt")) {
                ratioRule.setSalt(ratioJson.optString("salt"));
            }
            ratioRule.setStart(ratioJson.optInt("start"));
            // The JSON end is exclusive, while the stored end is inclusive. For example, start 0
            // and end 50 keep buckets 0 through 49, which is half of a 100-bucket count.
            ratioRule.setEnd(ratioJson.optInt("end") - 1);
        }
        rule.setRatioRule(ratioRule);
        // set white list
        JSONArray whiteArray = json.optJSONArray("whiteList");
        if (whiteArray != null) {
            Set<Long> whiteSet = new HashSet<>();
            for (int i = 0; i < whiteArray.length(); i++) {
                // optLong yields 0 for an entry that is not a number, and repeated ids collapse
                // into one set entry.
                whiteSet.add(Long.valueOf(whiteArray.optLong(i)));
            }
            IdSet whiteIdS = new IdSet(whiteSet);
            rule.setWhiteList(whiteIdS);
        }
        // set black list
        JSONArray blackArray = json.optJSONArray("blackList");
        if (blackArray != null) {
            Set<Long> blackSet = new HashSet<>();
            for (int i = 0; i < blackArray.length(); i++) {
                blackSet.add(Long.valueOf(blackArray.optLong(i)));
            }
            IdSet blackIdS = new IdSet(blackSet);
            rule.setBlackList(blackIdS);
        }
        return rule;
    }
}
