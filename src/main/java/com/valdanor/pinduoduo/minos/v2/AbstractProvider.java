/*
 * Base provider that pins the task reader to the DefaultTaskReader singleton and the config to
 * MinosConfig.get(). Readiness comes from the idle monitor that the subclass supplies.
 */
package com.valdanor.pinduoduo.minos.v2;

import com.valdanor.pinduoduo.minos.v2.config.MinosConfig;
import com.valdanor.pinduoduo.minos.v2.reader.DefaultTaskReader;

public abstract class AbstractProvider implements Minos.Provider {
    @Override
    public final TaskReader getTaskReader() {
        return DefaultTaskReader.getInstance();
    }

    @Override
    public MinosConfig getConfig() {
        return MinosConfig.get();
    }

    /**
     * Scores are updated only while the app is in the foreground.
     */
    @Override
    public Minos.Environment getEnvironment() {
        // Foreground state is queried afresh on every isReady call.
        return () -> getIdleMonitor().isForeground();
    }
}
