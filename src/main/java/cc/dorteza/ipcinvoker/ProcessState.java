package cc.dorteza.ipcinvoker;

/**
 * State of the IPC layer in this process; debug mode lets every log level through.
 */
public class ProcessState {

    private static volatile boolean debugMode;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
