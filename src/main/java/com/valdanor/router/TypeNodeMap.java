/*
 * A string-to-string map that also groups keys sharing the same value, so that getTypeNode returns
 * every key registered with a given key's value. put records the first key seen for each value in
 * inverseMap and keeps the group list in typeNodeMap under that first key.
 */
package com.valdanor.router;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TypeNodeMap extends HashMap<String, String> {

    private Map<String, String> inverseMap;
    private Map<String, List<String>> typeNodeMap;

    TypeNodeMap(int initialCapacity) {
        super(initialCapacity);
        this.inverseMap = new HashMap<>(initialCapacity);
        this.typeNodeMap = new HashMap<>(initialCapacity);
    }

    /**
     * Example: put(a,X) then put(b,X) leaves typeNodeMap as a→[a,b]. getTypeNode(b) reads X, finds
     * the first key a, and returns [a,b]. An unknown key returns null.
     */
    List<String> getTypeNode(String key) {
        String type = get(key);
        if (type != null) {
            String typeVal = (String) NullSafeOps.safeMapGet(inverseMap, type);
            if (typeVal != null && NullSafeOps.safeStringLength(typeVal) > 0) {
                return (List<String>) NullSafeOps.safeMapGet(typeNodeMap, typeVal);
            }
        }
        return null;
    }


    @Override
    public String put(String key, String value) {
        List<String> list = new LinkedList<>();
        list.add(key);
        if (inverseMap.containsKey(value)) {
            String type = (String) NullSafeOps.safeMapGet(inverseMap, value);

            // the list may be missing, so check it before adding
            List<String> safeList = (List<String>) NullSafeOps.safeMapGet(typeNodeMap, type);

            if (safeList != null) {
                safeList.add(key);
            }
        } else {
            NullSafeOps.safeMapPut(inverseMap, value, key);
            NullSafeOps.safeMapPut(typeNodeMap, key, list);
        }

        return super.put(key, value);
    }
}
