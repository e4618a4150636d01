package stubs;

import android.content.Context;
import android.content.Intent;

import com.telvavio.java.ScanCallback;
import com.telvavio.java.ScanInterface;

/**
 * Stand-in for the barcode scanner's vendor service (package com.telvavio.java): startScan
 * "reads" the code it was given and sends it the way the scanner does, as the
 * android.scanner.scan broadcast.
 */
public class ScannerService extends ScanInterface.Stub {
    private final Context context;
    private final String code;

    public ScannerService(Context context, String code) {
        this.context = context;
        this.code = code;
    }

    @Override
    public void startScan() {
        context.sendBroadcast(new Intent("android.scanner.scan").putExtra("barcode", code));
    }

    @Override
    public void stoptScan() {
    }

    @Override
    public void setPostScanResult(ScanCallback scanCallback) {
    }
}
