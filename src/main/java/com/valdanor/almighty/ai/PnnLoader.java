/*
 * Loads the "pnn" native library, wires it to the Java side, and offers a download of that library
 * through the client file system. load checks the context and client, confirms the library is
 * present, loads yuv first, then loads pnn. It reports timing, then calls
 * AlmightyJniInjector.inject, whose result becomes the load result. The static flags are shared by
 * all calls: loaded only moves from false to true, and reported limits metrics to the first
 * attempt that reaches the pnn load, success or failure.
 */
package com.valdanor.almighty.ai;

import android.content.Context;
import android.os.Build;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.core.AlmightyEnv;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;
import com.valdanor.almighty.loader.so.SoLoader;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.almighty.util.TimeUtil;
import com.valdanor.almighty.yuv.YuvLoader;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PnnLoader {
    private static final String TAG = "Almighty.Pnn";
    private static final String PNN = "pnn";
    private static final String YUV = "yuv";
    /**
     * Metric ids passed to reportPMM: the first carries the load report, the second is sent only
     * when that load threw.
     */
    private static final long RATE_PNN_LOAD = 90398L;
    private static final long ERR_PNN_LOAD = 90399L;
    private static boolean loaded = false;
    private static boolean reported = false;

    /**
     * Synchronized so concurrent callers don't load at the same time. A failed call never resets
     * loaded, so an earlier success stays visible. Cost time covers the whole internal load,
     * including yuv loading and injection.
     */
    public static synchronized boolean load(Context context) {
        double start = TimeUtil.getElapsedMillis();
        boolean result = loadInternal(context);
        float costTime = (float) (TimeUtil.getElapsedMillis() - start);
        Logger.i(TAG, "load, %b, cost time:%f", result, costTime);
        if (result) {
            loaded = true;
        }
        return result;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    @SuppressWarnings("SameParameterValue")
    public static void download(boolean useLocal, String bundleId, final AlmightyCallback<AlmightyAiStatus> callback) {
        AlmightyClient almighty = getAlmighty();
        if (almighty == null) {
            if (callback != null) {
                callback.callback(new AlmightyAiStatus(AlmightyAiCode.PLUGIN_AI_NOT_START));
            }
            return;
        }
        almighty.getFileSystem().download(Collections.singletonList(PNN), new AlmightyFileDownloadListener() {
            @Override
            public void onSuccess(String library) {
                if (callback != null) {
                    callback.callback(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
                }
            }

            @Override
            public void onFailed(String library) {
                if (callback != null) {
                    callback.callback(new AlmightyAiStatus(AlmightyAiCode.DOWNLOAD_SO_FAILED, PNN));
                }
            }
        }, useLocal, bundleId);
    }

    private static boolean loadInternal(Context context) {
        if (context == null) {
            Logger.w(TAG, "load, context is null");
            return false;
        }

        AlmightyClient almighty = getAlmighty();
        if (almighty == null) {
            return false;
        }
        SoLoader soLoader = almighty.getSoLoader();

        // The presence check comes before any loading, so a missing library fails without touching
        // yuv or reporting anything.
        if (!soLoader.hasNativeLibrary(context, PNN)) {
            Logger.i(TAG, "load, %s not exists", PNN);
            return false;
        }

        // yuv is loaded before pnn; a yuv failure returns false without loading or reporting pnn.
        if (!YuvLoader.loadYuv()) {
            Logger.i(TAG, "load, %s failed!", YUV);
            return false;
        }

        double start = TimeUtil.getElapsedMillis();
        try {
            // Only this call is timed for the report; if it throws, the time up to the failure is
            // reported with the throwable and load returns false without injecting.
            soLoader.loadSystemLibrary(PNN);
            reportLoad(almighty, (float) (TimeUtil.getElapsedMillis() - start), null);
        } catch (Throwable t) {
            float costTime = (float) (TimeUtil.getElapsedMillis() - start);
            Logger.w(TAG, "load, " + PNN + " failed!", t);
            reportLoad(almighty, costTime, t);
            return false;
        }
        // Injection runs only after pnn has loaded, and its result decides what load returns.
        return AlmightyJniInjector.inject();
    }

    /**
     * Returns the first supported ABI on API 21 and above, or CPU_ABI below it; an empty supported
     * list gives "".
     */
    private static String getAbi() {
        String abi = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS.length > 0) {
                abi = Build.SUPPORTED_ABIS[0];
            }
        } else {
            abi = Build.CPU_ABI;
        }
        return abi;
    }

    /**
     * The flag is set before reporting, so a report that throws is not retried. The first event
     * has Event "0" on success or "1" on failure, version and ABI tags, and CostTime as a float.
     * On failure a second event adds the formatted error.
     */
    private static void reportLoad(AlmightyClient almighty, float loadTime, Throwable throwable) {
        if (reported) {
            return;
        }
        reported = true;

        AlmightyReporter reporter = almighty.getReporter();
        Map<String, String> tags = new HashMap<>();
        SafeCalls.put(tags, "Event", throwable == null ? "0" : "1");

        // Version lookup is skipped when the resolved path is empty, and a null version becomes ""
        // so the tag is always present.
        String libraryPath = SoLoader.getInstance().resolveLibraryPath(PNN);
        String libraryVersion = StringUtils.isEmpty(libraryPath) ? null : almighty.getFileSystem().getVersion(libraryPath);
        if (libraryVersion == null) {
            libraryVersion = "";
        }
        SafeCalls.put(tags, "ComponentVersion", libraryVersion);

        String abi = getAbi();
        SafeCalls.put(tags, "ABI", abi);

        Map<String, Float> floats = new HashMap<>();
        SafeCalls.put(floats, "CostTime", loadTime);

        reporter.reportPMM(RATE_PNN_LOAD, tags, null, null, floats);
        Logger.i(TAG, "reportLoad, rate, tags:%s, floats:%s", tags, floats);

        if (throwable != null) {
            // Clearing drops the Event tag, so the error event carries only version, ABI and
            // ErrorMsg.
            tags.clear();
            SafeCalls.put(tags, "ComponentVersion", libraryVersion);
            SafeCalls.put(tags, "ABI", abi);
            String error = formatThrowable(throwable);
            SafeCalls.put(tags, "ErrorMsg", error);
            reporter.reportPMM(ERR_PNN_LOAD, tags, null, null, null);
            Logger.i(TAG, "reportLoad, err, tags:%s", tags);
        }
    }

    /**
     * Builds the message, when non-null, followed by one stack frame per line, each ending in a
     * newline; null frames are skipped.
     */
    private static String formatThrowable(Throwable throwable) {
        StringBuilder builder = new StringBuilder("");
        String message = SafeCalls.getMessage(throwable);
        if (message != null) {
            builder.append(message).append("\n");
        }
        StackTraceElement[] elements = throwable.getStackTrace();
        for (StackTraceElement element : elements) {
            if (element != null) {
                builder.append(element.toString()).append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Each call runs setup and start before fetching the client; a null client is logged and
     * returned as null.
     */
    private static AlmightyClient getAlmighty() {
        AlmightyEnv.setup();
        AlmightyEnv.start();
        AlmightyClient almighty = AlmightyFacade.getAlmightyClient();
        if (almighty == null) {
            Logger.w(TAG, "getAlmighty, null");
            return null;
        }
        return almighty;
    }
}
