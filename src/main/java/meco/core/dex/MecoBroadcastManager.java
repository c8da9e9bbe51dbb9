/*
 * Reports a dex path mismatch by broadcasting it inside the app and turning the received broadcast
 * into a metrics report. sendMecoDexPathError puts the actual path, expected path and sending
 * process name into extras of an intent with a fixed action; onReceive reads those same keys back
 * and passes them, tagged dex_path_error, to reportPMM under id 70261.
 */
package meco.core.dex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.common.util.MecoProcessUtils;
import com.android.common.util.ProcessInfo;

import java.util.HashMap;
import java.util.Map;

import meco.logger.MLog;
import meco.statistic.ReportMgr;

public class MecoBroadcastManager extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.i("Meco.MecoBroadcastManager", "onReceive");
        Map<String, String> tags = new HashMap<>();
        tags.put("type", "dex_path_error");
        // An extra that is absent comes back as null and is stored as a null map value.
        tags.put("actual_dex_path", intent.getStringExtra("actual_dex_path"));
        tags.put("expect_dex_path", intent.getStringExtra("expect_dex_path"));
        tags.put("process_name", intent.getStringExtra("process_name"));
        ReportMgr.getInstance().getReporter().reportPMM(70261, tags, null, null);
    }

    public static void sendMecoDexPathError(String actualDexPath, String expectDexPath) {
        MLog.i("Meco.MecoBroadcastManager", "sendMecoDexPathError, actualDexPath: %s, expectDexPath: %s", actualDexPath,
                expectDexPath);
        Intent intent = new Intent("com.android.meco.MECO_DEX_PATH_ERROR");
        intent.putExtra("actual_dex_path", actualDexPath);
        intent.putExtra("expect_dex_path", expectDexPath);
        intent.putExtra("process_name", ProcessInfo.getProcessName(MecoProcessUtils.getContext()));
        // Restricting the intent to the app's own package keeps other apps from receiving it.
        intent.setPackage(MecoProcessUtils.getContext().getPackageName());
        MecoProcessUtils.getContext().sendBroadcast(intent);
    }
}
