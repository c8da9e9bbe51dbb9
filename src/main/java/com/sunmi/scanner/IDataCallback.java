/*
 * Carries barcode scan results across a Binder connection, either as a symbology name, raw bytes
 * and decoded text, or as one JSON string. Stub is the receiving side: it decodes incoming parcels
 * in onTransact and calls the matching method on the subclass. asInterface hands back the local
 * object in the same process, or otherwise a Proxy that writes the arguments into a parcel, sends
 * a synchronous transaction and rethrows any exception from the reply. A static default
 * implementation, set once, serves calls when the remote side does not handle the code.
 */
package com.sunmi.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataCallback extends IInterface {

    void onResult(String symbName, byte[] barcode, String data) throws RemoteException;

    void onJsonResult(String json) throws RemoteException;

    abstract class Stub extends Binder implements IDataCallback {
        /**
         * Both sides must use the same descriptor, because enforceInterface rejects parcels whose
         * interface token differs.
         */
        private static final String DESCRIPTOR = "com.sunmi.scanner.IDataCallback";
        /**
         * Proxy passes the literals 1 and 2 to transact, so these constants must keep those
         * values.
         */
        static final int TRANSACTION_onResult = 1;
        static final int TRANSACTION_onJsonResult = 2;

        public Stub() {
            // Registering here lets queryLocalInterface in the same process return this object.
            this.attachInterface((IInterface) this, DESCRIPTOR);
        }

        public static IDataCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A local match skips parceling entirely; anything else is wrapped in a Proxy.
                return (iin != null && iin instanceof IDataCallback) ? (IDataCallback) iin : new Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    // Reads must follow Proxy's write order: string, byte array, then string.
                    data.enforceInterface(DESCRIPTOR);
                    String onResultData0 = data.readString();
                    byte[] onResultData1 = data.createByteArray();
                    String onResultData2 = data.readString();
                    this.onResult(onResultData0,onResultData1,onResultData2);
                    // Marks success so the caller's readException returns without throwing.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onJsonResult:
                    data.enforceInterface(DESCRIPTOR);
                    String onJsonResultData0 = data.readString();
                    this.onJsonResult(onJsonResultData0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDataCallback {
            private IBinder mRemote;
            /**
             * Static, so all proxies share it; setDefaultImpl fills it.
             */
            public static IDataCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onResult(String symbName, byte[] barcode, String data) throws RemoteException {
                Parcel data0 = Parcel.obtain();
                Parcel reply0 = Parcel.obtain();
                try {
                    data0.writeInterfaceToken(Stub.DESCRIPTOR);
                    data0.writeString(symbName);
                    data0.writeByteArray(barcode);
                    data0.writeString(data);
                    // Flag 0 makes the call wait for the reply. A false return with a default set
                    // reroutes the call there; with no default, readException still runs on the
                    // reply.
                    if (!mRemote.transact(1, data0, reply0, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onResult(symbName, barcode, data);
                        return;
                    }
                    reply0.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply0.recycle();
                    data0.recycle();
                }
            }

            public void onJsonResult(String json) throws RemoteException {
                Parcel data0 = Parcel.obtain();
                Parcel reply0 = Parcel.obtain();
                try {
                    data0.writeInterfaceToken(Stub.DESCRIPTOR);
                    data0.writeString(json);
                    if (!mRemote.transact(2, data0, reply0, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onJsonResult(json);
                        return;
                    }
                    reply0.readException();
                } finally {
                    reply0.recycle();
                    data0.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(IDataCallback impl) {
            // A null argument returns false and leaves the field unset, so the exception comes
            // only after a non-null impl was stored.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IDataCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op callbacks, and asBinder returns null since no Binder backs this object.
     */
    class Default implements IDataCallback {
        @Override
        public void onResult(String symbName, byte[] barcode, String data) {
        }
        @Override
        public void onJsonResult(String json) {

        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
