package com.valdanor.station.functional.util;

import com.valdanor.station.functional.ConsumerUtil;

/**
 * The null-tolerant Optional and CollectionOptional of {@link ConsumerUtil} under the name these
 * callers use (Optionals.Optional.of(...)).
 */
public class Optionals extends ConsumerUtil {
}
