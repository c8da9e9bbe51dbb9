/*
 * Null-tolerant helpers that deduplicate, filter and test collections in place, logging whenever
 * something is removed.
 */
package com.valdanor.pinduoduo.basekit.util;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class CollectionUtils {
    private static final String TAG = "CollectionUtils";

    /**
     * 去重
     */
    public static <E> List<E> removeDuplicate(List<E> collection) {
        if (collection == null) {
            return null;
        }
        int checkSize = NullSafeOps.safeListSize(collection);
        // LinkedHashSet keeps first occurrences in their original order: [a, b, a, c] becomes [a,
        // b, c], and checkSize 4 against 3 triggers the log.
        LinkedHashSet set = new LinkedHashSet<E>(collection);
        // The caller's own list is rewritten and returned, so it must support clear and addAll.
        collection.clear();
        collection.addAll(set);
        if (checkSize != NullSafeOps.safeListSize(collection)) {
            Logger.i(TAG, "removeDuplicate contains duplicate");
        }
        return collection;
    }

    public static <E> void removeDuplicate(Collection<E> collection1, Collection<E> collection2) {
        if (collection1 == null || collection2 == null) {
            return;
        }
        // Removes from collection2 every element that collection1 contains; collection1 is left
        // untouched, and collection2's iterator must support remove.
        Iterator<E> itr = collection2.iterator();
        while (itr.hasNext()) {
            E value = itr.next();
            if (collection1.contains(value)) {
                itr.remove();
                Logger.i(TAG, "removeDuplicate contains duplicate " + value);
            }
        }

    }

    public static <E> void removeNull(Collection<E> collection) {
        if (collection == null || collection.size() == 0) {
            return;
        }
        Iterator<E> itr = collection.iterator();
        while (itr.hasNext()) {
            E value = itr.next();
            // Only null elements are removed, through the iterator, so the collection must allow
            // removal.
            if (value == null) {
                itr.remove();
                Logger.i(TAG, "removeDuplicate contains null");
            }
        }

    }

    /** True for a null or empty collection. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
