/*
 * Shows the POS web page in a full-screen WebView with JavaScript and DOM storage on, and
 * registers the printer bridge under the name "AndroidPrinter". Scanner and NFC events come from
 * DeviceInput and reach the page through sendToPage. The page URL is kept in loadedUrl, which
 * onResume compares against the current setting and which the WebView client reads to tell
 * same-origin scripts. For WebViews at Chrome 83 or older, the client fetches those scripts itself
 * and serves them rewritten. Key events go to DeviceInput before the normal dispatch. DeviceInput
 * is applied in onResume and paused in onPause.
 */
package com.belvobex.pos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Hosts the shop's web POS and hands it the printer bridge as the JavaScript interface. */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "PossoPosMain";
    private static final int MENU_SETTINGS = 1;

    private WebView webView;
    private DeviceInput deviceInput;
    // Read on the WebView's network thread by shouldInterceptRequest.
    private volatile String loadedUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The software_render preference defaults to false; when it is set, the WebView draws in a
        // software layer instead of the default hardware one.
        if (DeviceInput.prefs(this).getBoolean("software_render", false)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new PosWebViewClient());
        AndroidPrinterBridge bridge = new AndroidPrinterBridge(this, webView);
        webView.addJavascriptInterface(bridge, "AndroidPrinter");
        // DeviceInput's callback is sendToPage, which calls into webView, so the WebView has to
        // exist before this line.
        deviceInput = new DeviceInput(this, this::sendToPage);
        bridge.attachDeviceInput(deviceInput);
        setContentView(webView);
        // loadedUrl has to be set before loadUrl, because shouldInterceptRequest reads it for the
        // first scripts the page requests.
        loadedUrl = posUrl(this);
        webView.loadUrl(loadedUrl);
        // An enabled relay runs again after a restart.
        PrintRelayService.sync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = posUrl(this);
        // The page reloads only when pos_url has changed, for example after the settings screen
        // saved a new one; coming back with the same URL keeps the page and its state.
        if (!url.equals(loadedUrl)) {
            loadedUrl = url;
            webView.loadUrl(url);
        }
        deviceInput.apply();
    }

    @Override
    protected void onPause() {
        deviceInput.pause();
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // deviceInput is null until onCreate sets it. Keys it consumes never reach the WebView.
        if (deviceInput != null && deviceInput.interceptKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The POS page: pos_url, else the built-in default. */
    static String posUrl(Context context) {
        // A blank or whitespace-only pos_url counts as unset, so "  " also gives
        // BuildConfig.DEFAULT_POS_URL.
        String url = DeviceInput.prefs(context).getString("pos_url", "").trim();
        return url.isEmpty() ? BuildConfig.DEFAULT_POS_URL : url;
    }

    /** Hands a scanner/NFC event to the page, quoted the way the bridge's callbacks are. */
    private void sendToPage(JSONObject event) {
        // JSONObject.quote makes the event's JSON text a JavaScript string literal, so the page
        // receives a string to parse. The && guard makes the call do nothing while the page has
        // not defined the hook.
        webView.evaluateJavascript("window.__possoDeviceInput && window.__possoDeviceInput("
                + JSONObject.quote(event.toString()) + ");", null);
    }

    /** Chrome major version of the installed WebView, or 0 when it is unknown. */
    private static int chromeMajorVersion() {
        // WebView.getCurrentWebViewPackage exists only from API 26 (O); older devices report 0,
        // which switches the rewrite off.
        PackageInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WebView.getCurrentWebViewPackage() : null;
        if (info == null || info.versionName == null) return 0;
        String name = info.versionName;
        // Counts the leading digits of the version name: "83.0.4103.106" stops at the first dot
        // and gives 83. A name without a leading digit gives 0.
        int end = 0;
        while (end < name.length() && Character.isDigit(name.charAt(end))) end++;
        return end == 0 ? 0 : Integer.parseInt(name.substring(0, end));
    }

    private class PosWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebViews up to Chrome 83 lack JS private methods: the page's scripts are rewritten.
            int major = chromeMajorVersion();
            Uri url = request.getUrl();
            Uri page = Uri.parse(loadedUrl);
            // Returning null lets the WebView load the resource itself. Only GET requests for a
            // .js path with the same scheme and authority as the loaded page are rewritten, and
            // only when the version is between 1 and 83; version 120, or 0 (unknown), skips it.
            if (major == 0 || major > 83 || !"GET".equalsIgnoreCase(request.getMethod())
                    || url.getPath() == null || !url.getPath().endsWith(".js")
                    || !String.valueOf(url.getScheme()).equals(page.getScheme())
                    || !String.valueOf(url.getAuthority()).equals(page.getAuthority())) {
                return null;
            }
            try {
                // The app downloads the script itself; any status other than 200 falls back to the
                // WebView's own load.
                HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
                if (c.getResponseCode() != 200) return null;
                // The body is read as UTF-8 by PrintRelayService.read, and its private methods are
                // rewritten before it is served.
                String js = Chrome83JsRewrite.rewritePrivateMethods(
                        PrintRelayService.read(c.getInputStream()));
                return new WebResourceResponse("application/javascript", "UTF-8",
                        new ByteArrayInputStream(js.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // Any failure is only logged, and the WebView then loads the original script.
                Log.w(TAG, "script rewrite failed for " + url, e);
                return null;
            }
        }
    }
}
