/*
 * Marker type for the container cache service, with no members.
 */
package com.valdanor.almighty.service.container;

public interface AlmightyContainerCacheService extends AlmightyContainerBaseService {
}
