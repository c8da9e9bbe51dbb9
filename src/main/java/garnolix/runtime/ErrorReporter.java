package garnolix.runtime;

import com.android.meco.common.WebViewType;
import com.android.meco.common.config.ConfigDelegate;
import com.android.meco.common.delegate.ImageTask;
import com.android.meco.common.delegate.ThreadDelegate;
import com.android.meco.common.report.Reporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import meco.core.MecoDelegate;
import garnolix.config.MecoConfigCenter;
import garnolix.config.MecoMonicaCenter;
import garnolix.impl.BrowserMecoImpl;

/**
 * Delegate handed to the Meco core; besides supplying its dependencies it forces the system kernel
 * when the core reports an exception.
 */
public class ErrorReporter implements MecoDelegate {

    private final ImageTask config;
    private final ThreadDelegate logger;
    private final Reporter reporter;
    private final ConfigDelegate kernelInfo;

    public ErrorReporter(ImageTask config, ThreadDelegate logger, Reporter reporter, ConfigDelegate kernelInfo) {
        this.config = config;
        this.logger = logger;
        this.reporter = reporter;
        this.kernelInfo = kernelInfo;
    }

    @Override
    public boolean isSwitchOn(String s) {
        // A version is enabled only if one config center allows it and the other does not disable
        // it; either one alone can turn it off.
        return MecoConfigCenter.getInstance().isMecoCoreVersionEnabled(s) && !MecoMonicaCenter.getInstance().isMecoCoreVersionDisabled(s);
    }

    @Override
    public ConfigDelegate getConfigDelegate() {
        return kernelInfo;
    }

    @Override
    public ImageTask getComponentProvider() {
        return config;
    }

    @Override
    public ThreadDelegate getThreadDelegate() {
        return logger;
    }

    @Override
    public Reporter getReporter() {
        return reporter;
    }

    @Override
    public void onException(Throwable e) {
        // 设置成系统webview模式
        BrowserMecoImpl.getInstance().setRunningKernel(WebViewType.SYSTEM);

        // 上报异常信息
        Map<String, String> attributes = new HashMap<String, String>();
        // The cause is optional; without it only the stack trace is reported.
        if (e.getCause() != null) {
            attributes.put("error_msg", e.getCause().toString());
        }
        Map<String, String> value = new HashMap<String, String>();
        // copyOf pads with nulls when the trace has fewer than six frames, so the report may
        // contain "null" entries.
        value.put("stacktrace", Arrays.toString(Arrays.copyOf(e.getStackTrace(), 6)));// 只取前6行
        // The kernel switch above happens first, so it applies even if reporting fails.
        reporter.reportPMM(91256, attributes, value, null);
    }
}
