package cc.dorteza.ipcinvoker;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Where the IPC layer runs: the application context, this process's name and the calling thread.
 */
public class j_2 {

    private static volatile String processName;

    /** The application context. */
    public static Context b() {
        return PddActivityThread.getApplication();
    }

    /** The name of this process (read once). */
    public static String f() {
        String name = processName;
        if (name == null) {
            name = PddActivityThread.currentProcessName();
            processName = name;
        }
        return name;
    }

    /** Whether the caller is on the main thread. */
    public static boolean j() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Whether the given process is this one. */
    public static boolean e(String process) {
        return !TextUtils.isEmpty(process) && TextUtils.equals(process, f());
    }
}
