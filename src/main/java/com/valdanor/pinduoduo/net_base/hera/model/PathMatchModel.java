/*
 * Matches request paths against a list read from a JSON array of strings. Entries containing "{0}"
 * become templates, and all other non-empty entries go into a hash set for exact lookup.
 * isPathMatch checks the set first, then hands the templates to ApiUtils.isApiMatch. Both parsers
 * return a non-null model, which is empty for null or invalid input and partly filled if an error
 * stops the loop.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.util.ApiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

/**
 * <p>path匹配
 */
public class PathMatchModel {
    private static final String TAG = "PathMatchModel";
    private HashSet<String> sets = new HashSet<>();
    private List<String> patternLists = new ArrayList<>();

    /**
     * Entries read before an exception are kept, and the partly filled model is returned.
     */
    public static PathMatchModel parseJsonArrayForPathMatchModel(JSONArray jsonArray) {
        PathMatchModel pathMatchModel = new PathMatchModel();
        if (jsonArray != null) {
            try {
                for (int i = 0, len = jsonArray.length(); i < len; i++) {
                    final String path = jsonArray.optString(i, null);
                    // Missing or empty entries are skipped, so they never match anything.
                    if (!TextUtils.isEmpty(path)) {
                        if (path.contains("{0}")) {
                            pathMatchModel.patternLists.add(path);
                        } else {
                            pathMatchModel.sets.add(path);
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.e(TAG, "parseJsonForPathMatchModel:%s", NullSafeOps.safeThrowableMessage(e));
            }
        }
        return pathMatchModel;
    }

    /**
     * Same splitting as the JSONArray variant, but the string is parsed first. Malformed JSON is
     * logged and gives an empty model that matches nothing.
     */
    public static PathMatchModel parseJsonForPathMatchModel(String data) {
        PathMatchModel pathMatchModel = new PathMatchModel();
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0, len = jsonArray.length(); i < len; i++) {
                    final String path = jsonArray.optString(i, null);
                    if (!TextUtils.isEmpty(path)) {
                        if (path.contains("{0}")) {
                            pathMatchModel.patternLists.add(path);
                        } else {
                            pathMatchModel.sets.add(path);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "parseJsonForPathMatchModel:%s", NullSafeOps.safeThrowableMessage(e));
        }
        return pathMatchModel;
    }

    /**
     * E.g. with set {"/api/a"} and template "/api/user/{0}", "/api/a" hits the set, "/api/user/42"
     * is matched by the template, and a null or empty target is false.
     */
    public boolean isPathMatch(String target) {
        if (!TextUtils.isEmpty(target)) {
            if (sets.contains(target)) {
                return true;
            }
            if (NullSafeOps.safeListSize(patternLists) > 0) {
                return ApiUtils.isApiMatch(target, patternLists);
            }
        }
        return false;
    }
}
