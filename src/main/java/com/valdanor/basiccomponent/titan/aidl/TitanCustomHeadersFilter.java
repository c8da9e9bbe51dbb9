/*
 * Binder interface that passes a host string and a map to an implementation, possibly in another
 * process, and gets back a boolean. Stub.asInterface returns the object itself when the binder is
 * in the same process, and otherwise wraps it in a Proxy. The Proxy writes the host and then the
 * map. onTransact reads them back in that order, calls onRecvCustomMaps, and replies with the
 * result followed by the map. When transact reports the code unhandled, the Proxy uses a fallback
 * registered once through setDefaultImpl, and Default returns false without doing anything.
 */
package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public interface TitanCustomHeadersFilter extends IInterface {
    boolean onRecvCustomMaps(String host, Map customMap) throws RemoteException;
    
    public static abstract class Stub extends Binder implements TitanCustomHeadersFilter {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanCustomHeadersFilter";
        static final int TRANSACTION_onRecvCustomMaps = 1;
        
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static TitanCustomHeadersFilter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A non-null local interface means the call stays in-process with no parceling.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof TitanCustomHeadersFilter) ? (TitanCustomHeadersFilter) iin : new Proxy(obj);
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
                case TRANSACTION_onRecvCustomMaps: {
                    data.enforceInterface(DESCRIPTOR);
                    String _host = data.readString();
                    // This class loader is passed to readHashMap so that Parcelable or
                    // Serializable values in the map can be resolved when it is rebuilt.
                    ClassLoader cl = (ClassLoader)this.getClass().getClassLoader();
                    // The implementation receives a HashMap newly built from the parcel, not the
                    // caller's own map object.
                    HashMap _customMap = data.readHashMap(cl);
                    boolean _result = this.onRecvCustomMaps(_host, _customMap);
                    reply.writeNoException();
                    // The boolean is sent as int 1 or 0, and the Proxy turns a nonzero int back
                    // into true.
                    reply.writeInt((_result)?(1):(0));
                    // The map is written after the result int, possibly with changes made by the
                    // implementation, so the reader must take the int before the map to stay
                    // aligned.
                    reply.writeMap(_customMap);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements TitanCustomHeadersFilter {
            private IBinder mRemote;
            public static TitanCustomHeadersFilter sDefaultImpl;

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
            public boolean onRecvCustomMaps(String host, Map customMap) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(host);
                    _data.writeMap(customMap);
                    // Starting at true means the reply check below can only clear it: a reply of 0
                    // gives false and any nonzero value gives true.
                    _result = true;
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onRecvCustomMaps, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        // The fallback gets the caller's original arguments, and its result is
                        // returned unchanged; the finally block still recycles both parcels.
                        return Stub.getDefaultImpl().onRecvCustomMaps(host, customMap);
                    }
                    // Any remote exception is rethrown here, before the result is read.
                    _reply.readException();
                    _result = ((0 != _reply.readInt()) ? _result : false);
                    ClassLoader cl = (ClassLoader)this.getClass().getClassLoader();
                    _reply.readHashMap(cl);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        public static TitanCustomHeadersFilter getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(TitanCustomHeadersFilter impl) {
            // The fallback can be registered only once per process; a second call throws.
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

    public class Default implements TitanCustomHeadersFilter {
        public Default() {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean onRecvCustomMaps(String host, Map customMap) {
            return false;
        }
    }
}
