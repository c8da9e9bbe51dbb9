/*
 * Host-supplied contract passed to InternalMeco.init3, which rejects a null config, component
 * provider or reporter; getThreadDelegate also feeds MecoThreads.
 */
package meco.core;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.track.MecoReporter;
import com.android.meco.base.provider.MecoComponentProvider;
import com.android.meco.core.provider.MecoApiProvider;

public interface MecoDelegate {
    ConfigSource getConfigDelegate();

    MecoComponentProvider getComponentProvider();

    MecoApiProvider getThreadDelegate();

    MecoReporter getReporter();

    boolean isSwitchOn(String key);

    void onException(Throwable throwable);
}
