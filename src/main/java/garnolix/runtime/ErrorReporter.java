/*
 * Hands the Meco core four collaborators, which are passed in once through the constructor and
 * returned unchanged by the getters. It treats a core version as switched on only when one config
 * center enables it and the other does not disable it. On an exception it first switches the
 * running kernel to the system WebView, then reports the cause and the leading stack frames
 * through the injected reporter.
 */
package garnolix.runtime;

import com.android.meco.common.WebViewType;
import com.android.meco.core.config.ConfigSource;
import com.android.meco.base.provider.MecoComponentProvider;
import com.android.meco.core.provider.MecoApiProvider;
import com.android.meco.core.track.MecoReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import meco.core.MecoDelegate;
import garnolix.config.MecoConfigCenter;
import garnolix.config.MecoMonicaCenter;
import garnolix.impl.BrowserMecoImpl;

public class ErrorReporter implements MecoDelegate {

    private final MecoComponentProvider config;
    private final MecoApiProvider logger;
    private final MecoReporter reporter;
    private final ConfigSource kernelInfo;

    public ErrorReporter(MecoComponentProvider config, MecoApiProvider logger, MecoReporter reporter, ConfigSource kernelInfo) {
        this.config = config;
        this.logger = logger;
        this.reporter = reporter;
        this.kernelInfo = kernelInfo;
    }

    @Override
    public boolean isSwitchOn(String s) {
        // Either center alone can turn a version off: it must be enabled in MecoConfigCenter and
        // also not disabled in MecoMonicaCenter.
        return MecoConfigCenter.getInstance().isMecoCoreVersionEnabled(s) && !MecoMonicaCenter.getInstance().isMecoCoreVersionDisabled(s);
    }

    @Override
    public ConfigSource getConfigDelegate() {
        return kernelInfo;
    }

    @Override
    public MecoComponentProvider getComponentProvider() {
        return config;
    }

    @Override
    public MecoApiProvider getThreadDelegate() {
        return logger;
    }

    @Override
    public MecoReporter getReporter() {
        return reporter;
    }

    @Override
    public void onException(Throwable e) {
        // 设置成系统webview模式
        BrowserMecoImpl.getInstance().setRunningKernel(WebViewType.SYSTEM);

        // 上报异常信息
        Map<String, String> attributes = new HashMap<String, String>();
        // error_msg is added only when a cause exists, so a throwable with no cause is reported
        // with an empty attribute map.
        if (e.getCause() != null) {
            attributes.put("error_msg", e.getCause().toString());
        }
        Map<String, String> value = new HashMap<String, String>();
        // copyOf pads with null when the trace is shorter. For example, a three-frame trace prints
        // as those three frames followed by three "null" entries.
        value.put("stacktrace", Arrays.toString(Arrays.copyOf(e.getStackTrace(), 6)));// 只取前6行
        reporter.reportPMM(91256, attributes, value, null);
    }
}
