/*
 * Marker type for the plain container service, with no members.
 */
package com.valdanor.almighty.service.container;

public interface AlmightyContainerService extends AlmightyContainerBaseService {
}
