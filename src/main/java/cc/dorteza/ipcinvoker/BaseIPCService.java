package cc.dorteza.ipcinvoker;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cc.dorteza.ipcinvoker.util.IPCLog;

/**
 * The service through which other processes reach the IPC layer of one process; subclasses name
 * that process ({@link #a()}).
 */
public abstract class BaseIPCService extends Service {

    private final Binder binder = new Binder();

    /** The process this service runs in. */
    public abstract String a();

    @Override
    public IBinder onBind(Intent intent) {
        IPCLog.info("IPC.BaseIPCService", "onBind(process: %s)", a());
        return binder;
    }
}
