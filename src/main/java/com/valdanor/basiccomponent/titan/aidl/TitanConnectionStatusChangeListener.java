/*
 * Binder interface that delivers a connection status code and an error message to an
 * implementation, possibly in another process. Stub.asInterface returns the object itself when the
 * binder lives in the same process, and otherwise wraps it in a Proxy. The Proxy writes the
 * arguments into a Parcel, and Stub.onTransact on the receiving side reads them back in the same
 * order and calls the implementation. A process-wide fallback can be registered once through
 * setDefaultImpl, and the Proxy uses it when transact reports the call unhandled.
 */
package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TitanConnectionStatusChangeListener extends IInterface {
    void onConnectionChange(int status, String errmsg) throws RemoteException;

    public static abstract class Stub extends Binder implements TitanConnectionStatusChangeListener {
        /**
         * The Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface, so both ends must use the same value or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanConnectionStatusChangeListener";
        /**
         * Shared by Proxy and onTransact; changing it on only one side sends the call to Binder's
         * default handling instead.
         */
        static final int TRANSACTION_onConnectionChange = 1;
        
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds
            // it for same-process callers and no Proxy is built.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static TitanConnectionStatusChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A non-null result means the binder is local, so calls go straight to the object
                // without any parceling.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof TitanConnectionStatusChangeListener) ? (TitanConnectionStatusChangeListener) iin : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnectionChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads an int and then a string, the order in which the Proxy writes status
                    // and errmsg.
                    this.onConnectionChange(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder, which returns false for them.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements TitanConnectionStatusChangeListener {
            private IBinder mRemote;
            public static TitanConnectionStatusChangeListener sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onConnectionChange(int status, String errmsg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeString(errmsg);
                    // Flags 0 makes this a synchronous call that waits for the reply; _status is
                    // false when the remote side did not handle the code, and only then is the
                    // fallback tried.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onConnectionChange, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onConnectionChange(status, errmsg);
                        return;
                    }
                    // Rethrows an exception the remote side wrote into the reply, or just consumes
                    // the no-exception marker.
                    _reply.readException();
                } finally {
                    // Pooled parcels are recycled on every path, including the early return
                    // through the fallback.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static TitanConnectionStatusChangeListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(TitanConnectionStatusChangeListener impl) {
            // The fallback can be set at most once per process; a second call throws even when its
            // argument is null.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }
    }

    public class Default implements TitanConnectionStatusChangeListener {
        public Default() {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onConnectionChange(int status, String errmsg) {
        }
    }
}
