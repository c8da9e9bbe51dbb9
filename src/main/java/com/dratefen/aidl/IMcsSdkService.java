/*
 * Binder interface with one call, sendBundle, that carries an optional Bundle across processes.
 * asInterface() returns the local object when the binder lives in this process and otherwise wraps
 * it in Proxy. Proxy writes the interface token, a presence flag and the bundle, then sends
 * transaction code 1. On the receiving side Stub.onTransact() checks the token, rebuilds the
 * bundle in the same order and calls the implementation's sendBundle.
 */
package com.dratefen.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMcsSdkService extends IInterface {

    abstract class Stub extends Binder implements IMcsSdkService {
        private static final String DESCRIPTOR = "com.dratefen.aidl.IMcsSdkService";

        private static class Proxy implements com.dratefen.aidl.IMcsSdkService {
            public static com.dratefen.aidl.IMcsSdkService sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void sendBundle(Bundle bundle) throws RemoteException {
                // obtain carries the request and obtain2 the reply; both are recycled in the
                // finally block whether or not transact throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The int flag tells the receiver whether a bundle follows: 1 followed by the
                    // bundle bytes, or 0 with nothing after it; onTransact reads them in this
                    // order.
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // If transact returns false and a default implementation is set, the call is
                    // repeated locally through it; otherwise readException() rethrows any
                    // exception the remote side wrote into the reply.
                    if (this.remote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().sendBundle(bundle);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }


        public static com.dratefen.aidl.IMcsSdkService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(Stub.DESCRIPTOR);
            // A local object implementing this interface is returned as is, with no parceling; any
            // other binder gets a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IMcsSdkService)) {
                return new Proxy(iBinder);
            }
            return (IMcsSdkService) queryLocalInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            } else {
                // Checks the descriptor written by writeInterfaceToken; a mismatch throws before
                // any data is read.
                data.enforceInterface(DESCRIPTOR);
                // A flag of 0 yields a null bundle, mirroring Proxy.sendBundle.
                sendBundle(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            }
            // Codes other than 1 and INTERFACE_TRANSACTION fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static com.dratefen.aidl.IMcsSdkService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    abstract void sendBundle(Bundle bundle) throws RemoteException;
}
