package com.belvobex.pos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidPrinterBridge {

  private static final String TAG = "PossoPosBridge";
  private static final String PREFS = "posso_pos_config";

  // App version reported to the web app in getInfo().
  public static final String APP_VERSION = "2.3";

  private final Context context;
  private final WebView webView;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single worker thread runs print jobs one at a time in submission order, so two jobs never
   * interleave bytes on a printer.
   */
  private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
  // Physical input devices (scanner / NFC). Null until attached; the related
  // bridge calls are harmless no-ops until then.
  private volatile DeviceInput deviceInput;

  public AndroidPrinterBridge(Activity activity, WebView webView) {
    this.context = activity.getApplicationContext();
    this.webView = webView;
  }

  /** Attaches the scanner/NFC input handler. */
  void attachDeviceInput(DeviceInput input) {
    this.deviceInput = input;
  }

  // ─── Info ───

  @JavascriptInterface
  public String getInfo() {
    try {
      JSONObject info = new JSONObject();
      info.put("platform", "android");
      info.put("bridge", 2);
      info.put("mode", getModeInternal());
      JSONArray caps = new JSONArray();
      caps.put("bluetooth");
      caps.put("usb");
      caps.put("network");
      // "raster" = printHtml() renders + prints graphics to any printer.
      caps.put("raster");
      // A built-in Senraise printer is present.
      if (SenraisePrinter.isAvailable(context)) {
        caps.put("builtin");
      }
      // "relay" = the local print relay (PrintRelayService) is available.
      caps.put("relay");
      // Physical input devices detected on this device.
      if (DeviceInput.scannerAvailable(context)) {
        caps.put("scanner");
      }
      if (DeviceInput.nfcAvailable(context)) {
        caps.put("nfc");
      }
      info.put("capabilities", caps);
      info.put("appVersion", APP_VERSION);
      return info.toString();
    } catch (Exception e) {
      // This fallback has no capabilities and no appVersion. Its mode is fixed to "android" rather
      // than the stored print_mode.
      return "{\"platform\":\"android\",\"bridge\":2,\"mode\":\"android\"}";
    }
  }

  @JavascriptInterface
  public String getMode() {
    return getModeInternal();
  }

  @JavascriptInterface
  public String listBluetoothPrinters() {
    JSONArray devices = BluetoothPrinter.listPairedJson();
    return devices.toString();
  }

  @JavascriptInterface
  public String listUsbPrinters() {
    JSONArray devices = UsbPrinter.listDevices(context);
    return devices.toString();
  }

  /** Returns built-in printers: the Senraise printer, with address
   *  "sys:senraise", if present. Returns an empty array on devices without a
   *  built-in printer. */
  @JavascriptInterface
  public String listBuiltinPrinters() {
    JSONArray devices = new JSONArray();
    try {
      if (SenraisePrinter.isAvailable(context)) {
        JSONObject d = new JSONObject();
        d.put("name", "Built-in printer (Senraise)");
        d.put("address", "sys:senraise");
        devices.put(d);
      }
    } catch (Exception e) {
      // Swallow — return empty list.
    }
    return devices.toString();
  }

  // ─── Physical input devices (scanner / NFC) ───

  /** Scanner/NFC state as JSON; "{}" if no device input is attached. */
  @JavascriptInterface
  public String getDeviceInputState() {
    // The field is copied to a local so the null check and the use see the same object, even if
    // attachDeviceInput runs meanwhile.
    DeviceInput input = deviceInput;
    if (input == null) return "{}";
    return input.state().toString();
  }

  /** Triggers a device scan on the main thread. Returns false if no device
   *  input is attached or the scanner is disabled. */
  @JavascriptInterface
  public boolean triggerScan() {
    DeviceInput input = deviceInput;
    // True means the scan was queued on the main thread, not that it has run.
    if (input == null || !DeviceInput.scannerEnabled(context)) return false;
    main.post(input::trigger);
    return true;
  }

  // ─── Print relay ───
  // Pairing auth + on/off toggle; each change re-syncs PrintRelayService.

  @JavascriptInterface
  public void setRelayAuth(String auth) {
    RelayConfig.saveAuth(context, auth);
    PrintRelayService.sync(context);
  }

  @JavascriptInterface
  public void setRelayEnabled(boolean enabled) {
    RelayConfig.setEnabled(context, enabled);
    PrintRelayService.sync(context);
  }

  @JavascriptInterface
  public String getRelayState() {
    return PrintRelayService.state(context).toString();
  }

  // ─── Config ───

  @JavascriptInterface
  public String getConfig() {
    SharedPreferences sp = prefs();
    try {
      JSONObject cfg = new JSONObject();
      cfg.put("print_mode", sp.getString("print_mode", "android"));
      cfg.put("printer_address", sp.getString("printer_address", ""));
      cfg.put("pos_url", sp.getString("pos_url", ""));
      return cfg.toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  @JavascriptInterface
  public void saveConfig(String json) {
    try {
      JSONObject cfg = new JSONObject(json);
      SharedPreferences.Editor e = prefs().edit();
      // Only keys present in the JSON are written, and absent keys keep their stored values.
      // Unparseable JSON saves nothing. apply() writes to disk asynchronously.
      if (cfg.has("print_mode")) e.putString("print_mode", cfg.optString("print_mode", "android"));
      if (cfg.has("printer_address")) e.putString("printer_address", cfg.optString("printer_address", ""));
      if (cfg.has("pos_url")) e.putString("pos_url", cfg.optString("pos_url", ""));
      e.apply();
    } catch (Exception e) {
      Log.w(TAG, "saveConfig: bad json", e);
    }
  }

  // ─── Printing (async via callback) ───

  /** Prints base64-encoded raw ESC/POS bytes. Executes off the main thread to
   * avoid blocking the UI. */
  @JavascriptInterface
  public void printRaw(String base64Data, String target, String callbackId) {
    printExecutor.execute(() -> {
      try {
        // Malformed base64 throws here, lands in the catch, and is reported as a failure through
        // the callback.
        byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
        PrinterManager.print(context, target, data);
        Log.d(TAG, "printRaw: " + data.length + " bytes -> "
            + PrinterManager.resolve(context, target));
        sendCallback(callbackId, true, null);
      } catch (Exception e) {
        Log.e(TAG, "printRaw failed", e);
        sendCallback(callbackId, false, e.getMessage());
      }
    });
  }

  /** Raster-print an HTML receipt via RasterPrintEngine, then send it with
   * feed, optional drawer kick and cut to the target printer.
   * options: { widthDots: 384|512|576, drawerKick: bool, target?: string }. */
  @JavascriptInterface
  public void printHtml(String html, String optionsJson, String callbackId) {
    int widthDots = 576;
    boolean drawerKick = false;
    String target = "";
    try {
      JSONObject o = new JSONObject(optionsJson == null ? "{}" : optionsJson);
      widthDots = o.optInt("widthDots", 576);
      drawerKick = o.optBoolean("drawerKick", false);
      target = o.optString("target", "");
    } catch (Exception ignored) {}
    // Any width other than 384 or 512 prints at 576 dots. This includes a missing or unparseable
    // options object.
    if (widthDots != 384 && widthDots != 512) {
      widthDots = 576;
    }
    final String tgt = target;
    final boolean drawer = drawerKick;

    RasterPrintEngine.render(context, html, widthDots, (raster, err) -> {
      if (err != null || raster == null) {
        sendCallback(callbackId, false, err == null ? "Raster render returned nothing" : err);
        return;
      }
      // The send is moved onto printExecutor so it queues behind other print jobs, whatever thread
      // the render result arrives on.
      printExecutor.execute(() -> {
        try {
          // The trailer is at most 12 bytes (5 for the kick, 4 feeds, 3 for the cut), so the extra
          // 16 avoids a regrow.
          ByteArrayOutputStream out = new ByteArrayOutputStream(raster.length + 16);
          out.write(raster, 0, raster.length);
          if (drawer) {
            // Standard ESC/POS drawer kick (pulse pin 2).
            out.write(0x1B); out.write(0x70); out.write(0x00); out.write(0x19); out.write(0xFA);
          }
          out.write('\n'); out.write('\n'); out.write('\n'); out.write('\n');
          // Partial cut.
          out.write(0x1D); out.write('V'); out.write(0x01);
          byte[] data = out.toByteArray();
          PrinterManager.print(context, tgt, data);
          Log.d(TAG, "printHtml: " + data.length + " bytes -> " + PrinterManager.resolve(context, tgt)
              + (drawer ? " (+drawer)" : ""));
          sendCallback(callbackId, true, null);
        } catch (Exception e) {
          Log.e(TAG, "printHtml send failed", e);
          sendCallback(callbackId, false, e.getMessage());
        }
      });
    });
  }

  @JavascriptInterface
  public void requestUsbPermission(int vid, int pid, String callbackId) {
    // The permission request starts on the main thread. The granted flag and err go straight to
    // sendCallback.
    main.post(() -> UsbPrinter.requestPermission(context, vid, pid, (granted, err) ->
        sendCallback(callbackId, granted, err)));
  }

  // ─── Helpers ───

  private SharedPreferences prefs() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private String getModeInternal() {
    return prefs().getString("print_mode", "android");
  }

  /** Sends a result back to the page callback window.__possoNativeCb, if it
   *  exists. Does nothing without a callbackId. */
  private void sendCallback(String callbackId, boolean success, String error) {
    // Without a callbackId the result is dropped silently.
    if (callbackId == null || callbackId.isEmpty()) return;
    String resultJson;
    try {
      JSONObject o = new JSONObject();
      o.put("success", success);
      if (error != null) o.put("error", error);
      resultJson = o.toString();
    } catch (Exception e) {
      resultJson = success ? "{\"success\":true}" : "{\"success\":false,\"error\":\"unknown\"}";
    }
    // Both values pass through JSONObject.quote, so they reach JS as string literals, and the page
    // gets the result as a JSON string to parse. For example, id "c1" on success gives
    // window.__possoNativeCb("c1","{\"success\":true}"). The && guard makes this a no-op when the
    // page defines no handler.
    final String js = "window.__possoNativeCb && window.__possoNativeCb("
        + JSONObject.quote(callbackId) + "," + JSONObject.quote(resultJson) + ");";
    main.post(() -> {
      try {
        // evaluateJavascript must be called on the UI thread, which is why this is posted to main.
        webView.evaluateJavascript(js, null);
      } catch (Throwable t) {
        Log.w(TAG, "callback delivery failed", t);
      }
    });
  }
}
