/*
 * Holds the table from data class to adapter class that the parser looks up and instantiates. The
 * static block fills it when the class is first loaded, so the first lookup already sees the four
 * entries.
 */
package com.valdanor.mobile.pddjson;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItemTypeAdapter;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpTrackConfigAdapter;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpTrackConfigModel;
import com.valdanor.pinduoduo.arch.config.internal.store.ExpItemAdapter;
import com.valdanor.pinduoduo.arch.config.internal.store.ExpItemWrapperAdapter;

import java.util.HashMap;

public class ParserRegistry {
    // 数据类 -> 解析器类
    public static final HashMap<Class<?>, Class<?>> MAPPINGS = new HashMap<>();
    static {
        initMappings();
    }

    public static void initMappings() {
        // Each adapter must be a JsonAdapter with a no-argument constructor, since the parser
        // creates it with newInstance and casts it.
        NullSafeOps.safeHashMapPut(MAPPINGS, ABItem.class, ABItemTypeAdapter.class);

        NullSafeOps.safeHashMapPut(MAPPINGS, AbExpTrackConfigModel.class, AbExpTrackConfigAdapter.class);

        NullSafeOps.safeHashMapPut(MAPPINGS, AbExpPairs.ExpItemWrapper.class, ExpItemWrapperAdapter.class);
        NullSafeOps.safeHashMapPut(MAPPINGS, AbExpPairs.ExpItem.class, ExpItemAdapter.class);
    }

    /**
     * Returns null for unregistered classes, which sends the parser down its fallback path.
     */
    public static Class<?> getAdapter(Class<?> dataClazzArg) {
        return (Class<?>) NullSafeOps.safeHashMapGet(MAPPINGS, dataClazzArg);
    }
}
