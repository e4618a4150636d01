/*
 * Prints raw ESC/POS bytes on the built-in printer through its binder service. print first checks
 * that DeviceInput.SRPRINTER_PKG is installed. It then binds the service by explicit component on
 * the application context and blocks for up to 5 s on a latch until onServiceConnected hands over
 * the binder. It calls printRaw through PrinterInterface.Stub.asInterface and unbinds in finally.
 * Interruptions, remote failures and bind failures all come back as IOException.
 */
package com.belvobex.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import recieptservice.com.recieptservice.PrinterInterface;

/**
 * The built-in printer: the vendor's printer service, bound by its explicit component and handed
 * the raw ESC/POS bytes. {@link #print} blocks, so it must run off the main thread.
 */
public class SenraisePrinter {

    static final String SERVICE = "recieptservice.com.recieptservice.service.PrinterService";
    private static final int BIND_TIMEOUT_S = 5;

    public static boolean isAvailable(Context context) {
        return DeviceInput.isInstalled(context, DeviceInput.SRPRINTER_PKG);
    }

    public static void print(Context context, byte[] data) throws IOException {
        if (!isAvailable(context)) throw new IOException("Built-in printer service is not installed");
        Context app = context.getApplicationContext();
        CountDownLatch connected = new CountDownLatch(1);
        // onServiceConnected runs on the main thread while print waits on another, so the binder
        // is passed through an AtomicReference and the latch.
        AtomicReference<IBinder> binder = new AtomicReference<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
                connected.countDown();
            }

            @Override public void onServiceDisconnected(ComponentName name) {}
        };
        Intent intent = new Intent().setComponent(new ComponentName(DeviceInput.SRPRINTER_PKG, SERVICE));
        try {
            if (!app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw new IOException("Built-in printer service refused the bind");
            }
            // A timeout, or a connection without a binder, throws; print therefore needs a thread
            // other than the main one, which has to deliver onServiceConnected.
            if (!connected.await(BIND_TIMEOUT_S, TimeUnit.SECONDS) || binder.get() == null) {
                throw new IOException("Built-in printer service did not connect within "
                        + BIND_TIMEOUT_S + " s");
            }
            // This call blocks until the service's printRaw returns or throws.
            PrinterInterface.Stub.asInterface(binder.get()).printRaw(data);
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while binding the built-in printer");
        } catch (RemoteException e) {
            throw new IOException("Built-in printer call failed: " + e.getMessage());
        } finally {
            // The unbind runs on every path, including a refused bind, and its exceptions are
            // dropped so they cannot hide the print error.
            try { app.unbindService(connection); } catch (Exception ignored) {}
        }
    }
}
