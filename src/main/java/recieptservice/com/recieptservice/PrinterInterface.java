/*
 * Implements the Binder contract of the printer service by hand, in the usual AIDL shape. Stub is
 * the service side: onTransact answers the descriptor query and turns transaction 1 into printRaw
 * after checking the caller's interface token. Proxy is the client side: it writes the same token
 * and the byte array, calls transact and rethrows any exception the service wrote back.
 * asInterface picks between them.
 */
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
    /**
     * This token is written by Proxy and enforced by Stub; a mismatch makes enforceInterface
     * throw.
     */
    String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";

    void printRaw(byte[] data) throws RemoteException;

    public static abstract class Stub extends Binder implements PrinterInterface {
        /**
         * The code the client sends must equal the one the service dispatches on.
         */
        static final int TRANSACTION_printRaw = 1;

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in-process,
            // so calls from the same process skip the Parcel path.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when in-process, a Proxy otherwise, and null for a null binder. */
        public static PrinterInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process returns no local interface, so it is wrapped in a
            // Proxy.
            if (local == null || !(local instanceof PrinterInterface)) {
                return new Proxy(binder);
            }
            return (PrinterInterface) local;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query (INTERFACE_TRANSACTION) with DESCRIPTOR.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_printRaw) {
                data.enforceInterface(DESCRIPTOR);
                printRaw(data.createByteArray());
                // The reply carries a no-exception marker, which the client's readException
                // consumes.
                reply.writeNoException();
                return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements PrinterInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void printRaw(byte[] data) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeByteArray(data);
                    // Flags 0 make this a two-way call that waits for the service's reply.
                    this.mRemote.transact(TRANSACTION_printRaw, request, reply, 0);
                    // Rethrows on this side an exception that the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Both Parcels come from a pool and are recycled even when transact or
                    // readException throws.
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }
}
