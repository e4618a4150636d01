package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvobex.pos.MainActivity;
import com.belvobex.pos.PrintRelayService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start command (see the README): stands in for the device and for the POS page's JavaScript,
 * with Robolectric as the Android host. It starts the stand-ins, points pos_url at the POS server
 * stand-in, launches MainActivity, prints the URL loaded and getInfo(), then reads bridge calls
 * from standard input, one a line: a method name, then its arguments as a JSON array, e.g.
 * printRaw ["SGVsbG8K","127.0.0.1:PORT","c1"]. After each it runs the main looper until the app
 * settles, creates a service the app started (the print relay), and prints the return value, the
 * scripts the app evaluated in the page and what the printer stand-ins received. It ends at the
 * end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long QUIET_MS = 1500;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (Device device = new Device()) {
            device.installVendors();
            System.out.println("POS server:      " + device.server.url() + "  (relay token " + Device.RELAY_TOKEN + ")");
            System.out.println("network printer: " + device.printer.address());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RenderingWebView page = Device.page(Device.webView(activity));
            Object bridge = page.getJavascriptInterface("AndroidPrinter");
            System.out.println("loaded: " + page.getLastLoadedUrl());
            System.out.println("getInfo() = " + bridge.getClass().getMethod("getInfo").invoke(bridge));
            ServiceController<PrintRelayService> relay = null;
            int shown = 0;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                int space = line.indexOf(' ');
                String name = space < 0 ? line : line.substring(0, space);
                JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
                Method method = find(bridge, name, args.length());
                if (method == null) {
                    System.out.println("no bridge method " + name + " taking " + args.length() + " arguments");
                    continue;
                }
                Object value = method.invoke(bridge, arguments(method.getParameterTypes(), args));
                settle(device, page);
                for (Intent started; (started = shadowOf(device.app).getNextStartedService()) != null; ) {
                    boolean isRelay = started.getComponent() != null
                            && PrintRelayService.class.getName().equals(started.getComponent().getClassName());
                    if (relay == null && isRelay) {
                        relay = Robolectric.buildService(PrintRelayService.class, started).create().startCommand(0, 1);
                    }
                }
                for (Intent stopped; (stopped = shadowOf(device.app).getNextStoppedService()) != null; ) {
                    if (relay != null) relay.destroy();
                    relay = null;
                }
                if (method.getReturnType() != void.class) System.out.println(name + " = " + value);
                List<String> scripts = page.scripts();
                for (; shown < scripts.size(); shown++) System.out.println("page <- " + scripts.get(shown));
                report("network printer", device.printer.take());
                report("built-in printer", device.builtin.take());
            }
            if (relay != null) relay.destroy();
            System.out.println("end of input");
        }
    }

    private static Method find(Object bridge, String name, int count) {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count) return m;
        }
        return null;
    }

    private static Object[] arguments(Class<?>[] types, JSONArray args) throws Exception {
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) out[i] = args.getInt(i);
            else if (types[i] == boolean.class) out[i] = args.getBoolean(i);
            else out[i] = args.isNull(i) ? null : args.getString(i);
        }
        return out;
    }

    /** Runs the main looper until no script and no print has come for QUIET_MS. */
    private static void settle(Device device, RenderingWebView page) {
        long[] lastChange = {System.currentTimeMillis()};
        int[] seen = {-1, -1};
        Device.until(() -> {
            int scripts = page.scripts().size();
            int jobs = device.printer.jobs();
            if (scripts != seen[0] || jobs != seen[1]) {
                seen[0] = scripts;
                seen[1] = jobs;
                lastChange[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - lastChange[0] > QUIET_MS;
        }, 30000);
    }

    private static void report(String printer, byte[] bytes) {
        if (bytes.length == 0) return;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length && text.length() < 200; i++) {
            int b = bytes[i] & 0xFF;
            if (b >= 0x20 && b < 0x7F) text.append((char) b);
            else text.append(b == '\n' ? "\\n" : String.format("\\x%02X", b));
        }
        System.out.println(printer + " received " + bytes.length + " bytes: " + text
                + (text.length() >= 200 ? "..." : ""));
    }
}
