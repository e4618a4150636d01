/*
 * Defines the Binder callback through which a scan service hands back a scanned code and the
 * hardware version string. Stub is the receiving side, dispatching incoming transaction codes to
 * the two methods; Proxy is the calling side, packing each string into a Parcel and sending it
 * over the binder. Both sides must agree on the descriptor and the transaction codes. Default
 * implements both methods as no-ops.
 */
package com.telvavio.java;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScanCallback extends IInterface {
    String DESCRIPTOR = "com.telvavio.java.ScanCallback";

    void hardwareVersion(String version) throws RemoteException;

    void postScanResult(String code) throws RemoteException;

    public static abstract class Stub extends Binder implements ScanCallback {
        /**
         * These codes must match on both sides; swapping them would deliver scanned codes to
         * hardwareVersion.
         */
        static final int TRANSACTION_hardwareVersion = 2;
        static final int TRANSACTION_postScanResult = 1;

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registering the descriptor lets asInterface find this object locally when caller and
            // receiver share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ScanCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process the Stub itself is returned for direct calls; otherwise calls go
            // through a Proxy that marshals them.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local == null || !(local instanceof ScanCallback)) {
                return new Proxy(binder);
            }
            return (ScanCallback) local;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For method codes the interface token written by Proxy is checked first, so a caller
            // using another descriptor fails before any string is read.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_postScanResult) {
                postScanResult(data.readString());
                reply.writeNoException();
                return true;
            } else if (code != TRANSACTION_hardwareVersion) {
                return super.onTransact(code, data, reply, flags);
            } else {
                hardwareVersion(data.readString());
                reply.writeNoException();
                return true;
            }
        }

        private static class Proxy implements ScanCallback {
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
            public void postScanResult(String code) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeString(code);
                    // Flags 0 make this a blocking two-way call; readException then rethrows any
                    // exception the receiving side reported.
                    this.mRemote.transact(TRANSACTION_postScanResult, request, reply, 0);
                    reply.readException();
                } finally {
                    // Parcels are recycled in finally so they return to the pool even when
                    // transact throws.
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void hardwareVersion(String version) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeString(version);
                    this.mRemote.transact(TRANSACTION_hardwareVersion, request, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }

    public static class Default implements ScanCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void hardwareVersion(String version) throws RemoteException {
        }

        @Override
        public void postScanResult(String code) throws RemoteException {
        }
    }
}
