/*
 * Defines a binder interface with three calls, plus the classes that move those calls between
 * processes. Two calls carry a single string, and handleTitanTask carries three maps, a string and
 * a long. Stub.asInterface hands out the local Stub in-process, or a Proxy around a remote binder.
 * Each Proxy method writes an interface token and its arguments, sends transaction 1, 2 or 3 and
 * waits for the reply, and Stub.onTransact matches the code, reads the arguments in the same order
 * and calls the implementation. For handleTitanTask the three maps travel both ways, so changes
 * the implementation makes to them reach the caller's map objects. Default ignores every call.
 */
package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public interface TitanTaskInfoHandler extends IInterface
{

    public abstract void handle(String s)
        throws RemoteException;

    public abstract void handlePushProfile(String s)
        throws RemoteException;

    public abstract void handleTitanTask(Map tags, Map fields, Map values, String bizType, long reportTime)
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements TitanTaskInfoHandler
    {

        /**
         * Returns null for a null binder. In the same process queryLocalInterface yields the Stub
         * itself, so calls skip parceling; any other binder is wrapped in a new Proxy each time.
         */
        public static TitanTaskInfoHandler asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler");
            if(iinterface != null && (iinterface instanceof TitanTaskInfoHandler))
                return (TitanTaskInfoHandler)iinterface;
            else
                return new Proxy(ibinder);
        }

        public static TitanTaskInfoHandler getDefaultImpl()
        {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Stores the fallback only once. A non-null first argument returns true, a null argument
         * while none is stored returns false, and any later call throws, even with null.
         */
        public static boolean setDefaultImpl(TitanTaskInfoHandler titantaskinfohandler)
        {
            if(Stub.Proxy.sDefaultImpl == null)
            {
                if(titantaskinfohandler != null)
                {
                    Stub.Proxy.sDefaultImpl = titantaskinfohandler;
                    return true;
                }
            } else
            {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            return false;
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Codes 3, 2 and 1 map to handleTitanTask, handlePushProfile and handle. Each branch
         * checks the interface token first, so a parcel built for another interface is rejected.
         * For code 3 the maps are read with this class's class loader so their values can be
         * unparceled. After the call all three maps are written back into the reply in the order
         * tags, fields, values, which is the order Proxy.handleTitanTask reads them in. Only the
         * maps come back; bizType and reportTime are input only.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            if(i == 3)
            {
                parcel.enforceInterface("com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler");
                ClassLoader classloader = getClass().getClassLoader();
                HashMap tags = parcel.readHashMap(classloader);
                HashMap fields = parcel.readHashMap(classloader);
                HashMap values = parcel.readHashMap(classloader);
                String bizType = parcel.readString();
                long reportTime = parcel.readLong();
                handleTitanTask(tags, fields, values, bizType, reportTime);
                parcel1.writeNoException();
                parcel1.writeMap(tags);
                parcel1.writeMap(fields);
                parcel1.writeMap(values);
                return true;
            }
            if(i == 2)
            {
                parcel.enforceInterface("com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler");
                String s1 = parcel.readString();
                handlePushProfile(s1);
                parcel1.writeNoException();
                return true;
            }
            if(i == 1)
            {
                parcel.enforceInterface("com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler");
                String s2 = parcel.readString();
                handle(s2);
                parcel1.writeNoException();
                return true;
            }
            if(i == 0x5f4e5446)
            {
                parcel1.writeString("com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler");
                return true;
            } else
            {
                return super.onTransact(i, parcel, parcel1, j);
            }
        }

        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler";
        /**
         * Codes for the three methods; the sending and receiving sides must agree on them.
         */
        static final int TRANSACTION_handle = 1;
        static final int TRANSACTION_handlePushProfile = 2;
        static final int TRANSACTION_handleTitanTask = 3;

        public Stub()
        {
            attachInterface(this, "com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler");
        }

        private static class Proxy
            implements TitanTaskInfoHandler
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler";
            }

            /**
             * Sends code 1 and blocks for the reply, because flags are 0, even though no value is
             * returned. The fallback is used only when transact returns false and a fallback is
             * registered. In every other case readException surfaces any exception the remote side
             * reported.
             */
            public void handle(String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler");
                    parcel.writeString(s);
                    if(mRemote.transact(1, parcel, parcel1, 0) || TitanTaskInfoHandler.Stub.getDefaultImpl() == null)
                    {
                        parcel1.readException();
                        return;
                    } else
                    {
                        TitanTaskInfoHandler.Stub.getDefaultImpl().handle(s);
                        return;
                    }
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Same pattern as handle, with code 2.
             */
            public void handlePushProfile(String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler");
                    parcel.writeString(s);
                    if(mRemote.transact(2, parcel, parcel1, 0) || TitanTaskInfoHandler.Stub.getDefaultImpl() == null)
                    {
                        parcel1.readException();
                        return;
                    } else
                    {
                        TitanTaskInfoHandler.Stub.getDefaultImpl().handlePushProfile(s);
                        return;
                    }
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Writes the three maps, then bizType and reportTime, matching the read order in
             * onTransact for code 3. On the fallback path the caller's own map references go to
             * the local implementation, so any changes happen in place.
             */
            public void handleTitanTask(Map tags, Map fields, Map values, String bizType, long reportTime)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler");
                    parcel.writeMap(tags);
                    parcel.writeMap(fields);
                    parcel.writeMap(values);
                    parcel.writeString(bizType);
                    parcel.writeLong(reportTime);
                    if(mRemote.transact(3, parcel, parcel1, 0) || TitanTaskInfoHandler.Stub.getDefaultImpl() == null)
                    {
                        parcel1.readException();
                        // The returned maps are read back into the caller's maps so that
                        // server-side changes are reflected.
                        ClassLoader classloader = getClass().getClassLoader();
                        // Clearing first makes each map hold exactly the entries the remote side
                        // returned; without it, keys the implementation removed would remain.
                        // Example: tags {a=1, b=2} is sent, the implementation removes b, and the
                        // reply carries {a=1}, so the cleared tags ends as {a=1}.
                        if(tags != null)
                            tags.clear();
                        parcel1.readMap(tags, classloader);
                        if(fields != null)
                            fields.clear();
                        parcel1.readMap(fields, classloader);
                        if(values != null)
                            values.clear();
                        parcel1.readMap(values, classloader);
                        return;
                    } else
                    {
                        TitanTaskInfoHandler.Stub.getDefaultImpl().handleTitanTask(tags, fields, values, bizType, reportTime);
                        return;
                    }
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            private IBinder mRemote;
            /**
             * Process-wide fallback shared by all proxies, read through Stub.getDefaultImpl.
             */
            public static TitanTaskInfoHandler sDefaultImpl;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }


    /**
     * No-op implementation; asBinder returns null because it is not backed by a binder.
     */
    public static class Default
        implements TitanTaskInfoHandler
    {

        public void handle(String s)
        {
        }

        public void handlePushProfile(String s)
        {
        }

        public void handleTitanTask(Map tags, Map fields, Map values, String bizType, long reportTime)
        {
        }

        public IBinder asBinder()
        {
            return null;
        }

        public Default()
        {
        }
    }

}
