package com.valdanor.station.functional;

import java.util.Collection;

/**
 * {@link ConsumerUtil.CollectionOptional} under the name these callers use
 * (CollectionOptional.of(...)).
 */
public class CollectionOptional<T> extends ConsumerUtil.CollectionOptional<T> {
    public CollectionOptional(Collection<T> collection) {
        super(collection);
    }
}
