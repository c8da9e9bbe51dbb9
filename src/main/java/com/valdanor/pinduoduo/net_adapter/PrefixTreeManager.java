/*
 * Singleton front end to PrefixTree. buildTree parses each pattern string and inserts it at the
 * shared root, and findOriginPath times a lookup, reports it and returns the matching original
 * pattern or null. Both methods turn exceptions into null.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.List;

public class PrefixTreeManager {

    private static final String TAG = "NetAdapter.PrefixTreeManager";

    private PrefixTreeManager() {
    }

    public static PrefixTreeManager getInstance() {
        return PrefixTreeManager.SingletonHolder.INSTANCE;
    }

    public PrefixTree buildTree(List<String> originPathList) {
        if ((originPathList == null) || (NullSafeOps.safeListSize(originPathList) == 0)) {
            Logger.e(TAG, "originPathList null");
            return null;
        }

        try {
            PrefixTree prefixTree = new PrefixTree();
            // A pattern that parsePattern rejects yields a null node; insertNode then returns
            // false, which is only logged, and the build continues with the next path.
            for (String path : originPathList) {
                PrefixTree.PrefixNode prefixNode = prefixTree.parsePattern(path);
                boolean insertResult = prefixTree.insertNode(prefixNode, prefixTree.getRoot());
                Logger.i(TAG, "add path:%s to tree:%b", path, insertResult);
            }
            // Because PrefixTree's root is static, the returned tree also contains every path
            // inserted by earlier builds.
            return prefixTree;
        } catch (Exception e) {
            Logger.e(TAG, "buildPrefixTree error: %s", e.toString());
        }
        return null;
    }


    public String findOriginPath(PrefixTree prefixTree, String inputPath) {
        if (prefixTree == null || TextUtils.isEmpty(inputPath)) {
            Logger.e(TAG, "input params error");
            return null;
        }

        try {
            long startTime = System.currentTimeMillis();
            String matchResult = prefixTree.findOriginPath(inputPath, prefixTree.getRoot());
            // Measured in milliseconds with the wall clock, so very fast lookups show 0.
            long duration = System.currentTimeMillis() - startTime;

            // Reported for misses too, when matchResult is null.
            PrefixTreeReporter.reportFindResult(inputPath, matchResult, duration);
            if (!TextUtils.isEmpty(matchResult)) {
                Logger.i(TAG, "input path:" + inputPath + " find result: " + matchResult + " cost:" + duration);
            }
            return matchResult;
        } catch (Exception e) {
            Logger.e(TAG, "findOriginPath error: %s", e.toString());
        }
        return null;
    }

    /**
     * Class initialization creates INSTANCE once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final PrefixTreeManager INSTANCE = new PrefixTreeManager();
    }
}
