// Stand-in for a phone maker's device-id service interface (its AIDL binding), which can't be had
// here. asInterface finds the interface only when the binder is local to this process.
package com.deviceid.stdid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOppoIdentifier extends IInterface {

    String getOuid(String packageName, String signature, String type) throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "com.deviceid.stdid.IOppoIdentifier";

        public static IOppoIdentifier asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOppoIdentifier ? (IOppoIdentifier) local : null;
        }
    }
}
