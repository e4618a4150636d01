package com.belvobex.pos;

import android.content.Context;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Picks the printer for an address and sends raw ESC/POS bytes to it.
 *
 * Addresses: "usb:&lt;vendorId&gt;:&lt;productId&gt;" (decimal) is a USB printer, "sys:senraise" the
 * built-in printer, a Bluetooth MAC a paired Bluetooth printer, and anything else "host[:port]" a
 * network printer. An empty target means the saved printer_address.
 */
public class PrinterManager {

    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    /** Returns the address that {@link #print} uses for this target. */
    public static String resolve(Context context, String target) {
        if (target != null && !target.trim().isEmpty()) return target.trim();
        return DeviceInput.prefs(context).getString("printer_address", "").trim();
    }

    public static void print(Context context, String target, byte[] data) throws IOException {
        String address = resolve(context, target);
        if (address.isEmpty()) {
            throw new IOException("No printer set: pick one in Printer Settings");
        }
        if (address.startsWith("usb:")) {
            String[] parts = address.split(":");
            int vendorId, productId;
            try {
                vendorId = Integer.parseInt(parts[1]);
                productId = Integer.parseInt(parts[2]);
            } catch (RuntimeException e) {
                throw new IOException("Bad USB printer address: " + address);
            }
            UsbPrinter.print(context, vendorId, productId, data);
        } else if ("sys:senraise".equals(address)) {
            SenraisePrinter.print(context, data);
        } else if (MAC.matcher(address).matches()) {
            BluetoothPrinter.print(address, data);
        } else {
            NetworkPrinter.print(address, data);
        }
    }
}
