/*
 * Value key of a component id, a version and an enabled flag, for use in hash-based collections.
 * The fields are final, so a key's hash stays stable.
 */
package com.valdanor.pinduoduo.arch.vita.key;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Objects;

public class ComponentKey {
    private final boolean enabled;
    private final String compId;
    private final String version;

    public ComponentKey(String compId, String version, boolean enabled) {
        this.compId = compId;
        this.version = version;
        this.enabled = enabled;
    }

    /**
     * Equal only for the exact same class with the same flag and matching strings, so a subclass
     * instance never equals a plain ComponentKey.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ComponentKey componentKey = (ComponentKey) obj;
        return this.enabled == componentKey.enabled && NullSafeOps.safeStringEquals(this.compId, componentKey.compId) && NullSafeOps.safeStringEquals(this.version, componentKey.version);
    }

    /**
     * Hashes the same three fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.compId, this.version, Boolean.valueOf(this.enabled));
    }
}
