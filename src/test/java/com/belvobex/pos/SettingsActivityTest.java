/*
 * Opens the printer settings screen the way a user does, from MainActivity's menu, and checks how
 * it loads and saves the shared preferences, how the Bluetooth, USB and built-in pickers fill the
 * address field, how test print reports each outcome, and how the scanner and NFC switches appear
 * and save. Each test writes any preferences it needs before calling open, because the screen
 * reads them when it is built.
 */
package com.belvobex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;

/** The printer settings screen, opened from MainActivity's menu as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Device device;
    SharedPreferences prefs;
    ActivityController<MainActivity> main;
    SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // The same preferences file in which Device saved pos_url.
        prefs = device.app.getSharedPreferences("posso_pos_config", 0);
        // Both Bluetooth permissions are granted so the Bluetooth picker can list bonded devices.
        shadowOf(device.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Menu item id 1 opens settings; the start request is captured and replayed, because
        // Robolectric does not launch started activities by itself.
        shadowOf(main.get()).clickMenuItem(1);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    <T extends View> T view(int id) {
        return settings.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The screen's log is updated from work that finishes later, so this polls the main looper for
     * up to 15 s.
     */
    boolean logSays(String words) {
        return Device.until(() -> text(R.id.logText).contains(words), 15000);
    }

    @Test
    public void screenShowsTheSavedSettingsAndSavesThem() {
        // commit writes synchronously, so the values are in place before the screen reads them.
        prefs.edit().putString("print_mode", "cloud").putString("printer_address", "till-printer:9100")
                .putBoolean("software_render", true).commit();
        open();
        assertTrue(((CompoundButton) view(R.id.modeCloud)).isChecked());
        assertEquals("till-printer:9100", text(R.id.printerAddress));
        assertEquals(device.server.url(), text(R.id.posUrl));
        assertTrue(((CompoundButton) view(R.id.softwareRender)).isChecked());

        ((CompoundButton) view(R.id.modeAndroid)).setChecked(true);
        ((EditText) view(R.id.printerAddress)).setText(" usb:1155:22304 ");
        ((EditText) view(R.id.posUrl)).setText(device.server.url() + "shop2/");
        // One click flips the saved true to false.
        view(R.id.softwareRender).performClick();
        view(R.id.btnSave).performClick();
        assertEquals("android", prefs.getString("print_mode", ""));
        assertEquals("usb:1155:22304", prefs.getString("printer_address", ""));
        assertEquals(device.server.url() + "shop2/", prefs.getString("pos_url", ""));
        assertFalse(prefs.getBoolean("software_render", true));
        assertTrue(settings.isFinishing());
        // Pausing and resuming main must make its WebView load the new pos_url.
        main.pause().resume();
        assertEquals(device.server.url() + "shop2/", Device.page(Device.webView(main.get())).getLastLoadedUrl());
    }

    @Test
    public void pickersPutTheChosenPrinterInTheAddressField() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        UsbManager usb = (UsbManager) device.app.getSystemService(Context.USB_SERVICE);
        // Added without permission, so the USB picker must flag it as needing access.
        shadowOf(usb).addOrUpdateUsbDevice(PrintingTest.usbPrinter(), false);
        open();
        // Nothing bonded yet, so the log reports that instead of showing a dialog.
        view(R.id.btnBluetooth).performClick();
        assertTrue(logSays("No paired Bluetooth devices"));

        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        // The picker lists each device as its name followed by its address in brackets.
        shadowOf(printer).setName("BT-58");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        view(R.id.btnBluetooth).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BT-58 (00:11:22:AA:BB:CC)", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("00:11:22:AA:BB:CC", text(R.id.printerAddress));

        view(R.id.btnUsb).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Receipt80 (usb:1155:22304)  [needs access]", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("usb:1155:22304", text(R.id.printerAddress));
        // A permission grant delivered on the app's own USB permission action, limited to this
        // package, must be reported in the log.
        device.app.sendBroadcast(new Intent("com.belvobex.pos.USB_PERMISSION")
                .setPackage(device.app.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(logSays("USB access granted"));
    }

    @Test
    public void testPrintSendsTheTestPageOrSaysWhyNot() throws Exception {
        open();
        // With the address field empty, test print must refuse and say why.
        view(R.id.btnTestPrint).performClick();
        assertTrue(logSays("Enter or pick a printer address first"));
        ((EditText) view(R.id.printerAddress)).setText("127.0.0.1:1");
        view(R.id.btnTestPrint).performClick();
        assertTrue(logSays("Test failed"));
        ((EditText) view(R.id.printerAddress)).setText(device.printer.address());
        view(R.id.btnTestPrint).performClick();
        assertTrue(logSays("Test page sent successfully"));
        device.printer.awaitJobs(1, 5000);
        // The test page text must arrive intact at the loopback printer.
        assertTrue(new String(device.printer.take(), StandardCharsets.UTF_8).contains("POSSO POS TEST"));
    }

    @Test
    public void vendorPackagesBringTheBuiltinPrinterAndTheScanner() {
        open();
        // With neither vendor package installed, both the built-in button and the device input
        // section stay hidden.
        assertEquals(View.GONE, view(R.id.btnBuiltin).getVisibility());
        assertEquals(View.GONE, view(R.id.deviceInputSection).getVisibility());

        device.installVendors();
        // The screen is opened again after installing so it picks up the new packages.
        open();
        view(R.id.btnBuiltin).performClick();
        assertEquals("sys:senraise", text(R.id.printerAddress));
        assertEquals(View.VISIBLE, view(R.id.deviceInputSection).getVisibility());
        // One click each must save scanner_enabled as true and scanner_block_typed as false.
        view(R.id.scannerEnabled).performClick();
        view(R.id.scannerBlockTyped).performClick();
        assertTrue(prefs.getBoolean("scanner_enabled", false));
        assertFalse(prefs.getBoolean("scanner_block_typed", true));
        // The scanner service answers with SCAN_CODE, which must appear as the last read.
        view(R.id.btnTestScan).performClick();
        assertTrue(Device.until(() -> text(R.id.lastRead).contains(Device.SCAN_CODE), 5000));

        view(R.id.btnScannerSettings).performClick();
        // The vendor package has no launchable activity yet, so the screen must report it as not
        // found.
        assertTrue(logSays("scanner settings app not found"));
        ComponentName vendorApp = new ComponentName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.Main");
        shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(vendorApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the package is what lets the settings button start
        // it.
        shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(vendorApp, launcher);
        view(R.id.btnScannerSettings).performClick();
        assertEquals(vendorApp, shadowOf(settings).getNextStartedActivity().getComponent());
    }

    @Test
    public void nfcSwitchSavesAndATagShowsItsUid() {
        // With NFC present and on, the input section shows even without vendor packages, while the
        // scanner switch stays disabled.
        shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(device.app)).setEnabled(true);
        open();
        assertEquals(View.VISIBLE, view(R.id.deviceInputSection).getVisibility());
        assertFalse(view(R.id.scannerEnabled).isEnabled());
        view(R.id.nfcEnabled).performClick();
        assertTrue(prefs.getBoolean("nfc_enabled", false));
        // The tag's four id bytes must be shown as upper-case hex with no separators: 04 A1 2B 3C
        // becomes 04A12B3C.
        shadowOf(NfcAdapter.getDefaultAdapter(device.app)).dispatchTagDiscovered(Tag.createMockTag(
                new byte[] {0x04, (byte) 0xA1, 0x2B, 0x3C}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0));
        assertTrue(Device.until(() -> text(R.id.lastRead).equals("Last read: NFC 04A12B3C"), 5000));
    }
}
