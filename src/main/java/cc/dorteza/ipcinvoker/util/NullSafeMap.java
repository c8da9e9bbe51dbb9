/*
 * ConcurrentHashMap whose overridden methods turn null keys and values, which the base class
 * rejects with an exception, into no-ops or removals.
 */
package cc.dorteza.ipcinvoker.util;

import java.util.concurrent.ConcurrentHashMap;

public class NullSafeMap<K, V> extends ConcurrentHashMap<K, V> {

    @Override
    public boolean containsValue(Object value) {
        if (value == null) {
            return false;
        }

        return super.containsValue(value);
    }

    @Override
    public V get(Object key) {
        if (key == null) {
            return null;
        }

        return super.get(key);
    }

    @Override
    public V put(K key, V value) {
        if (key == null) {
            return null;
        }

        // Storing null means deletion: put("a", null) after put("a", 1) returns 1 and leaves no
        // entry for "a".
        if (value == null) {
            return super.remove(key);
        }

        return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        if (key == null) {
            return null;
        }

        return super.remove(key);
    }
}
