/*
 * Pair of two strings with value equality, compared and hashed field by field.
 */
package com.valdanor.pinduoduo.arch.vita.key;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class StringPair {
    /**
     * Protected and not final, so subclasses can change them; changing a pair while it is a hash
     * key changes its hash.
     */
    protected String first;
    protected String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StringPair stringPair = (StringPair) obj;
        return NullSafeOps.safeStringEquals(this.first, stringPair.first) && NullSafeOps.safeStringEquals(this.second, stringPair.second);
    }

    /**
     * Order matters here: the hash is 31 times the first string's hash plus the second's, e.g.
     * hashes 2 and 5 give 67, and swapped they give 157.
     */
    @Override
    public int hashCode() {
        return (NullSafeOps.safeStringHashCode(this.first) * 31) + NullSafeOps.safeStringHashCode(this.second);
    }
}
