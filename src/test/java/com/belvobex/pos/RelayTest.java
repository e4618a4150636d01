/*
 * Drives the print relay service through the bridge: the page stores a relay token and switches
 * the relay on, the test then creates the service the app asked Android to start, and the service
 * fetches jobs from the fixture's POS server, prints them and posts results back. The tests check
 * the server's results, the printer's bytes and the JSON state the bridge reports.
 */
package com.belvobex.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.Device;

/** The print relay, switched on by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    Device device;
    AndroidPrinterBridge bridge;
    ServiceController<PrintRelayService> service;

    @Before
    public void launch() throws Exception {
        device = new Device();
        bridge = (AndroidPrinterBridge) Device.page(Device.webView(
                Robolectric.buildActivity(MainActivity.class).setup().get())).getJavascriptInterface("AndroidPrinter");
        // Drains stop requests left over from launching the activity, so the later
        // getNextStoppedService sees only the one caused by switching the relay off.
        while (shadowOf(device.app).getNextStoppedService() != null) { }
    }

    @After
    public void stop() throws Exception {
        // Null when a test failed before any service was created.
        if (service != null) service.destroy();
        device.close();
    }

    /** Creates the service the app asked Android to start, as Android would. */
    void createStartedService() {
        // Robolectric only records startService calls, so the test builds the requested service
        // itself with that intent and delivers one start command.
        Intent started = shadowOf(device.app).getNextStartedService();
        assertEquals(PrintRelayService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(PrintRelayService.class, started).create().startCommand(0, 1);
    }

    JSONObject state() {
        try {
            // Wrapping JSONException lets the polling lambdas call this without a checked
            // exception.
            return new JSONObject(bridge.getRelayState());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pairedRelayPrintsTheServersJobsAndReportsThem() throws Exception {
        String job = device.server.addJob(device.printer.address(), PrintingTest.DATA);
        // Matches the token the POS server was built with.
        bridge.setRelayAuth(Device.RELAY_TOKEN);
        bridge.setRelayEnabled(true);
        createStartedService();
        assertTrue(Device.until(() -> device.server.result(job) != null, 10000));
        assertEquals("{\"success\":true}", device.server.result(job));
        device.printer.awaitJobs(1, 5000);
        assertArrayEquals(PrintingTest.RECEIPT, device.printer.take());
        assertTrue(state().getBoolean("running"));
        assertEquals(1, state().getInt("printed"));
    }

    @Test
    public void relayErrorsShowInItsStateAndReachTheServer() throws Exception {
        // Nothing listens on loopback port 1, so once authorised the print should be refused.
        String job = device.server.addJob("127.0.0.1:1", PrintingTest.DATA);
        // A wrong token should make the server answer 401, which must show up as lastError.
        bridge.setRelayAuth("not-this-till");
        bridge.setRelayEnabled(true);
        createStartedService();
        assertTrue(Device.until(() -> !state().isNull("lastError"), 10000));
        assertTrue(state().getString("lastError").contains("401"));
        assertEquals(0, state().getInt("printed"));
        // Destroyed first so the next service instance starts with the corrected token.
        service.destroy();

        bridge.setRelayAuth(Device.RELAY_TOKEN);
        // Expects a fresh start request after the token changes while the relay is enabled.
        createStartedService();
        assertTrue(Device.until(() -> device.server.result(job) != null, 10000));
        JSONObject result = new JSONObject(device.server.result(job));
        assertFalse(result.getBoolean("success"));
        assertTrue(result.getString("error").contains("refused"));
        assertEquals(0, device.printer.jobs());

        // Switching the relay off must ask Android to stop the service and clear the enabled flag.
        bridge.setRelayEnabled(false);
        assertEquals(PrintRelayService.class.getName(),
                shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(state().getBoolean("enabled"));
    }
}
