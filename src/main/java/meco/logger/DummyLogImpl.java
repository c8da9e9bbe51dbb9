/*
 * Implements every ILogger method with an empty body, so any tag, message, throwable or argument
 * array passed in is dropped and nothing is written anywhere.
 */
package meco.logger;

/**
 * MLog starts out holding an instance of this class, so logging through MLog stays silent until
 * setImpl installs another ILogger.
 */
public class DummyLogImpl implements ILogger {
    /**
     * No argument is ever read, so null tags, null messages and null varargs arrays all pass
     * without error.
     */
    @Override
    public void d(String tag, String msg) {

    }

    @Override
    public void d(String tag, String msg, Throwable tr) {

    }

    @Override
    public void d(String tag, String msg, Object... obj) {

    }

    @Override
    public void d(String tag, Throwable tr) {

    }

    @Override
    public void e(String tag, String msg) {

    }

    @Override
    public void e(String tag, String msg, Throwable tr) {

    }

    @Override
    public void e(String tag, String msg, Object... obj) {

    }

    @Override
    public void e(String tag, Throwable tr) {

    }

    @Override
    public void i(String tag, String msg) {

    }

    @Override
    public void i(String tag, String msg, Throwable tr) {

    }

    @Override
    public void i(String tag, String msg, Object... obj) {

    }

    @Override
    public void i(String tag, Throwable tr) {

    }

    @Override
    public void v(String tag, String msg) {

    }

    @Override
    public void v(String tag, String msg, Throwable tr) {

    }

    @Override
    public void v(String tag, String msg, Object... obj) {

    }

    @Override
    public void v(String tag, Throwable tr) {

    }


    @Override
    public void w(String tag, String msg) {

    }

    @Override
    public void w(String tag, String msg, Throwable tr) {

    }

    @Override
    public void w(String tag, String msg, Object... obj) {

    }

    @Override
    public void w(String tag, Throwable tr) {

    }
}
