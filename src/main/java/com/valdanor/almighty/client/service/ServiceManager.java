/*
 * Holds the AlmightyClient passed to its constructor and a string-keyed map of AlmightyService
 * objects that starts empty.
 */
package com.valdanor.almighty.client.service;

import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.service.AlmightyService;
import com.valdanor.almighty.service.ServiceMarker;

import java.util.HashMap;
import java.util.Map;

public class ServiceManager implements ServiceMarker {

    private final AlmightyClient environment;
    private Map<String, AlmightyService> services = new HashMap<>();

    public ServiceManager(AlmightyClient environment) {
        this.environment = environment;
    }
}
