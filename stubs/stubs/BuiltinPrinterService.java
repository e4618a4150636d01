package stubs;

import java.io.ByteArrayOutputStream;

import recieptservice.com.recieptservice.PrinterInterface;

/**
 * Stand-in for the built-in printer's vendor service (package recieptservice.com.recieptservice):
 * the binder the app binds to, keeping the raw bytes it is handed instead of printing them.
 */
public class BuiltinPrinterService extends PrinterInterface.Stub {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Override
    public synchronized void printRaw(byte[] data) {
        received.write(data, 0, data.length);
    }

    /** Returns the bytes received since the last call and forgets them. */
    public synchronized byte[] take() {
        byte[] out = received.toByteArray();
        received.reset();
        return out;
    }
}
