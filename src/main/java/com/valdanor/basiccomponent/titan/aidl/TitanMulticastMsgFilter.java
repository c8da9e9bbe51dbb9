/*
 * Binder interface that hands a command id, a host and an optional TitanMulticastMsg to an
 * implementation, possibly in another process, and returns a boolean. Stub.asInterface gives back
 * the object itself when the binder is in the same process, and otherwise wraps it in a Proxy. The
 * Proxy writes cmdId, the host, a presence marker and, when a message is given, the message's own
 * parcel form. onTransact reads these back in that order, calls onRecvTitanMulticastMsg and writes
 * the boolean reply. A fallback set once through setDefaultImpl handles calls the remote side
 * reports as unhandled, and Default always returns false.
 */
package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;

public interface TitanMulticastMsgFilter extends IInterface {
    boolean onRecvTitanMulticastMsg(int cmdId, String host, TitanMulticastMsg msg) throws RemoteException;
    
    public static abstract class Stub extends Binder implements TitanMulticastMsgFilter {
        /**
         * Checked by enforceInterface against the token the Proxy writes, so both sides must agree
         * on this string.
         */
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanMulticastMsgFilter";
        static final int TRANSACTION_onRecvTitanMulticastMsg = 1;
        
        public Stub() {

            this.attachInterface(this, DESCRIPTOR);
        }

        public static TitanMulticastMsgFilter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // For a binder in the same process, the local object is returned and no Proxy is
                // built.
                return (iin != null && iin instanceof TitanMulticastMsgFilter) ? (TitanMulticastMsgFilter) iin : new Proxy(obj);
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
                case TRANSACTION_onRecvTitanMulticastMsg: {
                    data.enforceInterface(DESCRIPTOR);
                    int _cmd_id = data.readInt();
                    String _host = data.readString();
                    TitanMulticastMsg _msg = null;
                    // A marker int says whether a message follows. If it is 0, the caller passed
                    // null, nothing else was written, and _msg stays null. Any other value means
                    // the CREATOR reads the message fields next.
                    if (0 != data.readInt()) {
                        _msg = (TitanMulticastMsg)TitanMulticastMsg.CREATOR.createFromParcel(data);
                    }
                    boolean _result = this.onRecvTitanMulticastMsg(_cmd_id, _host, _msg);
                    reply.writeNoException();
                    // The result is sent as 1 or 0, and the Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
            }
            // Binder handles any other code, returning false for it.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements TitanMulticastMsgFilter {
            private IBinder mRemote;
            public static TitanMulticastMsgFilter sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean onRecvTitanMulticastMsg(int cmdId, String host, TitanMulticastMsg msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmdId);
                    _data.writeString(host);
                    // Starting at true means the reply check can only clear it: a reply int of 0
                    // gives false and any other value keeps true.
                    _result = true;
                    // Writes 1 followed by the message, or just 0 for null, which is the marker
                    // onTransact checks before calling the CREATOR.
                    if (msg != null) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A synchronous call (flags 0). A false status means the remote side did not
                    // handle the code, and only then is the fallback used.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onRecvTitanMulticastMsg, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        // The fallback result is returned unchanged, and the finally block still
                        // recycles both pooled parcels.
                        return Stub.getDefaultImpl().onRecvTitanMulticastMsg(cmdId, host, msg);
                    }
                    // A remote exception is rethrown before the result int is read.
                    _reply.readException();
                    _result = ((0 != _reply.readInt()) ? _result : false);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        public static TitanMulticastMsgFilter getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(TitanMulticastMsgFilter impl) {
            // The fallback can be set at most once per process; a second call throws even with a
            // null argument.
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

    public class Default implements TitanMulticastMsgFilter {
        public Default() {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean onRecvTitanMulticastMsg(int cmdId, String host, TitanMulticastMsg msg) {
            return false;
        }
    }
}
