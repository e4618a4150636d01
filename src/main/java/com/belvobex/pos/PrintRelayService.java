/*
 * Runs the device end of cloud printing as a foreground service. sync starts it when the relay is
 * both enabled and paired, and stops it otherwise. Once the service is created, a worker thread
 * calls pollOnce every 5 s until the service is stopped. Each poll fetches this device's jobs with
 * the pairing auth as a bearer token, prints each job through PrinterManager and posts a success
 * or error result under the job's id. The static running, printed and lastError fields are written
 * by the service and its worker, and state() reads them for callers that have no instance.
 */
package com.belvobex.pos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device end of the POS's cloud printing. While the relay is enabled and paired, a worker
 * thread polls the POS server for this device's print jobs, prints each one and posts its result.
 */
public class PrintRelayService extends Service {

    private static final String TAG = "PossoPrintRelay";
    private static final String CHANNEL_ID = "print_relay";
    private static final int NOTIFICATION_ID = 4711;
    /**
     * This is the pause after each poll, whether the poll succeeded or failed, so a failing server
     * is retried every 5 s rather than in a tight loop.
     */
    private static final long POLL_MS = 5000;
    /**
     * Used for both the connect and the read timeout of every relay request.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * These are static and volatile so that state() can read them from any thread without holding
     * the service.
     */
    private static volatile boolean running;
    private static volatile int printed;
    private static volatile String lastError;

    /**
     * The worker checks this flag before each poll and before each job in a batch.
     */
    private volatile boolean stopped;
    private Thread worker;

    /** Starts the service when the relay is enabled and paired, and stops it otherwise. */
    static void sync(Context context) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, PrintRelayService.class);
        // Both checks must pass; a relay that is enabled but has an empty auth is stopped.
        if (RelayConfig.enabled(app) && RelayConfig.paired(app)) {
            // On API 26 and later a service started this way must call startForeground soon after
            // starting, which onCreate does before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        } else {
            app.stopService(intent);
        }
    }

    /**
     * Reports the relay as JSON. A null lastError becomes JSONObject.NULL, so the "lastError" key
     * is always present.
     */
    static JSONObject state(Context context) {
        JSONObject out = new JSONObject();
        try {
            out.put("enabled", RelayConfig.enabled(context));
            out.put("paired", RelayConfig.paired(context));
            out.put("running", running);
            out.put("printed", printed);
            out.put("lastError", lastError == null ? JSONObject.NULL : lastError);
        } catch (Exception ignored) {}
        return out;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
        // The counters start again each time the service is created, including when the system
        // re-creates it.
        printed = 0;
        lastError = null;
        running = true;
        worker = new Thread(this::pollLoop, "print-relay");
        worker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to re-create the service after it is killed, and onCreate
        // then starts a new worker.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        running = false;
        // The interrupt ends the worker's sleep, and pollLoop returns; the stopped flag ends the
        // loop at its next check.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startInForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a notification needs a channel; a low importance keeps this
            // ongoing notice quiet.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID,
                            getString(R.string.relay_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setContentTitle(getString(R.string.relay_channel))
                .setContentText(getString(R.string.relay_running))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        // On API 29 (Q) and later the foreground service is started with the data-sync type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void pollLoop() {
        while (!stopped) {
            try {
                pollOnce();
            } catch (Exception e) {
                // The loop survives a failed poll; the message stays in lastError until a later
                // poll fetches jobs successfully.
                lastError = e.getMessage();
                Log.w(TAG, "relay poll failed", e);
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void pollOnce() throws Exception {
        // server() always ends in '/', so a pos_url of host/pos becomes
        // host/pos/api/print-relay/jobs.
        String jobsUrl = RelayConfig.server(this) + "api/print-relay/jobs";
        HttpURLConnection get = open(jobsUrl, "GET");
        int code = get.getResponseCode();
        // A 401 gets its own message so that state() can show that the device has lost its
        // pairing.
        if (code == 401) throw new IOException("Not paired: the POS server refused this device (401)");
        if (code != 200) throw new IOException("Relay poll failed: HTTP " + code);
        JSONArray jobs = new JSONObject(read(get.getInputStream())).optJSONArray("jobs");
        // A successful fetch clears the last error; a failing job below sets it again.
        lastError = null;
        // A missing "jobs" array means nothing to print. Setting stopped ends the batch between
        // jobs.
        for (int i = 0; jobs != null && i < jobs.length() && !stopped; i++) {
            JSONObject job = jobs.getJSONObject(i);
            JSONObject result = new JSONObject();
            try {
                byte[] data = Base64.decode(job.getString("data"), Base64.DEFAULT);
                // A missing target becomes "", which PrinterManager resolves to the saved
                // printer_address.
                PrinterManager.print(this, job.optString("target", ""), data);
                result.put("success", true);
                printed++;
            } catch (Exception e) {
                lastError = e.getMessage();
                result.put("success", false);
                result.put("error", String.valueOf(e.getMessage()));
            }
            HttpURLConnection post = open(jobsUrl + "/" + job.getString("id"), "POST");
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = post.getOutputStream()) {
                os.write(result.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A result the server does not accept with a 2xx status throws, which ends this batch;
            // the jobs left in it wait for the next poll.
            if (post.getResponseCode() / 100 != 2) {
                throw new IOException("Relay result for job " + job.getString("id")
                        + " refused: HTTP " + post.getResponseCode());
            }
        }
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        // The bearer token is the stored auth, read again for each request, so a new pairing takes
        // effect at the next poll.
        c.setRequestProperty("Authorization", "Bearer " + RelayConfig.auth(this));
        return c;
    }

    /**
     * Reads until read returns 0 or less, closes the stream even on error, and decodes the bytes
     * as UTF-8. MainActivity also uses this for scripts.
     */
    static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
