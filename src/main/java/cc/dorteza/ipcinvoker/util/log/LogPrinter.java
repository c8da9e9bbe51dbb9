/*
 * Receives a priority, tag, format string and arguments for one log line from IPCLog.
 */
package cc.dorteza.ipcinvoker.util.log;

public interface LogPrinter {

    void println(int priority, String tag, String format,  Object... args);

}
