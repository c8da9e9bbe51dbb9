/*
 * Offers instance-method logging (d, e, i, v, w and wtf) that forwards each call to the static
 * MLog, which hands it on to whichever ILogger was last installed with MLog.setImpl. Every
 * forwarding method wraps its call in a try/catch that computes a stack trace string for the
 * caught throwable and then rethrows it, so a failure inside the logger still reaches the caller.
 * The class keeps no state of its own.
 */
package meco.logger;

import android.util.Log;

/**
 * With no fields, every instance behaves the same way, and all of them share MLog's single static
 * logger.
 */
public class MChromiumLog {

    public void d(String tag, String msg) {
        try {
            MLog.d(tag, msg);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            // Rethrowing a caught Throwable compiles without a throws clause because the try body
            // can only throw unchecked exceptions; the same object is rethrown, so its type and
            // stack trace reach the caller unchanged.
            throw e;
        }
    }

    public void d(String tag, String msg, Throwable tr) {
        try {
            MLog.d(tag, msg, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void d(String tag, String msg, Object... obj) {
        try {
            // obj is handed on as the same array, so MLog and the installed ILogger see exactly
            // the arguments the caller passed.
            MLog.d(tag, msg, obj);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void d(String tag, Throwable tr) {
        try {
            MLog.d(tag, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void e(String tag, String msg) {
        try {
            MLog.e(tag, msg);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void e(String tag, String msg, Throwable tr) {
        try {
            MLog.e(tag, msg, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void e(String tag, String msg, Object... obj) {
        try {
            MLog.e(tag, msg, obj);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void e(String tag, Throwable tr) {
        try {
            MLog.e(tag, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public String getStackTraceString(Throwable tr) {
        try {
            // Goes straight to android.util.Log instead of through MLog, so the result does not
            // depend on which ILogger is installed.
            return Log.getStackTraceString(tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void i(String tag, String msg) {
        try {
            MLog.i(tag, msg);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void i(String tag, String msg, Throwable tr) {
        try {
            MLog.i(tag, msg, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void i(String tag, String msg, Object... obj) {
        try {
            MLog.i(tag, msg, obj);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void i(String tag, Throwable tr) {
        try {
            MLog.i(tag, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    /**
     * Returns true for every tag and level, so callers that guard on this check always build their
     * message; any filtering has to happen in the installed ILogger.
     */
    public boolean isLoggable(String tag, int level) {
        return true;
    }

    public void v(String tag, String msg) {
        try {
            MLog.v(tag, msg);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void v(String tag, String msg, Throwable tr) {
        try {
            MLog.v(tag, msg, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void v(String tag, String msg, Object... obj) {
        try {
            MLog.v(tag, msg, obj);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void v(String tag, Throwable tr) {
        try {
            MLog.v(tag, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void w(String tag, String msg) {
        try {
            MLog.w(tag, msg);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void w(String tag, String msg, Throwable tr) {
        try {
            MLog.w(tag, msg, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void w(String tag, String msg, Object... obj) {
        try {
            MLog.w(tag, msg, obj);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void w(String tag, Throwable tr) {
        try {
            MLog.w(tag, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    /**
     * There is no separate assert path: wtf goes through MLog.e, so the installed logger receives
     * it as an ordinary error.
     */
    public void wtf(String tag, String msg) {
        try {
            MLog.e(tag, msg);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }

    public void wtf(String tag, String msg, Throwable tr) {
        try {
            // Same mapping as the two-argument wtf: the throwable goes to the error overload that
            // takes a message and a throwable.
            MLog.e(tag, msg, tr);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            throw e;
        }
    }
}
