/*
 * A Plugin that registers the given client as its host, reports a fixed name and the FRAMEWORK
 * scope, and does no work on start.
 */
package com.valdanor.almighty.client.noop;

import com.valdanor.almighty.client.module.AlmightyBaseModule;
import com.valdanor.almighty.plugin.Plugin;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.core.AiMode.AiScope;

/**
 * Container manager that does nothing.
 */
public class EmptyContainerManager extends AlmightyBaseModule implements Plugin {

    public EmptyContainerManager(AlmightyClient host) {
        setHost(host);
    }

    @Override
    public String getName() {
        return "EmptyAlmightyContainerManager";
    }

    @Override
    public AiScope getScope() {
        return AiScope.FRAMEWORK;
    }

    /**
     * Reports false as its start result without doing anything.
     */
    @Override
    protected boolean onStart() {
        return false;
    }
}
