/*
 * Binder interface with a single call, getOpenId, which takes three strings and returns a string
 * across processes. Stub.asInterface returns a local implementation when one is registered in this
 * process. Otherwise it wraps the binder in Proxy2, which writes the descriptor token and the
 * three strings into a parcel and sends transaction 1. On the receiving side, onTransact checks
 * the token, reads the strings in the same order, calls getOpenId and writes the reply.
 */
package com.heytap.openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOpenId extends IInterface {

    abstract class Stub extends Binder implements IOpenId {
        public static IOpenId getDefaultImpl() {
            return com.heytap.openid.IOpenId.Stub.Proxy2.defaultImpl;
        }

        private static class Proxy2 implements IOpenId {
            /**
             * Fallback for Proxy2.getOpenId when transact returns false; while it is null, the
             * reply parcel is read anyway.
             */
            public static IOpenId defaultImpl;
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOpenId(String packageName, String appName, String reverse) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    _data.writeString(packageName);
                    _data.writeString(appName);
                    _data.writeString(reverse);
                    // Code 1 must match the case in onTransact, and flags 0 make this a two-way
                    // call that waits for the reply.
                    boolean _status = remote.transact(1, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getOpenId(packageName, appName, reverse);
                    }
                    // Reads the reply in the order onTransact wrote it: readException rethrows a
                    // remote failure before the result string is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Cast an IBinder object into an com.heytap.openid.IOpenID interface,
         * generating a proxy if needed.
         */
        public static com.heytap.openid.IOpenId asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns an object only for a binder in this process registered
            // under the descriptor, which skips parcel marshalling for local calls.
            IInterface iin = obj.queryLocalInterface("com.heytap.openid.IOpenID");
            if (((iin != null) && (iin instanceof com.heytap.openid.IOpenId))) {
                return ((com.heytap.openid.IOpenId) iin);
            }
            return new com.heytap.openid.IOpenId.Stub.Proxy2(obj);
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.heytap.openid.IOpenID";
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case 1: {
                    // Throws SecurityException if the caller's token does not match the
                    // descriptor, so a mismatched client is rejected before any argument is read.
                    data.enforceInterface(descriptor);
                    String packageName = data.readString();
                    String appName = data.readString();
                    String reverse = data.readString();
                    String _result = this.getOpenId(packageName, appName, reverse);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    public String getOpenId(String packageName, String appName, String reverse) throws RemoteException;
}
