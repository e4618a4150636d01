package com.telvavio.java;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for receiving scanner output. A remote peer must use the same DESCRIPTOR and the
 * same codes (1 = postScanResult, 2 = hardwareVersion), or calls fail the interface check or fall
 * through to the default handler.
 */
public interface ScanCallback extends IInterface {
    String DESCRIPTOR = "com.telvavio.java.ScanCallback";

    void hardwareVersion(String version) throws RemoteException;

    void postScanResult(String code) throws RemoteException;

    public static abstract class Stub extends Binder implements ScanCallback {
        /**
         * onTransact and Proxy do not read these constants; they use the literals 1 and 2.
         * Renumbering means changing all three places together.
         */
        static final int TRANSACTION_hardwareVersion = 2;
        static final int TRANSACTION_postScanResult = 1;

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. In the same process the local Stub comes back directly
         * and calls skip parceling; otherwise a Proxy wraps the binder.
         */
        public static ScanCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ScanCallback)) {
                return new Proxy(iBinder);
            }
            return (ScanCallback) queryLocalInterface;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only user call codes (1 to 0xFFFFFF) carry the interface token. System codes such as
            // the descriptor query at 1598968902 are answered without the check.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            } else if (i == 1) {
                postScanResult(parcel.readString());
                parcel2.writeNoException();
                return true;
            } else if (i != 2) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                hardwareVersion(parcel.readString());
                parcel2.writeNoException();
                return true;
            }
        }

        private static class Proxy implements ScanCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.telvavio.java.ScanCallback
            public void postScanResult(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    // Flag 0 makes this a blocking two-way call. readException rethrows any
                    // exception the remote side wrote into the reply.
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.telvavio.java.ScanCallback
            public void hardwareVersion(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    this.mRemote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * Every method does nothing, and asBinder returns null, so this cannot be sent across a
     * binder.
     */
    public static class Default implements ScanCallback {
        @Override // android.os.IInterface, com.telvavio.java.ScanCallback
        public IBinder asBinder() {
            return null;
        }

        @Override // com.telvavio.java.ScanCallback
        public void hardwareVersion(String str) throws RemoteException {
        }

        @Override // com.telvavio.java.ScanCallback
        public void postScanResult(String str) throws RemoteException {
        }
    }
}
