package meco.core;

import com.android.sdk.common.config.PlaySessionConfigLoader;
import com.android.sdk.common.report.Reporter;
import com.android.sdk.common.task.ComponentProvider;
import com.android.sdk.common.task.TaskDelegate;

/**
 * Host-supplied hooks; InternalMeco.init3 requires config, component provider and reporter to be
 * non-null.
 */
public interface MecoDelegate {
    PlaySessionConfigLoader getConfigDelegate();

    ComponentProvider getComponentProvider();

    TaskDelegate getThreadDelegate();

    Reporter getReporter();

    boolean isSwitchOn(String key);

    void onException(Throwable throwable);
}
