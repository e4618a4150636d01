package com.belvobex.pos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.telvavio.java.ScanInterface;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceInput {
    static final String PREFS = "posso_pos_config";
    static final String PREF_SCANNER = "scanner_enabled";
    static final String PREF_NFC = "nfc_enabled";

    /** When on, keyboard-emulation scans are kept out of the focused input. */
    static final String PREF_BLOCK_TYPED = "scanner_block_typed";

    interface Sink { void onEvent(JSONObject event); }

    static final String ACTION_SCAN = "android.scanner.scan";
    static final String SRPRINTER_PKG = "recieptservice.com.recieptservice";
    private static final String DLSCAN_PKG = "com.telvavio.java";
    private static final String DLSCAN_SERVICE = "com.telvavio.java.ui.homePage.ScanService";

    private static final String TAG = "PossoDeviceInput";

    /**
     * Window after the last scanner keystroke during which a trailing
     * Enter/Tab from the scanner is still swallowed.
     */
    private static final long TRAILING_ENTER_GRACE_MS = 600;

    private static final String[] RESULT_EXTRAS = {
            "result", "data", "barcode", "scannerdata", "SCAN_BARCODE1"
    };

    // Cross-path dedupe: if the keystroke path fires first and the broadcast lands
    // shortly after with the same payload, swallow the broadcast (and vice versa).
    private static final long CROSS_PATH_DEDUPE_MS = 1500;
    private static final long KEY_BURST_IDLE_MS = 150;
    private static final long NFC_REPEAT_MS = 900;

    private final Context app;
    private final Sink sink;
    private final Handler main = new Handler(Looper.getMainLooper());

    // State mirrors of prefs, read by interceptKey.
    private boolean scannerOn, blockTyped, nfcOn;

    // Keystroke-wedge capture.
    private final StringBuilder burst = new StringBuilder();
    private final Set<Integer> swallowedDowns = new HashSet<>();
    private long lastVirtualKeyAt;

    // Most recently delivered scan across both paths, for global dedupe.
    private String lastText = "";
    private String lastSource = "";
    private long lastAt;

    // Scan result broadcast receiver state.
    private boolean receiverRegistered;

    // Programmatic trigger through the com.telvavio.java ScanService bind; bound on demand.
    private ScanInterface scanService;
    private boolean serviceBound, triggerPending;

    // NFC reader mode. Context is pinned to the hosting activity; delivery is
    // marshalled to the UI thread before reaching the sink.
    private final Activity activity;
    private boolean readerActive;
    private long lastUidAt;
    private String lastUid = "";

    private final Runnable flushBurst = this::flushBurstNow;

    DeviceInput(Activity activity, Sink sink) {
        this.activity = activity;
        this.app = activity.getApplicationContext();
        this.sink = sink;
    }

    static boolean scannerAvailable(Context context) {
        return isInstalled(context, DLSCAN_PKG) || isInstalled(context, SRPRINTER_PKG);
    }

    static boolean nfcAvailable(Context context) {
        try {
            return NfcAdapter.getDefaultAdapter(context) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean scannerEnabled(Context context) {
        return prefs(context).getBoolean(PREF_SCANNER, false);
    }

    static boolean nfcEnabled(Context context) {
        return prefs(context).getBoolean(PREF_NFC, false);
    }

    static boolean blockTypedEnabled(Context context) {
        return prefs(context).getBoolean(PREF_BLOCK_TYPED, true);
    }

    JSONObject state() {
        JSONObject out = new JSONObject();
        try {
            JSONObject scanner = new JSONObject();
            scanner.put("available", scannerAvailable(app));
            scanner.put("enabled", scannerEnabled(app));
            scanner.put("blockTyped", blockTypedEnabled(app));
            scanner.put("active", receiverRegistered);
            scanner.put("canTrigger", scannerAvailable(app) && isInstalled(app, DLSCAN_PKG));
            JSONObject nfc = new JSONObject();
            nfc.put("available", nfcAvailable(app));
            nfc.put("enabled", nfcEnabled(app));
            NfcAdapter adapter = nfcAdapter();
            nfc.put("systemOn", adapter != null && adapter.isEnabled());
            nfc.put("active", readerActive);
            out.put("scanner", scanner);
            out.put("nfc", nfc);
        } catch (Exception ignored) {}
        return out;
    }

    /** Re-read prefs and bring each subsystem in line with them. */
    void apply() {
        scannerOn = scannerEnabled(app);
        blockTyped = blockTypedEnabled(app);
        nfcOn = nfcEnabled(app);
        if (scannerOn) registerReceiver(); else unregisterReceiver();
        if (!scannerOn || !blockTyped) {
            dropBurst();
        }
        if (nfcOn) startReader(); else stopReader();
        emitState();
    }

    /** Drop volatile scanner and NFC state. Keep enable prefs intact. */
    void pause() {
        unregisterReceiver();
        dropBurst();
        stopReader();
        unbindService();
    }

    private void emitState() {
        try {
            JSONObject state = state();
            state.put("type", "state");
            sink.onEvent(state);
        } catch (Exception ignored) {}
    }

    // ---------------------------------------------------------------- scanner

    private void registerReceiver() {
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter(ACTION_SCAN);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(scanReceiver, filter);
            }
            receiverRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "scan receiver not registered", e);
        }
    }

    private void unregisterReceiver() {
        if (!receiverRegistered) return;
        try {
            app.unregisterReceiver(scanReceiver);
        } catch (Exception ignored) {}
        receiverRegistered = false;
    }

    /**
     * Intercepts scanner wedge keystrokes (including newline terminators) before
     * they reach the focused input. Returns true if the event has been consumed.
     */
    boolean interceptKey(KeyEvent event) {
        if (!scannerOn || !blockTyped || event == null) return false;
        int code = event.getKeyCode();

        // Matching ACTION_UP for something we already swallowed: eat it without enqueueing text.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return swallowedDowns.remove(code);
        }
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && code == KeyEvent.KEYCODE_UNKNOWN) {
            String characters = event.getCharacters();
            if (characters != null && !characters.isEmpty() && isInjectedByScanner(event)) {
                burst.append(characters);
                lastVirtualKeyAt = System.currentTimeMillis();
                main.removeCallbacks(flushBurst);
                main.postDelayed(flushBurst, KEY_BURST_IDLE_MS);
                return true;
            }
            return false;
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        // Only events injected from the virtual device (id -1) count as scanner input;
        // physical keyboards pass through untouched.
        if (!isInjectedByScanner(event)) return false;

        boolean isEnter = code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean isTab = code == KeyEvent.KEYCODE_TAB;
        int unicode = event.getUnicodeChar();
        boolean hasText = unicode > 0 && !Character.isISOControl(unicode);

        if (hasText) {
            if (event.getRepeatCount() == 0 || burst.length() > 0) {
                burst.appendCodePoint(unicode);
            }
            swallowedDowns.add(code);
            lastVirtualKeyAt = System.currentTimeMillis();
            main.removeCallbacks(flushBurst);
            main.postDelayed(flushBurst, KEY_BURST_IDLE_MS);
            return true;
        }
        if (isEnter || isTab) {
            // Burst pending? Treat this Enter/Tab as the scan terminator.
            if (burst.length() == 0 && System.currentTimeMillis() - lastVirtualKeyAt > TRAILING_ENTER_GRACE_MS) {
                return false;
            }
            swallowedDowns.add(code);
            if (burst.length() > 0) {
                main.removeCallbacks(flushBurst);
                flushBurstNow();
            }
            lastVirtualKeyAt = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private static boolean isInjectedByScanner(KeyEvent event) {
        if (event.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD) return false;
        if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) return false;
        return (event.getSource() & InputDevice.SOURCE_KEYBOARD) != 0
                || event.getSource() == InputDevice.SOURCE_UNKNOWN;
    }

    private void flushBurstNow() {
        if (burst.length() == 0) return;
        String text = burst.toString();
        burst.setLength(0);
        deliverScan(text, "keys");
    }

    private void dropBurst() {
        main.removeCallbacks(flushBurst);
        burst.setLength(0);
        swallowedDowns.clear();
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION_SCAN.equals(intent.getAction())) return;
            String text = null;
            for (String key : RESULT_EXTRAS) {
                String value = intent.getStringExtra(key);
                if (value != null && !value.isEmpty()) { text = value; break; }
            }
            if (text == null) {
                byte[] bytes = intent.getByteArrayExtra("data");
                if (bytes != null && bytes.length > 0) {
                    text = new String(bytes, Charset.forName("UTF-8"));
                }
            }
            if (text == null) return;
            deliverScan(text, "broadcast");
        }
    };

    private void deliverScan(String rawText, String source) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> deliverScan(rawText, source));
            return;
        }
        String text = stripLineEnds(rawText);
        if (text.isEmpty()) return;
        // Dedupe only across the two ingestion paths; identical text from the
        // same source is a real second scan.
        long now = System.currentTimeMillis();
        if (!source.equals(lastSource) && sameScan(text, lastText)
                && (now - lastAt) <= CROSS_PATH_DEDUPE_MS) {
            lastAt = now; // one physical scan, two paths
            return;
        }
        lastText = text;
        lastSource = source;
        lastAt = now;
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "scan");
            payload.put("code", text);
            payload.put("source", source);
            payload.put("ts", now);
            sink.onEvent(payload);
        } catch (Exception e) {
            Log.w(TAG, "scan event failed", e);
        }
    }

    /** True when the two scans carry the same alphanumeric payload. */
    static boolean sameScan(String a, String b) {
        String na = a.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.ROOT);
        String nb = b.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.ROOT);
        return !na.isEmpty() && na.equals(nb);
    }

    /** Strip only leading and trailing CR, LF and NUL; tabs are kept. */
    private static String stripLineEnds(String s) {
        int end = s.length();
        while (end > 0) {
            char c = s.charAt(end - 1);
            if (c == '\r' || c == '\n' || c == '\u0000') end--;
            else break;
        }
        int start = 0;
        while (start < end) {
            char c = s.charAt(start);
            if (c == '\r' || c == '\n' || c == '\u0000') start++;
            else break;
        }
        return s.substring(start, end);
    }

    /**
     * Fire the installed wedge's startScan. Asynchronous: the result lands on
     * the broadcast / keystroke path.
     * @return true when a startScan call was issued or queued behind the bind.
     */
    boolean trigger() {
        if (!scannerOn || !isInstalled(app, DLSCAN_PKG)) return false;
        triggerPending = true;
        if (scanService != null) { fireTrigger(); return true; }
        if (serviceBound) return true; // bind in flight; fire in the callback
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(DLSCAN_PKG, DLSCAN_SERVICE));
            serviceBound = app.bindService(intent, scanConnection, Context.BIND_AUTO_CREATE);
            return serviceBound;
        } catch (Exception e) {
            Log.w(TAG, "bind ScanService failed", e);
            triggerPending = false;
            return false;
        }
    }

    private void fireTrigger() {
        if (!triggerPending) return;
        triggerPending = false;
        try {
            if (scanService != null) scanService.startScan();
        } catch (Exception e) {
            Log.w(TAG, "startScan failed", e);
        }
    }

    private final ServiceConnection scanConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            scanService = ScanInterface.Stub.asInterface(service);
            serviceBound = true;
            fireTrigger();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            scanService = null;
        }
    };

    private void unbindService() {
        triggerPending = false;
        if (!serviceBound && scanService == null) return;
        try { app.unbindService(scanConnection); } catch (Exception ignored) {}
        scanService = null;
        serviceBound = false;
    }

    // ---------------------------------------------------------------- NFC

    private NfcAdapter nfcAdapter() {
        try {
            return NfcAdapter.getDefaultAdapter(app);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void startReader() {
        if (readerActive) return;
        NfcAdapter adapter = nfcAdapter();
        if (adapter == null || !adapter.isEnabled()) return;
        try {
            Bundle opts = new Bundle();
            // Presence-check delay in ms.
            opts.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
            int flags = NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F
                    | NfcAdapter.FLAG_READER_NFC_V;
            adapter.enableReaderMode(activity, this::onTag, flags, opts);
            readerActive = true;
        } catch (Throwable t) {
            Log.w(TAG, "enableReaderMode failed", t);
        }
    }

    private void stopReader() {
        if (!readerActive) return;
        NfcAdapter adapter = nfcAdapter();
        if (adapter != null) {
            try { adapter.disableReaderMode(activity); } catch (Throwable ignored) {}
        }
        readerActive = false;
    }

    private void onTag(Tag tag) {
        if (tag == null) return;
        final JSONObject payload = new JSONObject();
        try {
            byte[] id = tag.getId();
            if (id == null || id.length == 0) return;
            String uid = hex(id, false);
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (uid.equals(lastUid) && (now - lastUidAt) < NFC_REPEAT_MS) {
                    lastUidAt = now;
                    return;
                }
                lastUid = uid;
                lastUidAt = now;
            }
            payload.put("type", "nfc");
            payload.put("uid", uid);
            payload.put("uidReversed", hex(id, true));
            if (id.length <= 8) {
                payload.put("uidDecimal", unsignedDecimal(id, false));
                payload.put("uidDecimalReversed", unsignedDecimal(id, true));
            }
            JSONArray techs = new JSONArray();
            for (String t : tag.getTechList()) {
                int dot = t.lastIndexOf('.');
                techs.put(dot >= 0 ? t.substring(dot + 1) : t);
            }
            payload.put("techs", techs);
            payload.put("ts", now);
            readNdef(tag, payload);
        } catch (Exception e) {
            Log.w(TAG, "tag event failed", e);
            return;
        }
        main.post(() -> sink.onEvent(payload));
    }

    private static void readNdef(Tag tag, JSONObject payload) {
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) return;
            NdefMessage message = ndef.getCachedNdefMessage();
            if (message == null) return;
            for (NdefRecord record : message.getRecords()) {
                short tnf = record.getTnf();
                String text = null;
                if (tnf == NdefRecord.TNF_WELL_KNOWN) {
                    if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                        text = decodeText(record.getPayload());
                    } else if (Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                        Uri uri = record.toUri();
                        if (uri != null) text = uri.toString();
                    }
                }
                if (text != null && !text.isEmpty()) {
                    payload.put("ndef", text);
                    return; // first text-like record only
                }
            }
        } catch (Throwable ignored) {
            // NDEF is optional; the event still carries the UID.
        }
    }

    private static String decodeText(byte[] p) {
        if (p == null || p.length < 1) return null;
        int status = p[0] & 0xFF;
        int langLen = status & 0x3F;
        Charset cs = (status & 0x80) == 0 ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
        if (p.length < 1 + langLen) return null;
        return new String(p, 1 + langLen, p.length - 1 - langLen, cs);
    }

    private static String hex(byte[] id, boolean reverse) {
        StringBuilder builder = new StringBuilder(id.length * 2);
        for (int i = 0; i < id.length; i++) {
            int v = id[reverse ? id.length - 1 - i : i] & 0xFF;
            builder.append(Character.toUpperCase(Character.forDigit(v >> 4, 16)));
            builder.append(Character.toUpperCase(Character.forDigit(v & 0x0F, 16)));
        }
        return builder.toString();
    }

    private static String unsignedDecimal(byte[] id, boolean reverse) {
        BigInteger value = BigInteger.ZERO;
        for (int i = 0; i < id.length; i++) {
            int v = id[reverse ? id.length - 1 - i : i] & 0xFF;
            value = value.shiftLeft(8).or(BigInteger.valueOf(v));
        }
        return value.toString();
    }
}
