package recieptservice.com.recieptservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the built-in printer's service: 1 = printRaw, which takes raw ESC/POS bytes.
 * Both ends must agree on the code and on DESCRIPTOR.
 */
public interface PrinterInterface extends IInterface {
    String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";

    void printRaw(byte[] data) throws RemoteException;

    public static abstract class Stub extends Binder implements PrinterInterface {
        static final int TRANSACTION_printRaw = 1;

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when in-process, a Proxy otherwise, and null for a null binder. */
        public static PrinterInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof PrinterInterface)) {
                return new Proxy(iBinder);
            }
            return (PrinterInterface) queryLocalInterface;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i == INTERFACE_TRANSACTION) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            } else if (i == TRANSACTION_printRaw) {
                parcel.enforceInterface(DESCRIPTOR);
                printRaw(parcel.createByteArray());
                parcel2.writeNoException();
                return true;
            }
            return super.onTransact(i, parcel, parcel2, i2);
        }

        private static class Proxy implements PrinterInterface {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // recieptservice.com.recieptservice.PrinterInterface
            public void printRaw(byte[] data) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeByteArray(data);
                    this.mRemote.transact(TRANSACTION_printRaw, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
