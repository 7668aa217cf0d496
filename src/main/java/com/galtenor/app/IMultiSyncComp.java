/*
 * Defines the Binder contract of the sync service as a Stub the service extends and a Proxy that
 * remote callers get from asInterface. Its single call, runCall, sends one Bundle and returns one
 * Bundle, either of which may be null. Both sides mark each Bundle with an int before it, 1
 * followed by the Bundle or 0 alone for null, so the writer and the reader must keep exactly this
 * order.
 */
package com.galtenor.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binding of MultiSyncService, through which an extension engine and the app ask each other
 * for work: runCall takes a bundle ("method" and its arguments) and answers one. Written as the
 * aidl tool writes an interface.
 */
public interface IMultiSyncComp extends IInterface {
    Bundle runCall(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMultiSyncComp {
        /**
         * The proxy writes this token and the stub enforces it; a mismatch makes the stub refuse
         * the call.
         */
        private static final String DESCRIPTOR = "com.galtenor.app.IMultiSyncComp";
        static final int TRANSACTION_runCall = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A caller inside the service's own process gets the Stub directly, so the Bundle is
         * passed without parceling; others get a Proxy.
         */
        public static IMultiSyncComp asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMultiSyncComp) {
                return (IMultiSyncComp) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than runCall's fall through to Binder's default handling.
            if (code == TRANSACTION_runCall) {
                data.enforceInterface(DESCRIPTOR);
                // The leading int tells whether a Bundle follows: 0 gives runCall a null argument,
                // and any other value reads the Bundle.
                Bundle arg = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                Bundle result = runCall(arg);
                // The no-exception marker must come before the result, since the proxy calls
                // readException before it reads the result.
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMultiSyncComp {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle runCall(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null bundle is sent as a lone 0, so the stub receives null rather than an
                    // empty Bundle.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 waits for the reply; readException rethrows any exception the service
                    // wrote.
                    remote.transact(TRANSACTION_runCall, data, reply, 0);
                    reply.readException();
                    // Mirrors the stub's write: 0 means the service returned null.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Recycled in finally, so the parcels are returned even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
