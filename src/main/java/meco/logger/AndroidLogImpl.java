/*
 * Forwards each v, d, i, w and e call to the matching android.util.Log method after null checks.
 * Each level offers the same four forms: a plain message or a format with arguments is dropped
 * when the tag or that string is null; a throwable alone is logged with an empty message; a
 * message with a throwable needs only a non-null tag, with a null message replaced by an empty
 * one.
 */
package meco.logger;

import android.util.Log;

public class AndroidLogImpl implements ILogger {
    @Override
    public void v(String tag, String msg) {
        if (tag == null || msg == null) {
            return;
        }

        Log.v(tag, msg);
    }

    @Override
    public void v(String tag, String msgFormat, Object ... args)
    {
        if (tag == null || msgFormat == null) {
            return;
        }

        // String.format runs before logging, so a format that does not match its arguments throws
        // instead of logging.
        Log.v(tag, String.format(msgFormat, args));
    }

    @Override
    public void v(String tag, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        // The empty message leaves the throwable's stack trace as the whole log content.
        Log.v(tag, "", tr);
    }

    @Override
    public void v(String tag, String msg, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        // Unlike the message-only form, a null message here does not drop the call, so the
        // throwable still gets logged.
        if (msg == null) {
            msg = "";
        }

        Log.v(tag, msg, tr);
    }

    @Override
    public void d(String tag, String msg)
    {
        if (tag == null || msg == null) {
            return ;
        }

        Log.d(tag, msg);
    }

    @Override
    public void d(String tag, String msgFormat, Object ... args)
    {
        if (tag == null || msgFormat == null) {
            return ;
        }

        // The arguments are formatted on every call, even when this debug level would be filtered
        // out.
        Log.d(tag, String.format(msgFormat, args));
    }

    @Override
    public void d(String tag, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        Log.d(tag, "", tr);
    }

    @Override
    public void d(String tag, String msg, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        if (msg == null) {
            msg = "";
        }

        Log.d(tag, msg, tr);
    }

    @Override
    public void i(String tag, String msg)
    {
        if (tag == null || msg == null) {
            return ;
        }

        Log.i(tag, msg);
    }

    @Override
    public void i(String tag, String msgFormat, Object ... args)
    {
        if (tag == null || msgFormat == null) {
            return ;
        }

        Log.i(tag, String.format(msgFormat, args));
    }

    @Override
    public void i(String tag, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        Log.i(tag, "", tr);
    }

    @Override
    public void i(String tag, String msg, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        if (msg == null) {
            msg = "";
        }

        Log.i(tag, msg, tr);
    }

    @Override
    public void w(String tag, String msg)
    {
        if (tag == null || msg == null) {
            return ;
        }

        Log.w(tag, msg);
    }

    @Override
    public void w(String tag, String msgFormat, Object ... args)
    {
        if (tag == null || msgFormat == null) {
            return ;
        }

        Log.w(tag, String.format(msgFormat, args));
    }

    @Override
    public void w(String tag, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        Log.w(tag, "", tr);
    }

    @Override
    public void w(String tag, String msg, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        if (msg == null) {
            msg = "";
        }

        // A null tr is passed on unchecked; Log then writes the message alone.
        Log.w(tag, msg, tr);
    }

    @Override
    public void e(String tag, String msg)
    {
        if (tag == null || msg == null) {
            return ;
        }

        Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msgFormat, Object ... args)
    {
        if (tag == null || msgFormat == null) {
            return ;
        }

        // Format failures surface here too, as an exception in the caller rather than an error
        // line.
        Log.e(tag, String.format(msgFormat, args));
    }

    @Override
    public void e(String tag, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        // With a non-null tag and a null tr, this still writes an empty error line.
        Log.e(tag, "", tr);
    }

    @Override
    public void e(String tag, String msg, Throwable tr)
    {
        if (tag == null) {
            return ;
        }

        if (msg == null) {
            msg = "";
        }

        Log.e(tag, msg, tr);
    }
}
