// Stand-in for the Sunmi scanner service's AIDL interface (a system service on Sunmi devices).
// The service lives in this process here, so asInterface hands back the local object.
package com.sunmi.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanInterface extends IInterface {

    void registerDecodeCallback(String key, IDataCallback callback) throws RemoteException;

    void unregisterDecodeCallback(String key) throws RemoteException;

    abstract class Stub extends Binder implements IScanInterface {
        private static final String DESCRIPTOR = "com.sunmi.scanner.IScanInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IScanInterface ? (IScanInterface) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
