package com.valdanor.pinduoduo.lego.v8.gray;

import java.util.Set;

/**
 * A set of ids in which ANY_ID acts as a wildcard entry.
 */
public class IdSet {
    public static final Long ZERO_ID = 0L;
    public static final Long ANY_ID = -1L;

    private Set<Long> ids;

    public IdSet() {
    }

    public IdSet(Set<Long> ids) {
        this.ids = ids;
    }

    // Matches a listed id, or any id other than ANY_ID when ANY_ID is listed.
    public Boolean contains(Long id) {
        // ZERO_ID is never matched directly, but it still matches the ANY_ID wildcard.
        return (!ZERO_ID.equals(id) && ids.contains(id)) || (!ANY_ID.equals(id) && ids.contains(ANY_ID));

    }
}
