/*
 * Small helpers around the loaded core. One reads the latest Java exception report from a core
 * class loader by reflection, one compares version strings as semantic versions, and one reports
 * whether the core can run, which here means the process is 64-bit. ProcessType pairs each process
 * kind with a lowercase name string.
 */
package meco.core.util;

import android.text.TextUtils;

import com.android.common.util.ProcessInfo;
import com.android.common.util.ReflectionUtil;
import com.android.common.util.StringHelper;
import com.android.meco.base.version.SemanticVersion;

import java.lang.reflect.InvocationTargetException;

import meco.logger.MLog;

public class CompVersionComparator {

    public enum ProcessType {
        BROWSER_PROCESS("browser_process"),
        RENDER_PROCESS("render_process");

        public String processName;
        ProcessType(String name) {
            this.processName = name;
        }
    }

    /**
     * Calls a static no-argument method on a class loaded through the given loader and turns the
     * result into a string. Each of the four reflection failures is logged and leaves the empty
     * string as the result, so callers cannot tell a failure from an empty report.
     */
    public static String getJavaExceptionInfo(ClassLoader classLoader) {
        String javaException = "";
        try {
            java.lang.Class<?> report = classLoader
                    .loadClass("org.chromium.base.JavaExceptionReporter");
            Object result = ReflectionUtil.invokeMethod(null, report,
                    "getLatestJavaExceptionInfo", new Class<?>[0], new Object[0]);
            javaException = StringHelper.toStringSafe(result);
        } catch (NoSuchMethodException e) {
            MLog.e("Meco.MecoCoreUtil", "getJavaException: relfect invoke JavaExceptionReporter failed", e);
        } catch (InvocationTargetException e) {
            MLog.e("Meco.MecoCoreUtil", "getJavaException: relfect invoke JavaExceptionReporter failed", e);
        } catch (IllegalAccessException e) {
            MLog.e("Meco.MecoCoreUtil", "getJavaException: relfect invoke JavaExceptionReporter failed", e);
        } catch (ClassNotFoundException e) {
            MLog.e("Meco.MecoCoreUtil", "getJavaException: relfect invoke JavaExceptionReporter failed", e);
        }
        return javaException;
    }

    /**
     * Identical strings, two nulls included, return 0 without parsing. Otherwise the result comes
     * from SemanticVersion.compareTo and is negative when version1 is the lower version.
     */
    public static int compareVersions(String version1, String version2) {
        MLog.i("Meco.MecoCoreUtil", "compareSemanticVersion, version1:%s, version2:%s", version1, version2);
        if (TextUtils.equals(version1, version2)) return 0;
        final SemanticVersion v1 = new SemanticVersion(version1);
        final SemanticVersion v2 = new SemanticVersion(version2);
        return v1.compareTo(v2);
    }

    public static boolean isCoreAvailable() {
        return ProcessInfo.is64Bit();
    }
}
