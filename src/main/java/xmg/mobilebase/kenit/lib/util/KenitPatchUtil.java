package xmg.mobilebase.kenit.lib.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Patch-install helpers of the kenit library.
 */
public class KenitPatchUtil {

    /**
     * True while the app's patch process (":patch", where a patch is installed) is running: a new
     * patch is then held back until that install ends.
     */
    public static boolean shouldInterceptPatch(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String patchProcess = context.getPackageName() + ":patch";
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (patchProcess.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
