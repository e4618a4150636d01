/*
 * Builds the printer and device-input settings screen over the shared preferences file named by
 * DeviceInput.PREFS, which is read to fill the form and written back on Save. The print mode,
 * printer address, POS URL and software-render choice are kept only in the form until Save writes
 * them and closes the screen. The scanner and NFC switches, when that section is shown, instead
 * write their preference at once and re-apply DeviceInput. Bluetooth, USB and the built-in button
 * only fill the address field, and the test print sends a byte page to that address on a worker
 * thread. Every action reports its outcome through appendLog.
 */
package com.belvobex.pos;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code shared by both Bluetooth permission requests, at startup and in
     * showBluetoothPicker.
     */
    private static final int BT_PERMISSION_REQUEST = 200;

    private RadioGroup printModeGroup;
    private EditText printerAddressInput;
    private EditText posUrlInput;
    private Switch softwareRenderSwitch;
    private Switch scannerSwitch;
    private Switch blockTypedSwitch;
    private Switch nfcSwitch;
    /**
     * While true, each device switch listener returns at once, so setChecked calls made while
     * loading stored values are not treated as user changes that write prefs or re-apply
     * DeviceInput.
     */
    private boolean bindingDeviceSwitches;
    private DeviceInput deviceInput;
    private Button btnBluetooth;
    private Button btnUsb;
    private Button btnTestPrint;
    private Button btnSave;
    private TextView logText;

    // A growing troubleshooting log shown on screen.
    private final StringBuilder logBuffer = new StringBuilder("Ready.\n");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        printModeGroup = findViewById(R.id.printModeGroup);
        printerAddressInput = findViewById(R.id.printerAddress);
        posUrlInput = findViewById(R.id.posUrl);
        softwareRenderSwitch = findViewById(R.id.softwareRender);
        btnBluetooth = findViewById(R.id.btnBluetooth);
        btnUsb = findViewById(R.id.btnUsb);
        btnTestPrint = findViewById(R.id.btnTestPrint);
        btnSave = findViewById(R.id.btnSave);
        logText = findViewById(R.id.logText);

        // The same preferences file that DeviceInput reads is used here, so settings saved on this
        // screen and the scanner/NFC switches share one store.
        SharedPreferences prefs = getSharedPreferences(DeviceInput.PREFS, MODE_PRIVATE);
        String mode = prefs.getString("print_mode", "android");
        printerAddressInput.setText(prefs.getString("printer_address", ""));
        posUrlInput.setText(prefs.getString("pos_url", ""));
        // Hint for the POS address field.
        posUrlInput.setHint("https://pos-site.example/");
        softwareRenderSwitch.setChecked(prefs.getBoolean("software_render", false));

        // Any stored mode other than "cloud", including the default, selects the Android mode
        // button.
        if ("cloud".equals(mode)) {
            ((RadioButton) findViewById(R.id.modeCloud)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.modeAndroid)).setChecked(true);
        }

        // Picker failures are caught and logged so a Bluetooth or USB error does not crash the
        // settings screen.
        btnBluetooth.setOnClickListener(v -> {
            try { showBluetoothPicker(); }
            catch (Exception e) { appendLog("BT ERROR: " + e.getMessage()); }
        });
        btnUsb.setOnClickListener(v -> {
            try { showUsbPicker(); }
            catch (Exception e) { appendLog("USB ERROR: " + e.getMessage()); }
        });

        Button btnBuiltin = findViewById(R.id.btnBuiltin);
        // The built-in button stays in its layout default state unless a built-in printer is
        // detected; picking it only fills the address field and saves nothing.
        if (SenraisePrinter.isAvailable(this)) {
            btnBuiltin.setVisibility(View.VISIBLE);
            btnBuiltin.setOnClickListener(v -> {
                printerAddressInput.setText("sys:senraise");
                appendLog("Selected: built-in printer (sys:senraise)");
            });
        }

        btnTestPrint.setOnClickListener(v -> doTestPrint());

        // Runs after the prefs are loaded so the scanner and NFC switches can reuse the same
        // SharedPreferences instance.
        setUpDeviceInput(prefs);

        // Only the selected radio button decides the mode: the cloud button gives "cloud",
        // anything else gives "android".
        btnSave.setOnClickListener(v -> {
            String selectedMode = printModeGroup.getCheckedRadioButtonId() == R.id.modeCloud
                    ? "cloud" : "android";
            String address = printerAddressInput.getText().toString().trim();
            String url = posUrlInput.getText().toString().trim();
            // apply() writes asynchronously, so finish() right after it does not wait for the disk
            // write.
            getSharedPreferences(DeviceInput.PREFS, MODE_PRIVATE).edit()
                    .putString("print_mode", selectedMode)
                    .putString("printer_address", address)
                    .putString("pos_url", url)
                    .putBoolean("software_render", softwareRenderSwitch.isChecked())
                    .apply();
            Toast.makeText(this, "Saved (rendering change applies on next launch)", Toast.LENGTH_SHORT).show();
            finish();
        });

        // On Android 12+, ask for Bluetooth permission up front.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] bluePerms = {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            };
            // Set when even one of the two permissions is missing, so both are requested together
            // in a single dialog.
            boolean needRequest = false;
            for (String p : bluePerms) {
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    needRequest = true;
                }
            }
            // Without these grants showBluetoothPicker would ask again instead of listing devices.
            if (needRequest) ActivityCompat.requestPermissions(this, bluePerms, BT_PERMISSION_REQUEST);
        }
    }

    /** Barcode scanner + NFC settings: switches, last-read readout, and the
     *  vendor's scanner-settings opener. Shown only on devices with a
     *  scanner or NFC. */
    private void setUpDeviceInput(SharedPreferences prefs) {
        boolean hasScanner = DeviceInput.scannerAvailable(this);
        boolean hasNfc = DeviceInput.nfcAvailable(this);
        // With neither a scanner nor NFC, the section stays hidden and deviceInput stays null,
        // which onResume, onPause and dispatchKeyEvent check for.
        if (!hasScanner && !hasNfc) return;

        findViewById(R.id.deviceInputSection).setVisibility(View.VISIBLE);
        scannerSwitch = findViewById(R.id.scannerEnabled);
        blockTypedSwitch = findViewById(R.id.scannerBlockTyped);
        nfcSwitch = findViewById(R.id.nfcEnabled);
        Button btnTestScan = findViewById(R.id.btnTestScan);
        Button btnScannerSettings = findViewById(R.id.btnScannerSettings);

        // Each read event is a JSON object whose "type" picks the branch; any other type is
        // ignored.
        deviceInput = new DeviceInput(this, event -> {
            String type = event.optString("type");
            TextView lastRead = findViewById(R.id.lastRead);
            if ("scan".equals(type)) {
                appendLog("SCAN (" + event.optString("source") + "): " + event.optString("code"));
                lastRead.setText("Last read: " + event.optString("code")
                        + "  (" + event.optString("source") + ")");
            } else if ("nfc".equals(type)) {
                // The NDEF text is appended only when the event has an "ndef" key, followed by the
                // tag's technology list.
                appendLog("NFC: " + event.optString("uid")
                        + (event.has("ndef") ? "  data: " + event.optString("ndef") : "")
                        + "  [" + event.optJSONArray("techs") + "]");
                lastRead.setText("Last read: NFC " + event.optString("uid"));
            }
        });

        // Switches are set from stored values before their listeners exist and inside the binding
        // flag, so loading never rewrites the prefs.
        bindingDeviceSwitches = true;
        scannerSwitch.setChecked(DeviceInput.scannerEnabled(this));
        blockTypedSwitch.setChecked(DeviceInput.blockTypedEnabled(this));
        nfcSwitch.setChecked(DeviceInput.nfcEnabled(this));
        bindingDeviceSwitches = false;
        // A missing device disables its controls instead of hiding them, and the matching hint
        // text below explains why.
        scannerSwitch.setEnabled(hasScanner);
        blockTypedSwitch.setEnabled(hasScanner);
        btnTestScan.setEnabled(hasScanner);
        btnScannerSettings.setEnabled(hasScanner);
        nfcSwitch.setEnabled(hasNfc);
        if (!hasScanner) {
            ((TextView) findViewById(R.id.scannerHint))
                    .setText("No built-in scanner found on this device.");
        }
        if (!hasNfc) {
            ((TextView) findViewById(R.id.nfcHint))
                    .setText("This device has no NFC reader.");
        }

        // Each switch writes its pref first and then calls deviceInput.apply(), so DeviceInput
        // reads the new value when re-applying.
        scannerSwitch.setOnCheckedChangeListener((b, on) -> {
            if (bindingDeviceSwitches) return;
            prefs.edit().putBoolean(DeviceInput.PREF_SCANNER, on).apply();
            deviceInput.apply();
            appendLog(on ? "Scanner ON. Scan a barcode to test." : "Scanner OFF");
        });
        blockTypedSwitch.setOnCheckedChangeListener((b, on) -> {
            if (bindingDeviceSwitches) return;
            prefs.edit().putBoolean(DeviceInput.PREF_BLOCK_TYPED, on).apply();
            deviceInput.apply();
            appendLog(on ? "Typed scan characters are blocked"
                    : "Scanner may type into fields");
        });
        nfcSwitch.setOnCheckedChangeListener((b, on) -> {
            if (bindingDeviceSwitches) return;
            prefs.edit().putBoolean(DeviceInput.PREF_NFC, on).apply();
            deviceInput.apply();
            // Turning NFC off only logs; the pref write and apply above already took effect.
            if (!on) {
                appendLog("NFC OFF");
                return;
            }
            // If the reader exists but is turned off in the system, the system NFC settings screen
            // is opened; a missing adapter (null) falls to the "NFC ON" message.
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
            if (nfc != null && !nfc.isEnabled()) {
                appendLog("NFC is switched off in Android. Opening its settings...");
                try {
                    startActivity(new Intent(
                            android.provider.Settings.ACTION_NFC_SETTINGS));
                } catch (Exception ignored) {}
            } else {
                appendLog("NFC ON. Tap a tag to test.");
            }
        });
        // Reads the saved pref rather than the switch, so the test works only after the scanner
        // switch has been saved on.
        btnTestScan.setOnClickListener(v -> {
            if (!DeviceInput.scannerEnabled(this)) {
                appendLog("Switch the scanner on first");
                return;
            }
            boolean triggered = deviceInput.trigger();
            appendLog(triggered
                    ? "Scanning... point at a barcode"
                    : "No software trigger on this device; use the side button");
        });
        btnScannerSettings.setOnClickListener(v -> {
            // A null intent means the scanner settings package named by DeviceInput.SRPRINTER_PKG
            // is not installed or has no launcher activity.
            Intent intent = getPackageManager()
                    .getLaunchIntentForPackage(DeviceInput.SRPRINTER_PKG);
            if (intent == null) {
                appendLog("Senraise scanner settings app not found");
                return;
            }
            appendLog("Opening the Senraise settings. Choose Scan Setting there; "
                    + "Broadcast mode ON is best.");
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the scanner and NFC setup each time the screen returns to the foreground,
        // mirroring pause() in onPause.
        if (deviceInput != null) deviceInput.apply();
    }

    @Override
    protected void onPause() {
        // Releases the device input before the superclass pauses.
        if (deviceInput != null) deviceInput.pause();
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When DeviceInput consumes a key, such as typed scanner input, it never reaches the
        // focused field.
        if (deviceInput != null && deviceInput.interceptKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    private void showBluetoothPicker() {
        // On Android 12+ we need BLUETOOTH_CONNECT before listing paired devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns after asking, so the device list appears only on a later tap once permission
            // is granted.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            }, BT_PERMISSION_REQUEST);
            return;
        }

        // Only devices already paired in Android are listed; there is no discovery scan.
        List<String> devices = BluetoothPrinter.listPairedDevices();
        if (devices.isEmpty()) {
            appendLog("No paired Bluetooth devices. Pair your printer in Android Bluetooth settings first.");
            return;
        }
        String[] items = devices.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle("Select Bluetooth Printer")
                .setItems(items, (dialog, which) -> {
                    String selected = items[which];
                    // The address is the text inside the last parentheses, for example "Kitchen
                    // (X1)" gives "X1".
                    int open = selected.lastIndexOf("(");
                    int close = selected.lastIndexOf(")");
                    // If there are no parentheses, or "(" is the first character (open is 0), the
                    // whole label is used as the address.
                    String address = (open > 0 && close > open)
                            ? selected.substring(open + 1, close) : selected;
                    printerAddressInput.setText(address);
                    appendLog("Selected: " + selected);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showUsbPicker() {
        JSONArray devices = UsbPrinter.listDevices(this);
        if (devices.length() == 0) {
            appendLog("No USB printers detected. Plug the printer into the USB/OTG port.");
            return;
        }
        // items and ids share an index, so the dialog's which value picks both the label and its
        // vendor/product pair.
        String[] items = new String[devices.length()];
        int[][] ids = new int[devices.length()][2];
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            // A non-object entry is skipped, leaving its label null and its ids at zero.
            if (d == null) continue;
            ids[i][0] = d.optInt("vendorId");
            ids[i][1] = d.optInt("productId");
            items[i] = d.optString("name", "USB device")
                    + " (usb:" + ids[i][0] + ":" + ids[i][1] + ")"
                    + (d.optBoolean("hasPermission") ? "" : "  [needs access]");
        }
        new AlertDialog.Builder(this)
                .setTitle("Select USB Printer")
                .setItems(items, (dialog, which) -> {
                    int vendor = ids[which][0];
                    int product = ids[which][1];
                    // The address format is decimal "usb:vendor:product", for example vendor 1208
                    // and product 514 give "usb:1208:514".
                    printerAddressInput.setText("usb:" + vendor + ":" + product);
                    // The permission result can come from a broadcast, so it is posted back with
                    // runOnUiThread before appendLog touches the view.
                    appendLog("Selected: " + items[which]);
                    // Ask for USB access right away.
                    UsbPrinter.requestPermission(this, vendor, product, (granted, err) -> runOnUiThread(
                            () -> appendLog(granted ? "USB access granted"
                                    : "USB access: " + err)));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void doTestPrint() {
        String address = printerAddressInput.getText().toString().trim();
        // An empty field falls back to the built-in printer when one is detected; only if none
        // exists is the user asked for an address.
        if (address.isEmpty() && SenraisePrinter.isAvailable(this)) address = "sys:senraise";
        if (address.isEmpty()) {
            appendLog("Enter or pick a printer address first");
            return;
        }
        appendLog("Sending test page to " + address + "...");
        final String finalAddress = address;
        // Building and sending run on a new thread, and each outcome is posted back through
        // runOnUiThread because appendLog updates a view.
        new Thread(() -> {
            try {
                // The page is built on the worker thread, so the date line is taken at send time.
                byte[] data = buildTestPage();
                PrinterManager.print(this, finalAddress, data);
                runOnUiThread(() -> appendLog("✅ Test page sent successfully"));
            } catch (Exception e) {
                runOnUiThread(() -> appendLog("❌ Test failed: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Writes each piece into one in-memory stream in order and returns whatever was written; any
     * exception stops writing, is ignored, and the bytes written so far are still returned.
     */
    private byte[] buildTestPage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write("POSSO POS TEST\n".getBytes("UTF-8"));
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write("\nPrinter is connected and working!\n".getBytes("UTF-8"));
            out.write((new Date().toString() + "\n").getBytes("UTF-8"));
            out.write("".getBytes("UTF-8"));
            out.write("App v".getBytes("UTF-8"));
            out.write(AndroidPrinterBridge.APP_VERSION.getBytes("UTF-8"));
            out.write("".getBytes("UTF-8"));
            out.write(new byte[]{});
        } catch (Exception ignored) {}
        return out.toByteArray();
    }

    private void appendLog(String message) {
        // Must run on the UI thread because it sets the TextView; the buffer only grows and the
        // whole text is redrawn on each call.
        String time = timeFormat.format(new Date());
        logBuffer.append(time).append("  ").append(message).append("\n");
        logText.setText(logBuffer.toString());
    }
}
