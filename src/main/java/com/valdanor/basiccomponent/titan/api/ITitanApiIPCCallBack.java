/*
 * Defines a binder callback that delivers a response from one process to another, together with
 * the classes that carry it. The response is made of an int, a string, an optional
 * TitanApiResponse and another int. Stub.asInterface gives the local Stub when the callback lives
 * in the caller's process, and a Proxy otherwise. The Proxy parcels the four values and sends
 * transaction 1, and Stub.onTransact reads them back in the same order and calls onResponse on the
 * implementation. A one-time process-wide fallback from setDefaultImpl handles calls the remote
 * end does not accept, and Default ignores every response.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITitanApiIPCCallBack extends IInterface
{

    public abstract void onResponse(int i, String s, TitanApiResponse titanapiresponse, int j)
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements ITitanApiIPCCallBack
    {

        /**
         * Returns null for a null binder. A binder in the same process yields its Stub directly,
         * and any other binder is wrapped in a fresh Proxy.
         */
        public static ITitanApiIPCCallBack asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack");
            if(iinterface != null && (iinterface instanceof ITitanApiIPCCallBack))
                return (ITitanApiIPCCallBack)iinterface;
            else
                return new Proxy(ibinder);
        }

        public static ITitanApiIPCCallBack getDefaultImpl()
        {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * The first non-null argument is stored and true returned. A null argument while none is
         * stored returns false, and any call after one is stored throws.
         */
        public static boolean setDefaultImpl(ITitanApiIPCCallBack ititanapiipccallback)
        {
            if(Stub.Proxy.sDefaultImpl == null)
            {
                if(ititanapiipccallback != null)
                {
                    Stub.Proxy.sDefaultImpl = ititanapiipccallback;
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
         * The read order (int, string, presence flag, optional response, int) must match
         * Proxy.onResponse exactly; reading one field out of order would shift every later read.
         * The reply holds only the no-exception marker because onResponse returns nothing.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            if(i == 1)
            {
                parcel.enforceInterface("com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack");
                int k = parcel.readInt();
                String s = parcel.readString();
                TitanApiResponse titanapiresponse;
                if(parcel.readInt() != 0)
                    titanapiresponse = (TitanApiResponse)TitanApiResponse.CREATOR.createFromParcel(parcel);
                else
                    titanapiresponse = null;
                int l = parcel.readInt();
                onResponse(k, s, titanapiresponse, l);
                parcel1.writeNoException();
                return true;
            }
            if(i == 0x5f4e5446)
            {
                parcel1.writeString("com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack");
                return true;
            } else
            {
                return super.onTransact(i, parcel, parcel1, j);
            }
        }

        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack";
        static final int TRANSACTION_onResponse = 1;

        public Stub()
        {
            attachInterface(this, "com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack");
        }

        private static class Proxy
            implements ITitanApiIPCCallBack
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack";
            }

            /**
             * Sent with flags 0, so the caller blocks until the receiver's onResponse finishes.
             * The fallback runs only when transact returns false and one is registered; otherwise
             * readException rethrows a remote exception. Both parcels are recycled in finally on
             * every path.
             */
            public void onResponse(int i, String s, TitanApiResponse titanapiresponse, int j)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack");
                    parcel.writeInt(i);
                    parcel.writeString(s);
                    // Writes 1 followed by the object, or 0 alone, so onTransact restores a null
                    // response as null.
                    if(titanapiresponse != null)
                    {
                        parcel.writeInt(1);
                        titanapiresponse.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
                    parcel.writeInt(j);
                    if(mRemote.transact(1, parcel, parcel1, 0) || ITitanApiIPCCallBack.Stub.getDefaultImpl() == null)
                    {
                        parcel1.readException();
                        return;
                    } else
                    {
                        ITitanApiIPCCallBack.Stub.getDefaultImpl().onResponse(i, s, titanapiresponse, j);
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
             * Shared by all proxies of this callback and read through Stub.getDefaultImpl.
             */
            public static ITitanApiIPCCallBack sDefaultImpl;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }


    public static class Default
        implements ITitanApiIPCCallBack
    {

        public void onResponse(int i, String s, TitanApiResponse titanapiresponse, int j)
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
