/*
 * Turns stack frames into text and collapses repeated recursive cycles in a list of frame strings.
 * removeRecursion scans the list from the end backwards and keeps a per-string count shared with
 * collectRecursionFrames to detect a cycle. isRecursionRepeat then measures how often the cycle
 * repeats, and the repeats are replaced by one summary line.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.common.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StackTraceUtils {

    /**
     * A string is kept while it has been seen fewer than three times since the last reset; on the
     * third sighting, the run of twice-seen strings from there is taken as the cycle. For [X, A,
     * B, A, B, A, B, A, B], the scan keeps B, A, B, A from the end, finds the cycle [B, A] at
     * index 4, skips it twice to index 0, and returns [X, ".... 2 more (2 StackTraceElements)", A,
     * B, A, B].
     */
    public static List<String> removeRecursion(List<String> itemList) {
        LinkedList<String> strResult = new LinkedList<>();
        if (itemList == null || itemList.isEmpty()) {
            return strResult;
        }

        Log2.debug("Papm.StackUtils", "removeRecursion itemList size: " + NullSafeOps.safeListSize(itemList));
        Map<String, Integer> indexMap = new HashMap<>();
        int itemIndex = NullSafeOps.safeListSize(itemList) - 1;
        while (itemIndex >= 0) {
            String item = NullSafeOps.safeListGet(itemList, itemIndex);
            int curCount = countOccurrences(indexMap, item, 0);
            if (curCount < 2) {
                NullSafeOps.safeMapPut(indexMap, item, curCount + 1);
                // Results are prepended, so the output keeps the input order.
                NullSafeOps.safeListAdd(strResult, 0, item);
                itemIndex--;
                continue;
            }

            // collectRecursionFrames gets a copy of itemIndex and only updates counts, so the scan
            // position moves only in the repeat loop below.
            List<String> recursionFrame = collectRecursionFrames(itemList, itemIndex, indexMap);

            if (!recursionFrame.isEmpty()) {
                // 打印recursionFrame内的信息
                StringBuilder sb = new StringBuilder();
                sb.append("removeRecursion recursionFrame is:\n");
                Iterator listIterator = NullSafeOps.safeListIterator(recursionFrame);
                while (listIterator.hasNext()) {
                    sb.append((String) listIterator.next()).append("\n");
                }
                Log2.debug("Papm.StackUtils", sb.toString());
                // 重复次数
                int recursionRound = 0;
                // The first check always succeeds because the frame was copied from these same
                // positions, so recursionRound is at least 1.
                while (isRecursionRepeat(itemList, itemIndex, recursionFrame)) {
                    recursionRound++;
                    itemIndex -= NullSafeOps.safeListSize(recursionFrame);
                }
                String suppressed = SafeCalls.formatSafely(".... %d more (%d StackTraceElements)", recursionRound, NullSafeOps.safeListSize(recursionFrame));
                NullSafeOps.safeListAdd(strResult, 0, suppressed);
            }

            // Resetting the counts lets the rest of the list be handled afresh. When no frame was
            // found, the same index is revisited with a count of zero and kept, so the loop always
            // advances.
            indexMap.clear();
        }

        return strResult;
    }

    public static String stackTraceToString(StackTraceElement[] elements) {
        if (elements == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();

            for (StackTraceElement frame : elements) {
                sb.append(frame).append("\n");
            }

            return sb.toString();
        }
    }

    private static int countOccurrences(Map<String, Integer> indexMap, String item, int defaultValue) {
        return indexMap.containsKey(item) ? UnboxGuard.unboxInteger((Integer) NullSafeOps.safeMapGet(indexMap, item)) : defaultValue;
    }

    /**
     * Collects consecutive strings, going backwards, that were seen exactly twice, and marks each
     * as three. The run counts as a cycle if it stops on a string already marked three in this run
     * or reaches the list start; stopping on any other count empties it.
     */
    private static List<String> collectRecursionFrames(List<String> itemList, int itemIndex, Map<String, Integer> indexMap) {
        List<String> recursionFrame = new ArrayList<>();
        while (itemIndex >= 0) {
            String item = NullSafeOps.safeListGet(itemList, itemIndex);
            int count = countOccurrences(indexMap, item, 0);
            if (count == 2) {
                recursionFrame.add(item);
                NullSafeOps.safeMapPut(indexMap, item, count + 1);
                itemIndex--;
            } else {
                if (count != 3) {
                    recursionFrame.clear();
                }
                break;
            }
        }
        return recursionFrame;
    }

    /**
     * Matches the frame against the list read backwards from itemIndex, and fails if the list
     * start is reached first.
     */
    private static boolean isRecursionRepeat(List<String> itemList, int itemIndex, List<String> recursionFrame) {
        int i;
        for (i = 0; i < NullSafeOps.safeListSize(recursionFrame); i++) {
            if (itemIndex - i < 0 || !NullSafeOps.safeStringEquals(NullSafeOps.safeListGet(itemList, itemIndex - i), NullSafeOps.safeListGet(recursionFrame, i))) {
                break;
            }
        }

        return i == NullSafeOps.safeListSize(recursionFrame);
    }
}
