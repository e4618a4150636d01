/*
 * Defines the Binder interface of a scan service: register a ScanCallback, start a scan and stop
 * it. Stub receives transactions on the service side and Proxy marshals a client's calls into
 * Parcels, following the same pattern as ScanCallback. Scan results reach the client only through
 * the ScanCallback passed to setPostScanResult, which the service then calls back over its own
 * binder. Default implements every method as a no-op and has no binder.
 */
package com.telvavio.java;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScanInterface extends IInterface {
    String DESCRIPTOR = "com.telvavio.java.ScanInterface";

    void setPostScanResult(ScanCallback scanCallback) throws RemoteException;

    void startScan() throws RemoteException;

    void stoptScan() throws RemoteException;

    public static abstract class Stub extends Binder implements ScanInterface {
        /**
         * Codes 1 to 3 must match on both sides; here callback registration is code 3, while
         * startScan and stoptScan take 1 and 2.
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

        public static ScanInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Same lookup as ScanCallback: the local Stub when in-process, a Proxy otherwise.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local == null || !(local instanceof ScanInterface)) {
                return new Proxy(binder);
            }
            return (ScanInterface) local;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // The token check runs before any argument is read, matching writeInterfaceToken
                // in each Proxy method.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_startScan) {
                startScan();
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_stoptScan) {
                stoptScan();
                reply.writeNoException();
                return true;
            } else if (code != TRANSACTION_setPostScanResult) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The incoming binder is wrapped as a ScanCallback, a Proxy when it comes from
                // another process; a null binder yields a null callback.
                setPostScanResult(ScanCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
        }

        private static class Proxy implements ScanInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void startScan() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    // No arguments follow the token for startScan and stoptScan; the call blocks
                    // until the service replies.
                    this.mRemote.transact(TRANSACTION_startScan, request, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void stoptScan() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_stoptScan, request, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void setPostScanResult(ScanCallback scanCallback) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The callback travels as a binder object so the service can call back into it
                    // later; a null callback is written as a null binder.
                    request.writeStrongInterface(scanCallback);
                    this.mRemote.transact(TRANSACTION_setPostScanResult, request, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }

    public static class Default implements ScanInterface {
        /**
         * With no binder to send, this instance works only for in-process use.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void setPostScanResult(ScanCallback scanCallback) throws RemoteException {
        }

        @Override
        public void startScan() throws RemoteException {
        }

        @Override
        public void stoptScan() throws RemoteException {
        }
    }
}
