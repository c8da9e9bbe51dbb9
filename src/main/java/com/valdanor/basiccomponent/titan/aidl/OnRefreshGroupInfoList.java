package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback from the titan service asking the app process to send its multicast group list again.
 */
public interface OnRefreshGroupInfoList extends IInterface {
    void OnRefreshMulticastGroupList() throws RemoteException;

    abstract class Stub extends Binder implements OnRefreshGroupInfoList {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.OnRefreshGroupInfoList";
        static final int TRANSACTION_OnRefreshMulticastGroupList = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static OnRefreshGroupInfoList asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof OnRefreshGroupInfoList) ? (OnRefreshGroupInfoList) iin : new Proxy(obj);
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
            if (code == TRANSACTION_OnRefreshMulticastGroupList) {
                data.enforceInterface(DESCRIPTOR);
                this.OnRefreshMulticastGroupList();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements OnRefreshGroupInfoList {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void OnRefreshMulticastGroupList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(TRANSACTION_OnRefreshMulticastGroupList, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
