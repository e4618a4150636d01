/*
 * Exercises the page's print calls end to end: each test gets the bridge object that MainActivity
 * registers on its WebView, calls printRaw or printHtml with a callback id, then waits for the
 * script the app evaluates back into the page and checks which bytes arrived where. The
 * destinations are a loopback TCP printer, a bonded Bluetooth device, a USB printer and the
 * built-in vendor printer. The Device fixture is built fresh before each test and closed after it,
 * so listeners and saved settings do not carry over.
 */
package com.belvobex.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;
import android.util.Base64;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import stubs.Device;
import stubs.RenderingWebView;

/** Printing from the page through the bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    static final byte[] RECEIPT = "Hello printer\n".getBytes(StandardCharsets.UTF_8);
    static final String DATA = Base64.encodeToString(RECEIPT, Base64.NO_WRAP);

    Device device;
    RenderingWebView page;
    AndroidPrinterBridge bridge;

    @Before
    public void launch() throws Exception {
        device = new Device();
        // Building the activity with setup() runs it to the resumed state; the page is the
        // Robolectric shadow of the WebView that fills its content view, which records every
        // evaluated script.
        page = Device.page(Device.webView(Robolectric.buildActivity(MainActivity.class).setup().get()));
        bridge = (AndroidPrinterBridge) page.getJavascriptInterface("AndroidPrinter");
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    /** The callback script the page got for this id, once the print has finished. */
    static String callback(RenderingWebView page, String id) {
        // JSONObject.quote turns the id into a quoted, escaped JSON string literal, so the prefix
        // matches the app's callback call for exactly this id.
        String head = "window.__possoNativeCb && window.__possoNativeCb(" + JSONObject.quote(id) + ",";
        // One-element array so the lambda can hand the matched script back out.
        String[] found = new String[1];
        // Device.until keeps idling the main looper, where the app's callbacks land, for up to 20
        // s; if several scripts match, the last one seen is kept.
        assertTrue("no callback " + id, Device.until(() -> page.scripts().stream()
                .filter(s -> s.startsWith(head)).peek(s -> found[0] = s).count() > 0, 20000));
        return found[0];
    }

    static String success(String id) {
        // The payload is JSON text passed as a JavaScript string, so its quotes appear escaped;
        // the id goes in unescaped, so this only suits plain ids such as "n1".
        return "window.__possoNativeCb && window.__possoNativeCb(\"" + id + "\",\"{\\\"success\\\":true}\");";
    }

    static UsbDevice usbPrinter() {
        // One printer-class interface with a single bulk endpoint at address 0x01; bit 7 clear
        // makes it an OUT endpoint, the direction the app writes receipts on.
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "default", 0, 0);
        config.setInterfaces(new Parcelable[] {printer});
        // Vendor id 1155 and product id 22304 are what the "usb:1155:22304" targets in these tests
        // refer to.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22304, 0, 0, 0, "Acme", "Receipt80",
                "1.0", new UsbConfiguration[] {config}, "42", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return "42";
                    }
                });
    }

    /** Keeps what was sent on a USB connection before the app releases it (and its pipe). */
    @Implements(UsbDeviceConnection.class)
    public static class KeptUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so it outlives the connection object; only the test that installs this shadow
         * reads it.
         */
        static byte[] sent;

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            try {
                // Drains everything buffered on the outgoing stream before the superclass release
                // runs.
                sent = getOutgoingDataStream().readNBytes(getOutgoingDataStream().available());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return super.releaseInterface(usbInterface);
        }
    }

    @Test
    public void printRawSendsTheBytesToANetworkPrinter() throws Exception {
        // Arguments are base-64 data, target address, callback id; the callback can arrive before
        // the printer has finished reading the socket, hence the later wait.
        bridge.printRaw(DATA, device.printer.address(), "n1");
        assertEquals(success("n1"), callback(page, "n1"));
        // A job counts only once its connection has closed, so this waits up to 5 s for the bytes
        // to be complete.
        device.printer.awaitJobs(1, 5000);
        assertArrayEquals(RECEIPT, device.printer.take());
    }

    @Test
    public void printRawSendsTheBytesToABondedBluetoothPrinter() throws Exception {
        shadowOf(device.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        // The bytes are read from this socket's output sink, so the app's connection to the same
        // device and service record must write there.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        bridge.printRaw(DATA, "00:11:22:AA:BB:CC", "b1");
        assertEquals(success("b1"), callback(page, "b1"));
        assertArrayEquals(RECEIPT, shadowOf(socket).getOutputStreamSink().readNBytes(RECEIPT.length));
    }

    @Test
    @Config(shadows = KeptUsbConnection.class)
    public void printRawSendsTheBytesToAUsbPrinterWithPermission() throws Exception {
        UsbManager usb = (UsbManager) device.app.getSystemService(Context.USB_SERVICE);
        // The true flag grants the app permission for this device up front.
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), true);
        bridge.printRaw(DATA, "usb:1155:22304", "u1");
        assertEquals(success("u1"), callback(page, "u1"));
        assertArrayEquals(RECEIPT, KeptUsbConnection.sent);
    }

    @Test
    public void printRawHandsTheBytesToTheBuiltinPrinter() {
        device.installVendors();
        bridge.printRaw(DATA, "sys:senraise", "s1");
        assertEquals(success("s1"), callback(page, "s1"));
        assertArrayEquals(RECEIPT, device.builtin.take());
    }

    @Test
    public void printRawWithNoTargetUsesTheSavedAddress() throws Exception {
        bridge.saveConfig(new JSONObject().put("printer_address", device.printer.address()).toString());
        bridge.printRaw(DATA, "", "e1");
        assertEquals(success("e1"), callback(page, "e1"));
        device.printer.awaitJobs(1, 5000);
        assertArrayEquals(RECEIPT, device.printer.take());
    }

    @Test
    public void printRawFailuresReachThePageWithTheirReason() {
        UsbManager usb = (UsbManager) device.app.getSystemService(Context.USB_SERVICE);
        // Here permission is withheld, which the second failure case relies on.
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), false);
        // Each row is target, data and a substring of the expected error; no printer_address has
        // been saved, so the empty target has nothing to fall back on.
        String[][] cases = {
            {"", DATA, "No printer set"},
            {"usb:1155:22304", DATA, "No USB permission"},
            {"usb:1155", DATA, "Bad USB printer address"},
            {device.printer.address(), "not*base64", "base-64"},
            {"sys:senraise", DATA, "not installed"},
        };
        for (int i = 0; i < cases.length; i++) {
            // printRaw takes the data first, hence the swapped indexes.
            bridge.printRaw(cases[i][1], cases[i][0], "f" + i);
            String cb = callback(page, "f" + i);
            assertTrue(cb, cb.contains("{\\\"success\\\":false,\\\"error\\\":") && cb.contains(cases[i][2]));
        }
        // No failing case may have reached the network printer.
        assertEquals(0, device.printer.jobs());
    }

    @Test
    public void printHtmlPrintsTheRenderedReceiptWithDrawerKickAndCut() throws Exception {
        bridge.printHtml("<html><head><style>p{margin:0}</style></head><body><p>TOTAL 12.50</p>"
                + "<p>THANK YOU</p></body></html>", new JSONObject().put("widthDots", 384)
                .put("drawerKick", true).put("target", device.printer.address()).toString(), "h1");
        assertEquals(success("h1"), callback(page, "h1"));
        device.printer.awaitJobs(1, 5000);
        byte[] out = device.printer.take();
        // Six fixed header bytes, where 48 and 0 are the row width in bytes, low byte first: 384
        // dots / 8 dots per byte = 48.
        assertArrayEquals(new byte[] {0x1D, 'v', '0', 0, 48, 0}, Arrays.copyOf(out, 6));
        // Row count, little-endian in bytes 6 and 7; for example 0x50, 0x00 gives 80 rows.
        int height = (out[6] & 0xFF) | (out[7] & 0xFF) << 8;
        assertTrue(height > 0);
        // With zero paragraph margins the first line fills rows 0 to line-1 and the second starts
        // at row line.
        int line = RenderingWebView.LINE_HEIGHT;
        assertTrue(inked(out, line / 2) && inked(out, line * 3 / 2));
        // Rows at and beside the boundary between the two lines must carry no ink.
        assertTrue(!inked(out, line) && !inked(out, line - 1) && !inked(out, line + 1));
        // Everything after the raster must be exactly this sequence; with a height of 40 it begins
        // at index 8 + 48 × 40 = 1928.
        assertArrayEquals(new byte[] {0x1B, 0x70, 0, 25, (byte) 250, '\n', '\n', '\n', '\n', 0x1D, 'V', 1},
                Arrays.copyOfRange(out, 8 + 48 * height, out.length));
    }

    /**
     * Row r occupies bytes 8 + 48r through 8 + 48r + 47; for example row 2 is bytes 104 to 151.
     */
    static boolean inked(byte[] raster, int row) {
        for (int i = 8 + row * 48; i < 8 + (row + 1) * 48; i++) if (raster[i] != 0) return true;
        return false;
    }

    @Test
    public void printHtmlWithNothingToDrawFailsAndPrintsNothing() throws Exception {
        // A whitespace-only div renders zero rows, so the print must fail with that reason before
        // anything is sent.
        bridge.printHtml("<div> </div>", new JSONObject().put("target", device.printer.address()).toString(), "h2");
        String cb = callback(page, "h2");
        assertTrue(cb, cb.contains("success\\\":false") && cb.contains("content height 0"));
        assertEquals(0, device.printer.jobs());
    }
}
