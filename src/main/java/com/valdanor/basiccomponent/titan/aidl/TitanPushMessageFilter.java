/*
 * Defines a binder interface with one call, onRecvNew, which takes an int and an optional
 * TitanPushBizInfo and returns a boolean, plus the classes that carry that call between processes.
 * Stub.asInterface gives callers the Stub subclass directly when it lives in the same process, and
 * otherwise a Proxy. The Proxy writes the arguments into a Parcel, sends transaction 1 and reads
 * the boolean back, while Stub.onTransact reads the same fields in the same order on the receiving
 * side. A process-wide fallback stored through setDefaultImpl answers when the remote end does not
 * handle the call, and Default always returns false.
 */
package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;

public interface TitanPushMessageFilter extends IInterface
{

    public abstract boolean onRecvNew(int i, TitanPushBizInfo titanpushbizinfo)
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements TitanPushMessageFilter
    {

        /**
         * Returns null for a null binder. queryLocalInterface finds the Stub when caller and
         * implementation share a process, so calls reach it without parceling; any other binder is
         * wrapped in a new Proxy on every call.
         */
        public static TitanPushMessageFilter asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter");
            if(iinterface != null && (iinterface instanceof TitanPushMessageFilter))
                return (TitanPushMessageFilter)iinterface;
            else
                return new Proxy(ibinder);
        }

        public static TitanPushMessageFilter getDefaultImpl()
        {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Accepts the fallback only once. The first non-null argument is stored and true is
         * returned, a null argument while none is stored returns false, and any call after one is
         * stored throws, even with null.
         */
        public static boolean setDefaultImpl(TitanPushMessageFilter titanpushmessagefilter)
        {
            if(Stub.Proxy.sDefaultImpl == null)
            {
                if(titanpushmessagefilter != null)
                {
                    Stub.Proxy.sDefaultImpl = titanpushmessagefilter;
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
         * Decodes transaction 1 in exactly the order Proxy.onRecvNew writes it: the int, a
         * presence flag, then the TitanPushBizInfo only when the flag is nonzero. The boolean
         * travels back as 1 or 0 after the no-exception marker. The descriptor-query code answers
         * with the interface name, and other codes go to Binder's own handling.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            if(i == 1)
            {
                parcel.enforceInterface("com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter");
                int k = parcel.readInt();
                TitanPushBizInfo titanpushbizinfo;
                if(parcel.readInt() != 0)
                    titanpushbizinfo = (TitanPushBizInfo)TitanPushBizInfo.CREATOR.createFromParcel(parcel);
                else
                    titanpushbizinfo = null;
                boolean flag = onRecvNew(k, titanpushbizinfo);
                parcel1.writeNoException();
                parcel1.writeInt(flag ? 1 : 0);
                return true;
            }
            if(i == 0x5f4e5446)
            {
                parcel1.writeString("com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter");
                return true;
            } else
            {
                return super.onTransact(i, parcel, parcel1, j);
            }
        }

        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter";
        static final int TRANSACTION_onRecvNew = 1;

        public Stub()
        {
            attachInterface(this, "com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter");
        }

        private static class Proxy
            implements TitanPushMessageFilter
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter";
            }

            /**
             * Sent with flags 0, so this blocks until the remote onTransact returns. If transact
             * reports the code unhandled and a fallback is registered, the fallback answers
             * instead. Otherwise readException rethrows any exception the remote side wrote before
             * the 1 or 0 result is read.
             */
            public boolean onRecvNew(int i, TitanPushBizInfo titanpushbizinfo)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter");
                    parcel.writeInt(i);
                    // A leading 1 or 0 tells the receiver whether an object follows, so a null
                    // argument arrives as null.
                    if(titanpushbizinfo != null)
                    {
                        parcel.writeInt(1);
                        titanpushbizinfo.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
                    if(!mRemote.transact(1, parcel, parcel1, 0) && TitanPushMessageFilter.Stub.getDefaultImpl() != null)
                    {
                        boolean flag = TitanPushMessageFilter.Stub.getDefaultImpl().onRecvNew(i, titanpushbizinfo);
                        return flag;
                    }
                    parcel1.readException();
                    boolean flag1 = parcel1.readInt() != 0;
                    return flag1;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            private IBinder mRemote;
            /**
             * Shared by every Proxy of this interface and read through Stub.getDefaultImpl.
             */
            public static TitanPushMessageFilter sDefaultImpl;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }


    public static class Default
        implements TitanPushMessageFilter
    {

        public boolean onRecvNew(int i, TitanPushBizInfo titanpushbizinfo)
        {
            return false;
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
