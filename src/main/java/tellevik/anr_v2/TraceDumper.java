package tellevik.anr_v2;

import java.util.concurrent.ConcurrentHashMap;

import tellevik.PapmHub;

/**
 * Keeps a concurrent map from trace path to callback. When a dump for a path finishes,
 * onDumpFinish passes the result to that path's callback and then drops the entry. A path with no
 * callback is only logged.
 */
public class TraceDumper {

    private static final ConcurrentHashMap<String, TraceDumpCallback> pendingCallbacks = new ConcurrentHashMap<>();

    private static volatile boolean initialized;

    public interface TraceDumpCallback {
        void onResult(int ret, String dumpedFilePath);
    }

    private static void onDumpFinish(int ret, String tracePath) {
        try {
            PapmHub.getLogger().info("Papm.TraceDumper", String.format("dump trace task for %s result %d", tracePath, ret));
            TraceDumpCallback callback = pendingCallbacks.get(tracePath);
            if (callback != null) {
                callback.onResult(ret, tracePath);
                pendingCallbacks.remove(tracePath);
            }
        } catch (Exception e) {
            PapmHub.getLogger().errorWithThrowable("Papm.TraceDumper", "onDumpFinish error!", e);
        }
    }

    private native static void nativeStartDumpTrace(String targetPath);

}
