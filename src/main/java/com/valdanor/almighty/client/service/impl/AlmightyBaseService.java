/*
 * Abstract base for AlmightyService implementations that stores the AlmightyClient given through
 * setEnvironment; the field is null until that call.
 */
package com.valdanor.almighty.client.service.impl;

import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.service.AlmightyService;

public abstract class AlmightyBaseService implements AlmightyService {

    private AlmightyClient environment;

    public void setEnvironment(AlmightyClient environment) {
        this.environment = environment;
    }

}
