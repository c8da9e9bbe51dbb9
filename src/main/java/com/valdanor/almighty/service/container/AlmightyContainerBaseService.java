/*
 * Common parent type that groups the container services under AlmightyService.
 */
package com.valdanor.almighty.service.container;

import com.valdanor.almighty.service.AlmightyService;

public interface AlmightyContainerBaseService extends AlmightyService {
}
