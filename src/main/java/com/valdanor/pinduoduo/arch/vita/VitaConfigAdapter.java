/*
 * Base for configs whose manager is always a VitaManagerImpl built from the given config.
 */
package com.valdanor.pinduoduo.arch.vita;

public abstract class VitaConfigAdapter implements VitaConfig
{
    @Override
    public final VitaManager createManager(VitaConfig config)
    {
        return new VitaManagerImpl(config);
    }

}
