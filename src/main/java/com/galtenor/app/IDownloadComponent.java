/*
 * Defines the Binder contract of the download service: a Stub the service extends to receive
 * calls, and a Proxy that clients in other processes get from asInterface to send them. The only
 * call, empty(), carries no argument and no result, so a transaction that returns just shows the
 * remote side answered, while a dead remote surfaces as a RemoteException.
 */
package com.galtenor.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binding of LBService, the download service of the :lbcore process. Written as the aidl tool writes an interface
 * with one call, empty(), that only tells whether the service is alive.
 */
public interface IDownloadComponent extends IInterface {
    void empty() throws RemoteException;

    abstract class Stub extends Binder implements IDownloadComponent {
        /**
         * Written first by the proxy and checked by the stub, so both sides must use this exact
         * string or the call is refused.
         */
        private static final String DESCRIPTOR = "com.galtenor.app.IDownloadComponent";
        static final int TRANSACTION_empty = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A caller in the service's own process gets the Stub itself and skips parceling; any
         * other caller gets a Proxy around the binder.
         */
        public static IDownloadComponent asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDownloadComponent) {
                return (IDownloadComponent) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than empty's go to Binder's default handling.
            if (code == TRANSACTION_empty) {
                data.enforceInterface(DESCRIPTOR);
                empty();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDownloadComponent {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void empty() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call wait for the reply; readException then rethrows any
                    // exception the service wrote into it.
                    remote.transact(TRANSACTION_empty, data, reply, 0);
                    reply.readException();
                } finally {
                    // The parcels go back to the pool in finally, also when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
