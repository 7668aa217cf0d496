package com.galtenor.kxqp.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPluginAidlInterface extends IInterface {
    void callback(int extray, SparseArrayExt sparseArrayExt) throws RemoteException;

    /**
     * Binder stub for the single callback transaction; the Proxy below must write fields in the
     * same order this side reads them.
     */
    public static abstract class Stub extends Binder implements IPluginAidlInterface {
        private static final String DESCRIPTOR = "com.galtenor.kxqp.sdk.aidl.IPluginAidlInterface";
        static final int TRANSACTION_callback = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPluginAidlInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }

            // Same-process callers get the local object back directly, so no parcelling happens
            // and the argument object is passed as is.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IPluginAidlInterface) {
                return (IPluginAidlInterface) iInterface;
            } else
                return new Proxy(iBinder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_callback:
                    // Rejects a parcel whose interface token differs from DESCRIPTOR before any
                    // field is read.
                    data.enforceInterface(DESCRIPTOR);
                    int value = data.readInt();
                    SparseArrayExt ext = null;
                    // The int flag tells whether an object follows: 0 means null was sent and
                    // nothing else is read for it.
                    if(data.readInt() != 0) {
                        ext = SparseArrayExt.CREATOR.createFromParcel(data);
                    }

                    this.callback(value, ext);
                    // Written even though callback returns nothing, because the proxy always calls
                    // readException on the reply.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IPluginAidlInterface {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void callback(int extray, SparseArrayExt sparseArrayExt) throws RemoteException {
                Parcel parcelInput = Parcel.obtain();
                Parcel parcelReply = Parcel.obtain();

                try {
                    parcelInput.writeInterfaceToken(DESCRIPTOR);
                    // Order is token, int, presence flag, then the object; reordering breaks
                    // onTransact's reads.
                    parcelInput.writeInt(extray);
                    if (sparseArrayExt != null) {
                        parcelInput.writeInt(1);
                        sparseArrayExt.writeToParcel(parcelInput, 0);
                    } else
                        parcelInput.writeInt(0);

                    // Flags 0 makes this a two-way call, so the caller blocks until the remote
                    // callback returns.
                    this.mRemote.transact(TRANSACTION_callback, parcelInput, parcelReply, 0);
                    parcelReply.readException();
                } finally {
                    // Both parcels come from a pool and are returned in finally so a
                    // RemoteException does not leak them.
                    parcelReply.recycle();
                    parcelInput.recycle();
                }
            }
        }
    }
}
