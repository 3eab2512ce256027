/*
 * Binder plumbing for the single stopVPN call. The service extends Stub. asInterface hands a
 * client either that same object, when it lives in the same process, or a Proxy. The Proxy writes
 * the interface token and the boolean as an int, then sends transaction 1. onTransact checks the
 * token, reads the int back, calls stopVPN and writes an empty reply. The descriptor, the code and
 * the argument order must stay the same on both sides.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of OpenVPNService with a single call, stopVPN(replaceConnection).
 */
public interface IOpenVPNServiceInternal extends IInterface {

    public abstract class Stub extends Binder implements IOpenVPNServiceInternal
    {
        /**
         * Written by Proxy and checked by enforceInterface, so a parcel from another interface is
         * rejected.
         */
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal";
        /**
         * The code that Proxy sends and onTransact switches on. Any other code goes to Binder's
         * default handling.
         */
        static final int TRANSACTION_stopVPN = 1;

        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A binder from this process yields the local object itself;
         * otherwise a Proxy marshals each call across processes.
         */
        public static IOpenVPNServiceInternal asInterface(IBinder obj)
        {
            if(obj == null)
                return null;
            IInterface iinterface = obj.queryLocalInterface(DESCRIPTOR);
            if(iinterface != null && (iinterface instanceof IOpenVPNServiceInternal))
                return (IOpenVPNServiceInternal)iinterface;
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
                case INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_stopVPN:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int reads as true, which matches Proxy writing 1 or 0.
                    stopVPN(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOpenVPNServiceInternal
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

            public void stopVPN(boolean replaceConnection) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean travels as an int: 1 for true, 0 for false.
                    _data.writeInt(replaceConnection ? 1 : 0);
                    mRemote.transact(TRANSACTION_stopVPN, _data, _reply, 0);
                    // Rethrows on this side an exception that the remote stopVPN reported in the
                    // reply.
                    _reply.readException();
                }
                finally
                {
                    // Both parcels come from a pool and go back to it here, even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void stopVPN(boolean replaceConnection) throws RemoteException;
}
