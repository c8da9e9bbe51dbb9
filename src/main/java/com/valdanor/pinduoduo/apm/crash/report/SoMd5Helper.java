/*
 * Collects each shared library named in a native backtrace that lies inside the app's package,
 * mapping its path to the file's MD5.
 */
package com.valdanor.pinduoduo.apm.crash.report;

import android.app.Application;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoMd5Helper {
    /**
     * Matches frames such as "#01 pc 0004f2a0 /data/app/com.example/lib/arm64/libfoo.so (bar+8)".
     * The greedy group captures everything up to the last .so on the line, here
     * /data/app/com.example/lib/arm64/libfoo.so.
     */
    private static final Pattern backtraceSoPattern = Pattern.compile("#\\d+\\s+pc\\s+[0-9a-zA-Z]+\\s+(.*\\.so).*");

    /**
     * Returns an empty map for an empty backtrace or when Papm is not initialized. If an exception
     * occurs, it returns whatever was collected before it.
     */
    public static Map<String, String> backtraceSoMd5s(String backtrace) {
        Map<String, String> soMd5s = new HashMap<>();
        try {
            if (TextUtils.isEmpty(backtrace)) {
                return soMd5s;
            }

            Application application = PapmContext.getInstance().getApplication();
            if (application == null) {
                Log2.verbose("Papm.SoMd5Helper", "please init Papm.");
                return soMd5s;
            }

            String[] lines = backtrace.split("\n");
            String packageName = application.getPackageName();

            // only libraries inside the app's own package are hashed
            for (String line : lines) {

                Matcher matcher = backtraceSoPattern.matcher(line);
                if (matcher.find()) {
                    String soPath = matcher.group(1);
                    if (TextUtils.isEmpty(soPath)) {
                        continue;
                    }
                    if (soPath.contains(packageName)) {
                        // Each distinct path is hashed once, even when it appears in many frames.
                        if (!soMd5s.containsKey(soPath)) {
                            String soMd5 = CommonUtil.getFileMd5(new File(soPath));
                            soMd5s.put(soPath, soMd5);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.SoMd5Helper", "getBacktraceAppSoMd5 error:", e);
        }
        return soMd5s;
    }
}
