/*
 * In-memory StringResolver kept in insertion order; its data lasts only as long as this object.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class MemoryStorage implements StringResolver {
    private LinkedHashMap<String, String> map = new LinkedHashMap<>();

    public MemoryStorage() {
    }

    /**
     * Returns the key, not the value, at position index by walking the key iterator. Example: keys
     * a, b, c give b for index 1 and null for 3. Re-putting a key keeps its position; a removal
     * shifts later indices down.
     */
    @Override
    public String getStringById(int index) {
        if (index < 0 || index >= map.size()) {
            return null;
        }
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext() && index > 0) {
            it.next();
            index--;
        }
        return it.hasNext() && index == 0 ? it.next() : null;
    }

    @Override
    public String getStringByKey(String key) {
        return map.get(key);
    }

    @Override
    public void putString2(String key, String value) {
        map.put(key, value);
    }

    @Override
    public void removeKey(String key) {
        map.remove(key);
    }

    @Override
    public void clearAll() {
        map.clear();
    }
}
