/*
 * Routes media-core Logger2 calls to the core Logger at the matching level.
 */
package com.valdanor.station.appinit.core;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.Logger2;

public class LoggerAdapter implements Logger2 {
    @Override
    public void logVerbose(String tag, String log) {
        Logger.v(tag, log);
    }

    @Override
    public void logDebug(String tag, String log) {
        Logger.d(tag,log);
    }

    @Override
    public void logInfo(String tag, String log) {
        Logger.i(tag,log);
    }

    @Override
    public void logWarning(String tag, String log) {
        Logger.w(tag,log);
    }

    @Override
    public void logError(String tag, String log) {
        Logger.e(tag,log);
    }

    @Override
    public void logThrowable(String tag, String log, Throwable tr) {
        Logger.e(tag, log, tr);
    }

    /**
     * Formatted messages always go out at error level, whatever their real severity. The format
     * and arguments are passed on unchanged.
     */
    @Override
    public void logFormatted(String tag, String format, Object... args) {
        Logger.e(tag, format, args);
    }
}
