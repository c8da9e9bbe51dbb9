package garnolix.setup;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.common.util.MecoProcessUtils;

import meco.logger.MLog;

/**
 * First step of the web runtime in every process, before RuntimeDispatcher.init: records the
 * process's context for the kernel code, and gives each process other than the main one its own
 * WebView data directory (the platform refuses to share one directory between processes from
 * API 28 on).
 */
public class MecoSetup {
    private static final String TAG = "Meco.MecoSetup";

    public static void init(String processSuffix, boolean isMainProcess, Context context) {
        MecoProcessUtils.setContext(context);
        if (!isMainProcess && !TextUtils.isEmpty(processSuffix) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                android.webkit.WebView.setDataDirectorySuffix(processSuffix);
            } catch (IllegalStateException e) {
                MLog.w(TAG, "init: data directory already chosen for this process", e);
            }
        }
        MLog.i(TAG, "init: process suffix %s, main process %b", processSuffix, isMainProcess);
    }
}
