package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device around the app, under Robolectric, shared by the start command and the
 * tests: starts the POS server and network printer stand-ins on loopback, points pos_url at the
 * server, and on request installs the vendor packages (built-in printer, scanner) whose service
 * binds are answered by the vendor service stand-ins.
 */
public final class Device implements Closeable {
    public static final String RELAY_TOKEN = "till-7-relay";
    public static final String SCAN_CODE = "4006381333931";
    static final String PRINTER_PKG = "recieptservice.com.recieptservice";
    static final String SCANNER_PKG = "com.telvavio.java";

    public final Application app = RuntimeEnvironment.getApplication();
    public final PosServer server = new PosServer(RELAY_TOKEN);
    public final LoopbackPrinter printer = new LoopbackPrinter();
    public final BuiltinPrinterService builtin = new BuiltinPrinterService();
    public final ScannerService scanner = new ScannerService(app, SCAN_CODE);

    public Device() throws IOException {
        app.getSharedPreferences("posso_pos_config", 0).edit().putString("pos_url", server.url()).commit();
    }

    /** Installs the built-in printer's and the scanner's vendor packages, with their services. */
    public void installVendors() {
        for (String pkg : new String[] {PRINTER_PKG, SCANNER_PKG}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        answerBind(new ComponentName(PRINTER_PKG, PRINTER_PKG + ".service.PrinterService"), builtin);
        answerBind(new ComponentName(SCANNER_PKG, SCANNER_PKG + ".ui.homePage.ScanService"), scanner);
    }

    private void answerBind(ComponentName component, IBinder service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, service);
    }

    /** The WebView an activity shows as its whole content. */
    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The renderer stand-in behind a WebView: what it loaded and every script it evaluated. */
    public static RenderingWebView page(WebView webView) {
        return Shadow.extract(webView);
    }

    /** Runs the main looper, where the app's results land, until done or the time is up. */
    public static boolean until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        printer.close();
    }
}
