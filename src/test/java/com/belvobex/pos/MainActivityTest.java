/*
 * Robolectric tests that launch MainActivity inside a Device fixture and drive the page bridge.
 * launch() builds the activity, takes its WebView's page and fetches the bridge the page holds
 * under "AndroidPrinter"; each test calls it after setting the preferences it needs. events()
 * decodes the device events that sendToPage sent to the page from the scripts the page recorded.
 * The tests cover the URL and config flow, scans from broadcasts, triggerScan and key wedges, NFC
 * tags, printer listing with USB permission, and the script rewrite for old WebViews.
 */
package com.belvobex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.Device;
import stubs.PosServer;
import stubs.RenderingWebView;

/** The start: MainActivity as the launcher opens it, and the page's bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Device device;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RenderingWebView page;
    AndroidPrinterBridge bridge;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() throws Exception {
        // Every test gets a new Device in setUp, which is closed here after each test.
        device.close();
    }

    void launch() {
        // setup() runs create, start and resume, so the page has loaded and DeviceInput has been
        // applied.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = Device.page(Device.webView(activity));
        // The name must match the one MainActivity passes to addJavascriptInterface.
        bridge = (AndroidPrinterBridge) page.getJavascriptInterface("AndroidPrinter");
    }

    /** The device events of one type that reached the page. */
    List<JSONObject> events(String type) {
        // This prefix must match sendToPage's script exactly, or no event would be found.
        String head = "window.__possoDeviceInput && window.__possoDeviceInput(";
        List<JSONObject> out = new ArrayList<>();
        try {
            for (String script : page.scripts()) {
                if (!script.startsWith(head)) continue;
                // Cuts the prefix and the trailing ");" to leave the quoted literal. Wrapping it
                // in brackets lets JSONArray unquote it with getString(0), and that text is then
                // parsed as the event object.
                JSONObject event = new JSONObject(new JSONArray(
                        "[" + script.substring(head.length(), script.length() - 2) + "]").getString(0));
                if (event.getString("type").equals(type)) out.add(event);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    void setPref(String key, boolean on) {
        // commit writes at once, so the value is in place before launch() reads it.
        device.app.getSharedPreferences("posso_pos_config", 0).edit().putBoolean(key, on).commit();
    }

    @Test
    public void launchOpensThePosPageWithTheBridgeAndItsConfig() throws Exception {
        launch();
        assertEquals(device.server.url(), page.getLastLoadedUrl());
        // The arrays are compared as strings, so the order of capabilities matters: installing the
        // vendor packages adds "builtin" and "scanner" in their positions.
        assertEquals("[\"bluetooth\",\"usb\",\"network\",\"raster\",\"relay\"]",
                new JSONObject(bridge.getInfo()).getJSONArray("capabilities").toString());
        device.installVendors();
        assertEquals("[\"bluetooth\",\"usb\",\"network\",\"raster\",\"builtin\",\"relay\",\"scanner\"]",
                new JSONObject(bridge.getInfo()).getJSONArray("capabilities").toString());

        // This save sets only two keys, and the config still shows the server's pos_url
        // afterwards.
        bridge.saveConfig("{\"print_mode\":\"cloud\",\"printer_address\":\"till-printer:9100\"}");
        JSONObject config = new JSONObject(bridge.getConfig());
        assertEquals("cloud", config.getString("print_mode"));
        assertEquals("cloud", bridge.getMode());
        assertEquals("till-printer:9100", config.getString("printer_address"));
        assertEquals(device.server.url(), config.getString("pos_url"));

        // An empty pos_url makes MainActivity.posUrl fall back to the default, which the relaunch
        // then loads.
        bridge.saveConfig("{\"pos_url\":\"\"}");
        launch();
        assertEquals(BuildConfig.DEFAULT_POS_URL, page.getLastLoadedUrl());
    }

    @Test
    public void scansReachThePageAndWedgeKeystrokesStayOutOfIt() {
        device.installVendors();
        setPref("scanner_enabled", true);
        launch();
        device.app.sendBroadcast(new Intent("android.scanner.scan").putExtra("barcode", "111222333"));
        // until waits up to 5000 ms for the broadcast scan to reach the page.
        assertTrue(Device.until(() -> events("scan").size() == 1, 5000));
        assertEquals("111222333", events("scan").get(0).optString("code"));
        assertTrue(bridge.triggerScan());
        assertTrue(Device.until(() -> events("scan").size() == 2, 5000));
        assertEquals(Device.SCAN_CODE, events("scan").get(1).optString("code"));

        // Keys 4, 2 and Enter from a keyboard source are each consumed, so none reaches the
        // WebView; after 200 ms they arrive as one scan "42" with source "keys".
        for (int code : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                assertTrue(activity.dispatchKeyEvent(
                        new KeyEvent(0, 0, action, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_KEYBOARD)));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, events("scan").size());
        assertEquals("42", events("scan").get(2).optString("code"));
        assertEquals("keys", events("scan").get(2).optString("source"));

        // The state must show the scanner on, typed input blocked and the scanner active, with NFC
        // unavailable and off in this test.
        assertTrue(bridge.getDeviceInputState().contains("\"enabled\":true,\"blockTyped\":true,\"active\":true"));
        assertTrue(bridge.getDeviceInputState().contains("\"nfc\":{\"available\":false,\"enabled\":false"));

        // The system reconnecting the scanner's service asks for no scan; a pause after it went away,
        // or before it connects, still unbinds it.
        ServiceConnection scanner = shadowOf(device.app).getBoundServiceConnections().get(0);
        // A disconnect followed by a reconnect of the same connection must not start a scan: the
        // count stays at 3.
        scanner.onServiceDisconnected(null);
        scanner.onServiceConnected(null, device.scanner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, events("scan").size());
        scanner.onServiceDisconnected(null);
        // Pausing unbinds the scanner's connection even though it was disconnected at the time.
        controller.pause();
        assertEquals(List.of(scanner), shadowOf(device.app).getUnboundServiceConnections());
        controller.resume();
        assertTrue(bridge.triggerScan());
        // After resume, triggerScan binds again; main-looper tasks run one at a time until the
        // connection is bound, and the next pause must then unbind it.
        while (!shadowOf(device.app).getBoundServiceConnections().contains(scanner)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        controller.pause();
        assertEquals(List.of(scanner), shadowOf(device.app).getUnboundServiceConnections());
    }

    @Test
    public void nfcTagReachesThePageWithItsUid() {
        // NFC needs both the system feature and an enabled adapter before nfc_enabled has any
        // effect.
        shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(device.app)).setEnabled(true);
        setPref("nfc_enabled", true);
        launch();
        assertTrue(bridge.getInfo().contains("\"nfc\""));
        // The tag's id bytes 04 A1 2B 3C must reach the page as the uppercase hex uid "04A12B3C".
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, 0x2B, 0x3C},
                new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0);
        shadowOf(NfcAdapter.getDefaultAdapter(device.app)).dispatchTagDiscovered(tag);
        assertTrue(Device.until(() -> events("nfc").size() == 1, 5000));
        assertEquals("04A12B3C", events("nfc").get(0).optString("uid"));
    }

    @Test
    public void bridgeListsPrintersAndAnswersUsbPermission() throws Exception {
        launch();
        shadowOf(device.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(printer).setName("BT-58");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        // Only bonded devices are listed, each with its name and MAC.
        assertEquals("[{\"name\":\"BT-58\",\"mac\":\"00:11:22:AA:BB:CC\"}]", bridge.listBluetoothPrinters());

        UsbManager usb = (UsbManager) device.app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(PrintingTest.usbPrinter(), false);
        assertEquals("[{\"name\":\"Receipt80\",\"vendorId\":1155,\"productId\":22304,\"hasPermission\":false}]",
                bridge.listUsbPrinters());

        // A granted permission broadcast for this package completes the request under its id "p1".
        bridge.requestUsbPermission(1155, 22304, "p1");
        shadowOf(Looper.getMainLooper()).idle();
        device.app.sendBroadcast(new Intent("com.belvobex.pos.USB_PERMISSION")
                .setPackage(device.app.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(PrintingTest.success("p1"), PrintingTest.callback(page, "p1"));
        // A vendor and product ID pair with no attached device fails at once under its own request
        // id.
        bridge.requestUsbPermission(1, 2, "p2");
        assertTrue(PrintingTest.callback(page, "p2").contains("USB device not found"));
    }

    @Test
    public void oldWebViewGetsThePageScriptsWithoutPrivateMethods() throws Exception {
        launch();
        WebView view = Device.webView(activity);
        WebResourceRequest script = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(device.server.url() + "app.js"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        PackageInfo webViewPackage = new PackageInfo();
        // "83.0.4103.106" parses to 83, so the same-origin app.js is fetched and its #total is
        // served as _ps83_total.
        webViewPackage.versionName = "83.0.4103.106";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        String js = new String(page.getWebViewClient().shouldInterceptRequest(view, script).getData().readAllBytes());
        assertEquals(PosServer.SCRIPT.replace("#total", "_ps83_total"), js);
        // A template inside another's ${...}, and a regular expression holding a quote, end as they should.
        String nested = "class A { #f() {} g(s) { return `${`${s}`}` + this.#f() + /'/.test(s) + this.#f(); } }";
        assertEquals(nested.replace("#f", "_ps83_f"), Chrome83JsRewrite.rewritePrivateMethods(nested));
        // At version 120 the client returns null, and the WebView loads the script unchanged.
        webViewPackage.versionName = "120.0.6099.43";
        assertNull(page.getWebViewClient().shouldInterceptRequest(view, script));
    }
}
