/*
 * Declares a Binder interface with one call, isOnline, which takes a country string. Stub is the
 * serving side: it attaches itself under DESCRIPTOR, and onTransact checks the interface token,
 * reads the string and calls isOnline. asInterface returns the local object when the binder lives
 * in the same process, and otherwise wraps it in Proxy. Proxy writes the token and the string into
 * a Parcel and makes a blocking transact. No result value travels back; the reply only carries
 * whether an exception was raised.
 */
package de.blinkt.openvpn.mitavio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IinternetConnectivity extends IInterface {

    public abstract class Stub extends Binder implements IinternetConnectivity
    {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.mitavio.IinternetConnectivity";
        /**
         * Proxy sends this code and onTransact switches on it, so both sides must use the same
         * value.
         */
        static final int TRANSACTION_isOnline = 1;


        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object when caller
            // and server share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IinternetConnectivity asInterface(IBinder obj)
        {
            if(obj == null)
                return null;
            // In the same process the Stub itself is returned and the call skips parceling.
            // Otherwise a Proxy marshals each call.
            IInterface iinterface = obj.queryLocalInterface(DESCRIPTOR);
            if(iinterface != null && (iinterface instanceof IinternetConnectivity))
                return (IinternetConnectivity)iinterface;
            else
                return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch(code)
            {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_isOnline:
                    // Reads the token that Proxy wrote first; the reads must mirror the order of
                    // Proxy's writes.
                    data.enforceInterface(DESCRIPTOR);
                    isOnline(data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IinternetConnectivity
        {
            private IBinder mRemote;

            Proxy(IBinder iBinder)
            {
                mRemote = iBinder;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void isOnline(String country) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    _data.writeString(country);
                    // Arguments: the transaction code that names the remote method, the data sent
                    // to the serving side, the reply it fills, and the call mode, where 0 waits for
                    // the reply and FLAG_ONEWAY (1) sends without waiting.
                    mRemote.transact(TRANSACTION_isOnline, _data, _reply, 0);
                    // Rethrows on the caller's side any exception that the serving side wrote into
                    // the reply.
                    _reply.readException();
                }
                finally
                {
                    // Both parcels go back to the pool in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void isOnline(String country) throws RemoteException;
}
