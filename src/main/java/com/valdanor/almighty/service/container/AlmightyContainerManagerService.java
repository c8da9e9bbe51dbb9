/*
 * Marker type for the container manager service, with no members.
 */
package com.valdanor.almighty.service.container;

public interface AlmightyContainerManagerService extends AlmightyContainerBaseService {
}
