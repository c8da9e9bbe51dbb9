/*
 * Sends IPCLog output to android.util.Log after formatting it, dropping messages below a level
 * that depends on debug mode.
 */
package cc.dorteza.ipcinvoker.util;

import android.util.Log;

import cc.dorteza.ipcinvoker.ProcessState;
import cc.dorteza.ipcinvoker.util.log.LogPrinter;

public class AndroidLogPrinter implements LogPrinter {

    @Override
    public void println(int priority, String tag, String format, Object... args) {
        if (priority < getMinLevel()) {
            return;
        }

        format = String.format(format, args);
        Log.println(priority, tag, format);
    }

    public int getMinLevel() {
        // Debug mode passes every level; otherwise INFO is the floor, so DEBUG and VERBOSE are
        // dropped while INFO, WARN and ERROR print.
        return ProcessState.isDebugMode() ? Log.VERBOSE : Log.INFO;
    }
}
