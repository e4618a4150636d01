package com.telvavio.java;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for controlling a scanner service. Codes are 1 = startScan, 2 = stoptScan, 3 =
 * setPostScanResult, and both ends must agree on them and on DESCRIPTOR.
 */
public interface ScanInterface extends IInterface {
    String DESCRIPTOR = "com.telvavio.java.ScanInterface";

    void setPostScanResult(ScanCallback scanCallback) throws RemoteException;

    void startScan() throws RemoteException;

    void stoptScan() throws RemoteException;

    public static abstract class Stub extends Binder implements ScanInterface {
        /**
         * Dispatch and Proxy hard-code 1 to 3 and do not read these constants. A renumbering has
         * to change all three places together.
         */
        static final int TRANSACTION_setPostScanResult = 3;
        static final int TRANSACTION_startScan = 1;
        static final int TRANSACTION_stoptScan = 2;

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same lookup rule as ScanCallback.Stub: the local object when in-process, a Proxy
         * otherwise, and null for a null binder.
         */
        public static ScanInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ScanInterface)) {
                return new Proxy(iBinder);
            }
            return (ScanInterface) queryLocalInterface;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // A mismatched interface token throws SecurityException here, before any method runs.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            } else if (i == 1) {
                startScan();
                parcel2.writeNoException();
                return true;
            } else if (i == 2) {
                stoptScan();
                parcel2.writeNoException();
                return true;
            } else if (i != 3) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // A null binder in the parcel yields a null callback, so implementations must
                // accept null. A binder from another process is wrapped in a Proxy, and each later
                // callback becomes a blocking call back into the sender.
                setPostScanResult(ScanCallback.Stub.asInterface(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            }
        }

        private static class Proxy implements ScanInterface {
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

            @Override // com.telvavio.java.ScanInterface
            public void startScan() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.telvavio.java.ScanInterface
            public void stoptScan() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.telvavio.java.ScanInterface
            public void setPostScanResult(ScanCallback scanCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The callback travels as a strong binder reference. Null is allowed and
                    // arrives as null on the receiving side.
                    obtain.writeStrongInterface(scanCallback);
                    this.mRemote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * Every method does nothing, and asBinder returns null.
     */
    public static class Default implements ScanInterface {
        @Override // android.os.IInterface, com.telvavio.java.ScanInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.telvavio.java.ScanInterface
        public void setPostScanResult(ScanCallback scanCallback) throws RemoteException {
        }

        @Override // com.telvavio.java.ScanInterface
        public void startScan() throws RemoteException {
        }

        @Override // com.telvavio.java.ScanInterface
        public void stoptScan() throws RemoteException {
        }
    }
}
