/*
 * Builds a VitaManagerImpl from the given provider; final, so subclasses cannot replace this
 * factory.
 */
package com.valdanor.pinduoduo.arch.vita;

public abstract class VitaProvider implements IVitaProvider {
    @Override
    public final VitaManager provideVitaManager(IVitaProvider vitaProvider) {
        return new VitaManagerImpl(vitaProvider);
    }
}
