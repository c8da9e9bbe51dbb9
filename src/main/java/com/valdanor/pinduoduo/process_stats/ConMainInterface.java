/*
 * Defines a two-method Binder interface for asking a process to run a numbered action that returns
 * a string, or to report its Debug.MemoryInfo. Stub is the receiving side: onTransact checks the
 * interface token, decodes the call code, calls the abstract methods a subclass implements and
 * writes the result into the reply. Proxy2 is the calling side: it writes the token and arguments,
 * sends the transaction and reads the reply in the same order Stub wrote it. asInterface chooses
 * which of the two a caller gets for a given binder.
 */
package com.valdanor.pinduoduo.process_stats;

public interface ConMainInterface extends android.os.IInterface {

    String runAction(int actionId) throws android.os.RemoteException;

    android.os.Debug.MemoryInfo getMemoryInfo() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements com.valdanor.pinduoduo.process_stats.ConMainInterface {
        /**
         * Every proxy call writes this as the interface token, and enforceInterface in onTransact
         * checks it, so both sides must use the same string. attachInterface also registers the
         * object under it for local lookup.
         */
        private static final String DESCRIPTOR = "com.valdanor.pinduoduo.process_stats.IConMainInterface";
        /**
         * Transaction codes shared by Stub and Proxy2; changing one on only one side would send
         * the call to the default branch of onTransact.
         */
        static final int TRANSACTION_getMemoryInfo = 2;
        static final int TRANSACTION_runAction = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface can
            // return it directly when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a com.valdanor.pinduoduo.process_stats.ConMainInterface interface,
         * generating a proxy if needed.
         */
        public static com.valdanor.pinduoduo.process_stats.ConMainInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls skip parceling;
            // otherwise a Proxy2 marshals them across processes.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.valdanor.pinduoduo.process_stats.ConMainInterface))) {
                return (com.valdanor.pinduoduo.process_stats.ConMainInterface) iin;
            }
            return new com.valdanor.pinduoduo.process_stats.ConMainInterface.Stub.Proxy2(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Returns the default implementation for this service, if set.
         */
        public static com.valdanor.pinduoduo.process_stats.ConMainInterface getDefaultImpl() {
            // Returns whatever has been stored in Proxy2.sDefaultImpl, or null if nothing has.
            // Proxy2 falls back to it only when transact reports the code was not handled.
            return Stub.Proxy2.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_runAction: {
                    // Throws SecurityException if the parcel's leading token is not DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _result = this.runAction(_arg0);
                    // writeNoException must come before the result because the proxy calls
                    // readException before reading the string.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getMemoryInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Debug.MemoryInfo _result = this.getMemoryInfo();
                    reply.writeNoException();
                    // Writes a 1/0 presence flag so a null result survives the trip; Proxy2 reads
                    // this int to decide between building a MemoryInfo and returning null.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default: {
                    // Other codes go to Binder's own handling, which serves the framework's codes
                    // and reports the rest as unhandled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy2 implements com.valdanor.pinduoduo.process_stats.ConMainInterface {
            public static com.valdanor.pinduoduo.process_stats.ConMainInterface sDefaultImpl;
            private android.os.IBinder remote;

            Proxy2(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public String runAction(int actionId) throws android.os.RemoteException {
                // Both parcels come from the pool and are recycled in finally, including on the
                // default-implementation early return.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(actionId);
                    // Synchronous call (flags 0) that blocks until the remote onTransact returns;
                    // false means the remote did not handle the code.
                    boolean _status = remote.transact(Stub.TRANSACTION_runAction, _data, _reply, 0);
                    if (!_status && (getDefaultImpl() != null)) {
                        return getDefaultImpl().runAction(actionId);
                    }
                    // Rethrows any exception the remote side wrote, before the result string is
                    // read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Debug.MemoryInfo getMemoryInfo() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Debug.MemoryInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(Stub.TRANSACTION_getMemoryInfo, _data, _reply, 0);
                    if (!_status && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getMemoryInfo();
                    }
                    _reply.readException();
                    // Mirrors the presence flag written by Stub: 0 yields null, and anything else
                    // is followed by a MemoryInfo in the parcel.
                    if ((0 != _reply.readInt())) {
                        _result = android.os.Debug.MemoryInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
