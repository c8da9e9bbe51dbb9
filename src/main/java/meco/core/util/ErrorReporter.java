/*
 * Returns the experiment config source for the current process: render processes take it from
 * RenderProcessMeco, and every other process takes it from the InternalMeco delegate.
 */
package meco.core.util;

import android.content.Context;

import com.android.meco.core.config.ConfigSource;
import com.android.common.util.MecoProcessUtils;

import meco.core.InternalMeco;
import meco.core.RenderProcessMeco;

public class ErrorReporter {
    public static ConfigSource getAbConfig() {
        Context context = MecoProcessUtils.getContext();
        if (!MecoProcessUtils.isRenderProcess(context)) {
            return InternalMeco.getInstance().getDelegate().getConfigDelegate();
        } else {
            return RenderProcessMeco.getInstance().getConfigDelegate();
        }
    }
}
