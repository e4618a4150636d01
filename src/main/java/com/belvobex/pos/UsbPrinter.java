/*
 * Finds, authorizes and writes to USB printers through Android's USB host API. listDevices builds
 * JSON entries for a picker, requestPermission gets access through a one-shot broadcast, and print
 * looks the device up again by vendor and product id. print then picks an interface and bulk-out
 * endpoint, claims the interface, and writes the data in chunks. A device is identified only by
 * its vendor/product pair, so with two identical devices attached the first one found in the
 * device map is used.
 */
package com.belvobex.pos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends raw bytes to a USB printer using Android's USB-host API.
 *
 * Access to the device must be granted through {@link #requestPermission}
 * before printing.
 *
 * Prefers a USB "printer" interface (interface class 7) and otherwise falls
 * back to any interface with a bulk-out endpoint.
 */
public class UsbPrinter {

    /**
     * The PendingIntent broadcast and the receiver's IntentFilter both use this action, which is
     * how the permission result reaches the receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.belvobex.pos.USB_PERMISSION";
    /**
     * Largest slice passed to one bulkTransfer; 40000 bytes go as 16384, 16384 and 7232 when each
     * slice is fully sent.
     */
    private static final int CHUNK = 16384;
    // Timeout for each bulk transfer.
    private static final int TRANSFER_TIMEOUT_MS = 10000;

    /** Callback from {@link #requestPermission}. */
    public interface PermissionCallback {
        /**
         * error is null when granted is true and holds a readable reason otherwise.
         */
        void onResult(boolean granted, String error);
    }

    /** Lists attached USB devices that look like printers (or carry a bulk-out endpoint). */
    public static JSONArray listDevices(Context context) {
        // Any exception ends the scan and returns the devices collected so far, so callers get an
        // empty array rather than an error.
        JSONArray out = new JSONArray();
        try {
            UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usb == null) return out;
            Map<String, UsbDevice> devices = usb.getDeviceList();
            if (devices == null) return out;
            for (UsbDevice d : devices.values()) {
                boolean printerIface = hasPrinterInterface(d);
                // Devices with neither a printer-class interface nor any bulk-out endpoint are
                // skipped.
                if (!printerIface && findBulkOut(d) == null) continue;
                JSONObject o = new JSONObject();
                String label = null;
                // The product name lookup is guarded by a Throwable catch, and a null or blank
                // name falls back to the system device name.
                try { label = d.getProductName(); } catch (Throwable ignored) {}
                if (label == null || label.trim().isEmpty()) label = d.getDeviceName();
                o.put("name", label + (printerIface ? "" : " (generic USB)"));
                o.put("vendorId", d.getVendorId());
                o.put("productId", d.getProductId());
                // Lets the picker mark devices that still need the user's approval.
                o.put("hasPermission", usb.hasPermission(d));
                out.put(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Finds the attached device matching this vendor/product id, or null. */
    public static UsbDevice findDevice(Context context, int vendorId, int productId) {
        // Returns null instead of throwing when the USB service or device list is absent, so
        // callers turn that into their own error.
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null) return null;
        HashMap<String, UsbDevice> devices = usb.getDeviceList();
        if (devices == null) return null;
        // The first device whose vendor and product ids both match is returned.
        for (UsbDevice d : devices.values()) {
            if (d.getVendorId() == vendorId && d.getProductId() == productId) return d;
        }
        return null;
    }

    /** Shows the runtime USB permission dialog for this device (reports success at once if already granted). */
    public static void requestPermission(Context context, int vendorId, int productId,
                                         PermissionCallback callback) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = findDevice(context, vendorId, productId);
        // A missing device or service is reported through the callback on the caller's thread,
        // before any dialog is shown.
        if (usb == null || device == null) {
            callback.onResult(false, "USB device not found (unplugged?)");
            return;
        }
        // An existing grant answers at once and synchronously, with no receiver registered.
        if (usb.hasPermission(device)) {
            callback.onResult(true, null);
            return;
        }
        // The receiver unregisters itself before reporting, so it handles exactly one result
        // broadcast per request.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // Unregistered from the application context, the same context it is registered on
                // below.
                try { context.getApplicationContext().unregisterReceiver(this); } catch (Exception ignored) {}
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                callback.onResult(granted, granted ? null : "Permission denied by user");
            }
        };
        // Registered on the application context so the pending result can still arrive after the
        // calling activity has gone.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        Context app = context.getApplicationContext();
        // On Android 13+ the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        // FLAG_MUTABLE is needed on Android 12+ so the system can add EXTRA_PERMISSION_GRANTED to
        // the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated requests share one PendingIntent;
        // setPackage limits the broadcast to this app.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
        usb.requestPermission(device, pi);
    }

    /**
     * Sends the bytes to the USB printer. Throws IOException on failure.
     * Assumes permission is already granted (see {@link #requestPermission}).
     */
    public static void print(Context context, int vendorId, int productId, byte[] data)
            throws IOException {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null) throw new IOException("USB not available");
        // The device is looked up again on every print, so unplugging since the picker gives a
        // clear error.
        UsbDevice device = findDevice(context, vendorId, productId);
        if (device == null) {
            throw new IOException("USB printer not found (usb:" + vendorId + ":" + productId
                    + ") — is it plugged in?");
        }
        // No dialog is shown here; without an earlier grant the print fails with this message.
        if (!usb.hasPermission(device)) {
            throw new IOException("No USB permission for this printer — open Printer Settings and allow access");
        }

        // The interface and endpoint are both checked before opening, so no connection is opened
        // for a device that cannot accept data.
        UsbInterface iface = pickInterface(device);
        UsbEndpoint out = (iface != null) ? pickBulkOut(iface) : null;
        if (iface == null || out == null) {
            throw new IOException("USB printer has no bulk-out endpoint");
        }

        // From here on the connection is closed in finally whatever happens.
        UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) throw new IOException("Could not open USB printer");
        boolean claimed = false;
        try {
            // Claims with force set, which asks Android to detach any kernel driver bound to the
            // interface.
            claimed = connection.claimInterface(iface, true);
            if (!claimed) throw new IOException("Could not claim USB printer interface");

            int offset = 0;
            // Empty data skips the loop, but the device is still opened and claimed.
            while (offset < data.length) {
                int len = Math.min(CHUNK, data.length - offset);
                // A short transfer is not an error: offset moves by the bytes actually sent and
                // the next slice starts there.
                int sent = connection.bulkTransfer(out, data, offset, len, TRANSFER_TIMEOUT_MS);
                if (sent < 0) {
                    throw new IOException("USB transfer failed at byte " + offset);
                }
                // A negative result is the only failure case, and it reports the offset reached.
                offset += sent;
            }
        } finally {
            // The interface is released only if it was claimed; close always runs.
            if (claimed) {
                try { connection.releaseInterface(iface); } catch (Exception ignored) {}
            }
            try { connection.close(); } catch (Exception ignored) {}
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static boolean hasPrinterInterface(UsbDevice d) {
        // True if any interface is printer class, even one without a bulk-out endpoint, which
        // print would then reject.
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        }
        return false;
    }

    /** Picks an interface with a bulk-out endpoint, preferring the printer class. */
    private static UsbInterface pickInterface(UsbDevice d) {
        // Holds the first non-printer interface that has a bulk-out endpoint; a printer-class one
        // found later still wins.
        UsbInterface fallback = null;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface inf = d.getInterface(i);
            if (pickBulkOut(inf) != null) {
                // Only printer-class interfaces that have a bulk-out endpoint return early, so a
                // printer-class interface without one is passed over.
                if (inf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return inf;
                if (fallback == null) fallback = inf;
            }
        }
        return fallback;
    }

    private static UsbEndpoint pickBulkOut(UsbInterface inf) {
        // Returns the first endpoint that is both bulk type and host-to-device direction, or null.
        for (int i = 0; i < inf.getEndpointCount(); i++) {
            UsbEndpoint e = inf.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                return e;
            }
        }
        return null;
    }

    /**
     * Searches all interfaces regardless of class; listDevices uses it to include generic USB
     * devices.
     */
    private static UsbEndpoint findBulkOut(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbEndpoint e = pickBulkOut(d.getInterface(i));
            if (e != null) return e;
        }
        return null;
    }
}
