package com.valdanor.station.functional.optional;

import com.valdanor.station.functional.ConsumerUtil;

/**
 * {@link ConsumerUtil.Optional} under the name these callers use (OptionalValue.of(...)).
 */
public class OptionalValue<T> extends ConsumerUtil.Optional<T> {
    public OptionalValue(T value) {
        super(value);
    }
}
