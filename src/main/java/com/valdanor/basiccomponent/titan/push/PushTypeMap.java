/*
 * Translates between legacy action ids and bizType numbers through two fixed tables that are exact
 * inverses. It also answers whether an action id or an inbox type belongs to the legacy sets. A
 * number missing from a table passes through unchanged. Inbox types and bizTypes are the same
 * number.
 */
package com.valdanor.basiccomponent.titan.push;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.HashMap;

public class PushTypeMap {
    /**
     * Every entry here has its reverse in actionIdToBizTypeMap; change both tables together, or a
     * round trip through both conversions returns a different number.
     */
    private static final HashMap<Integer, Integer> bizTypeToActionIdMap = new HashMap<Integer, Integer>() {{
        put(14, 1);
        put(15, 2);
        put(16, 3);
        put(17, 4);
        put(18, 5);
        put(19, 6);
        put(20, 7);
        put(21, 8);
        put(23, 9);
        put(24, 13);
    }};

    private static final HashMap<Integer, Integer> actionIdToBizTypeMap = new HashMap<Integer, Integer>() {{
        put(1, 14);
        put(2, 15);
        put(3, 16);
        put(4, 17);
        put(5, 18);
        put(6, 19);
        put(7, 20);
        put(8, 21);
        put(9, 23);
        put(13, 24);
    }};

    /**
     * Example: actionId 13 returns 24 and actionId 9 returns 23; an id not in the table, such as
     * 30, comes back as 30.
     */
    public static int actionId2BizType(int actionId) {
        if (actionIdToBizTypeMap.containsKey(actionId)) {
            Integer bizType = (Integer) NullSafeOps.safeHashMapGet(actionIdToBizTypeMap, actionId);
            if (bizType != null) {
                return UnboxGuard.unboxInteger(bizType);
            }
        }

        // Fallback for unmapped ids, so a caller cannot tell an unmapped id from a mapped one by
        // the result alone.
        return actionId;
    }

    /**
     * Example: bizType 24 returns 13; bizType 22 is not in the table and returns 22.
     */
    public static int bizType2ActionId(int bizType) {
        if (bizTypeToActionIdMap.containsKey(bizType)) {
            Integer actionId = (Integer) NullSafeOps.safeHashMapGet(bizTypeToActionIdMap, bizType);
            if (actionId != null) {
                return UnboxGuard.unboxInteger(actionId);
            }
        }

        return bizType;
    }

    /**
     * True only for the ten keys of actionIdToBizTypeMap: 1 to 9 and 13.
     */
    public static boolean isOldActionId(int actionId) {
        return actionIdToBizTypeMap.containsKey(actionId);
    }

    public static boolean isOldInboxType(int type) {
        return oldInboxTypes.containsKey(type);
    }

    /**
     * Used only as a set: each key maps to itself, and only containsKey is ever read.
     */
    private static final HashMap<Integer, Integer> oldInboxTypes = new HashMap<Integer, Integer>() {{
        put(1, 1);
        put(2, 2);
        put(3, 3);
        put(4, 4);
        put(5, 5);
        put(6, 6);
        put(7, 7);
        put(8, 8);
        put(9, 9);
        put(10, 10);
        put(11, 11);
        put(12, 12);
        put(13, 13);
        put(41, 41);
        put(1001, 1001);
    }};

    /**
     * Identity mapping: an inbox type and its bizType are the same number.
     */
    public static int bizType2InboxType(int bizType) {
        return bizType;
    }

    public static int inboxType2BizType(int inboxType) {
        return inboxType;
    }
}
