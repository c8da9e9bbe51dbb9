package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the titan service pulls the app's current downgrade config (may be null).
 */
public interface GetDowngradeConfigInterface extends IInterface {
    TitanDowngradeConfig GetDowngradeConfig() throws RemoteException;

    abstract class Stub extends Binder implements GetDowngradeConfigInterface {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.GetDowngradeConfigInterface";
        static final int TRANSACTION_GetDowngradeConfig = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static GetDowngradeConfigInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof GetDowngradeConfigInterface) ? (GetDowngradeConfigInterface) iin : new Proxy(obj);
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
            if (code == TRANSACTION_GetDowngradeConfig) {
                data.enforceInterface(DESCRIPTOR);
                TitanDowngradeConfig result = this.GetDowngradeConfig();
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements GetDowngradeConfigInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public TitanDowngradeConfig GetDowngradeConfig() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(TRANSACTION_GetDowngradeConfig, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? TitanDowngradeConfig.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
