// Stand-in for a phone maker's device-id service interface (its AIDL binding), which can't be had
// here. asInterface finds the interface only when the binder is local to this process.
package com.deviceid.zui;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceidInterface extends IInterface {

    String getDeviceId() throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "com.deviceid.zui.IDeviceidInterface";

        public static IDeviceidInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDeviceidInterface ? (IDeviceidInterface) local : null;
        }
    }
}
