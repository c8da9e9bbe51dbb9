package garnolix.tbs;

import android.content.Context;

import com.tencent.smtt.utils.TbsLogClient;

import meco.logger.MLog;

/**
 * The X5 kernel's log client: its log lines go to the meco log (and so to the app's log) under
 * the X5 kernel's own tags instead of the X5 SDK's log file.
 */
public class X5Log extends TbsLogClient {

    public X5Log(Context context) {
        super(context);
    }

    @Override
    public void i(String tag, String msg) {
        MLog.i(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        MLog.e(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        MLog.w(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        MLog.d(tag, msg);
    }

    @Override
    public void v(String tag, String msg) {
        MLog.v(tag, msg);
    }
}
