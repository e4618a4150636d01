/*
 * Sends raw printer bytes to a paired Bluetooth device over an RFCOMM socket and lists paired
 * devices for selection. print resolves the target through findDevice, connects with retries,
 * streams the payload in paced chunks, waits for the printer to drain and then closes the socket.
 * Connection and write failures surface as IOException. Both listing methods return an empty list
 * when there is no adapter or it is switched off.
 */
package com.belvobex.pos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothPrinter {

  /**
   * Each connection attempt opens an RFCOMM socket to this service UUID on the chosen device.
   */
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  public static void print(String printerName, byte[] data) throws IOException {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      throw new IOException("Bluetooth not available");
    }
    if (!adapter.isEnabled()) {
      throw new IOException("Bluetooth is disabled");
    }

    BluetoothDevice device = findDevice(adapter, printerName);
    if (device == null) {
      throw new IOException("Bluetooth device not found: " + printerName);
    }

    // Connect with up to 3 attempts, cancelling discovery before each attempt
    // and backing off briefly between retries.
    BluetoothSocket socket = null;
    IOException lastErr = null;
    // The loop stops as soon as one attempt connects; if all three fail, the two 900ms pauses add
    // 1.8s before the error is thrown.
    for (int attempt = 0; attempt < 3 && socket == null; attempt++) {
      if (attempt > 0) {
        try { Thread.sleep(900); } catch (InterruptedException ignored) {}
      }
      BluetoothSocket candidate = null;
      try {
        candidate = device.createRfcommSocketToServiceRecord(SPP_UUID);
        // Discovery is cancelled right before connect because an ongoing scan slows RFCOMM
        // connections.
        adapter.cancelDiscovery();
        candidate.connect();
        socket = candidate;
      } catch (IOException e) {
        lastErr = e;
        if (candidate != null) {
          try { candidate.close(); } catch (IOException ignored) {}
        }
      }
    }
    if (socket == null) {
      // The error from the final attempt is rethrown, so callers see why the last connect failed.
      throw lastErr == null ? new IOException("Bluetooth connect failed") : lastErr;
    }

    try {
      OutputStream out = socket.getOutputStream();
      // Stream in small chunks with a brief pause every N bytes so the
      // printer's buffer has room to drain.
      final int CHUNK = 1024;
      final int YIELD_EVERY = 2048;
      int off = 0;
      while (off < data.length) {
        int n = Math.min(CHUNK, data.length - off);
        out.write(data, off, n);
        out.flush();
        off += n;
        // Example: a 5000-byte payload is written as 1024, 1024, 1024, 1024 and 904 bytes; off
        // reaches 2048 and 4096, so it pauses twice, and never after the final chunk because off
        // then equals data.length.
        if (off < data.length && (off % YIELD_EVERY) == 0) {
          try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
      }
      // Drain time scales linearly with payload size, with a 400ms floor and a
      // 10s cap.
      long drainMs = Math.min(10000, 400 + (long) data.length / 12);
      try {
        Thread.sleep(drainMs);
      } catch (InterruptedException ignored) {}
    } finally {
      // The socket is closed even when a write throws; close errors are ignored so the write error
      // is what propagates.
      try { socket.close(); } catch (IOException ignored) {}
    }
  }

  /**
   * Paired devices are checked in set order for an exact MAC or exact name; only when none has one
   * does the first case-insensitive name substring win.
   */
  private static BluetoothDevice findDevice(BluetoothAdapter adapter, String nameOrMac) {
    Set<BluetoothDevice> paired = adapter.getBondedDevices();
    if (paired == null) return null;

    for (BluetoothDevice d : paired) {
      // Case is ignored for the MAC, so an address typed in either case matches.
      if (d.getAddress().equalsIgnoreCase(nameOrMac)) return d;
      String name = d.getName();
      if (name != null && name.equalsIgnoreCase(nameOrMac)) return d;
    }
    for (BluetoothDevice d : paired) {
      String name = d.getName();
      if (name != null && name.toLowerCase().contains(nameOrMac.toLowerCase())) return d;
    }
    return null;
  }

  /** Returns paired devices with separate name and MAC fields. */
  public static JSONArray listPairedJson() {
    JSONArray arr = new JSONArray();
    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null || !adapter.isEnabled()) return arr;
      Set<BluetoothDevice> paired = adapter.getBondedDevices();
      if (paired == null) return arr;
      for (BluetoothDevice d : paired) {
        JSONObject o = new JSONObject();
        String name;
        // getName can throw SecurityException without Bluetooth permission; the device is then
        // still listed, as Unknown with its MAC.
        try { name = d.getName(); } catch (SecurityException e) { name = null; }
        o.put("name", name != null ? name : "Unknown");
        o.put("mac", d.getAddress());
        arr.put(o);
      }
    } catch (Exception ignored) {}
    return arr;
  }

  /**
   * Entries read "name (mac)"; a SecurityException stops the loop and returns the entries built so
   * far.
   */
  public static List<String> listPairedDevices() {
    List<String> names = new ArrayList<>();
    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null || !adapter.isEnabled()) return names;
      Set<BluetoothDevice> paired = adapter.getBondedDevices();
      if (paired == null) return names;
      for (BluetoothDevice d : paired) {
        String name = d.getName();
        String addr = d.getAddress();
        names.add((name != null ? name : "Unknown") + " (" + addr + ")");
      }
    } catch (SecurityException ignored) {}
    return names;
  }
}
