package com.valdanor.pinduoduo.basiccomponent.titan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback from the titan service: the status of one of several long links (by its id) changed.
 */
public interface MultiConnectStatusListener extends IInterface {
    void onConnectionChange(int longLinkID, int status, String extraInfo) throws RemoteException;

    abstract class Stub extends Binder implements MultiConnectStatusListener {
        private static final String DESCRIPTOR = "com.valdanor.pinduoduo.basiccomponent.titan.MultiConnectStatusListener";
        static final int TRANSACTION_onConnectionChange = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static MultiConnectStatusListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof MultiConnectStatusListener) ? (MultiConnectStatusListener) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onConnectionChange) {
                data.enforceInterface(DESCRIPTOR);
                this.onConnectionChange(data.readInt(), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements MultiConnectStatusListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onConnectionChange(int longLinkID, int status, String extraInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(longLinkID);
                    _data.writeInt(status);
                    _data.writeString(extraInfo);
                    mRemote.transact(TRANSACTION_onConnectionChange, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
