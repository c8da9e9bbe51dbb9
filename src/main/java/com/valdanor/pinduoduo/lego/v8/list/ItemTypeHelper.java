/*
 * Hands out integer type ids for cell-type strings. The first request for a string takes the next
 * value of a counter, and later requests for the same string return that stored value, so every
 * holder of one helper sees one id per string.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.log.LegoLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ItemTypeHelper {

    static int defaultType = 1;
    /**
     * Ids start at 10, so an id handed out here never equals defaultType.
     */
    private AtomicInteger nextTypeId = new AtomicInteger(10);
    private Map<String, Integer> typeIds = new ConcurrentHashMap<>();

    public int getTypeId(String cellType, int section, int index) {

        if (cellType == null) {
            LegoLog.error("LegoV8ItemTypeHelper", "cellType is empty which is not allowed, please check. section = " + section + ", position = " + index);
            return defaultType;
        }

        if (typeIds.containsKey(cellType)) {
            Integer typeId = NullSafeOps.safeMapGet(typeIds, cellType);
            if (typeId != null) {
                return UnboxGuard.unboxInteger(typeId);
            }
        }

        // A string not seen before takes the current counter value; for example, the first two
        // distinct cell types get 10 and 11.
        int typeId = nextTypeId.getAndIncrement();

        NullSafeOps.safeMapPut(typeIds, cellType, typeId);
        return typeId;
    }

}
