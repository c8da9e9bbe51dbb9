/*
 * Holds a component id and version pair with value equality, so equal pairs can be used as map
 * keys or set members.
 */
package com.valdanor.pinduoduo.arch.vita.base;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class CompIdVer {
    protected String compId;
    protected String version;

    public CompIdVer(String compId, String version) {
        this.compId = compId;
        this.version = version;
    }

    public String getCompId() {
        return compId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Equal only to an object of exactly the same runtime class, so a subclass instance never
     * equals a base instance with the same fields. Both fields are compared null-tolerantly
     * through SafeCalls.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        CompIdVer that = (CompIdVer) obj;

        if (!SafeCalls.equals(compId, (Object) that.compId)) return false;
        return SafeCalls.equals(version, (Object) that.version);
    }

    /**
     * Combines the two field hashes as 31 * hash(compId) + hash(version), matching the fields
     * compared in equals.
     */
    @Override
    public int hashCode() {
        int result = SafeCalls.hashCode(compId);
        result = 31 * result + SafeCalls.hashCode(version);
        return result;
    }
}
