package stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's HTML renderer (Chromium), which Robolectric does not have; registered
 * in robolectric.properties for the tests and the start command. Loaded HTML finishes loading
 * through the WebViewClient, as on a device; each line of text (block tags and br end a line) is
 * one LINE_HEIGHT of content, and is painted as a dark bar as long as its text. It also keeps every
 * script the app evaluates in the page, in order.
 */
@Implements(WebView.class)
public class RenderingWebView extends ShadowWebView {
    public static final int LINE_HEIGHT = 24;
    private static final int CHAR_WIDTH = 12;
    private static final int BAR_MARGIN = 4;

    @RealObject private WebView realWebView;
    private final List<String> lines = new ArrayList<>();
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        lines.clear();
        lines.addAll(textLines(data));
        String url = baseUrl == null ? "about:blank" : baseUrl;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageFinished(realWebView, url);
        });
    }

    @Implementation
    protected int getContentHeight() {
        return lines.size() * LINE_HEIGHT;
    }

    @Implementation
    protected void draw(Canvas canvas) {
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        for (int i = 0; i < lines.size(); i++) {
            int right = Math.min(canvas.getWidth(), lines.get(i).length() * CHAR_WIDTH);
            canvas.drawRect(new Rect(0, i * LINE_HEIGHT + BAR_MARGIN, right,
                    (i + 1) * LINE_HEIGHT - BAR_MARGIN), ink);
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        scripts.add(script);
    }

    /** Every script evaluated in this WebView so far, oldest first. */
    public List<String> scripts() {
        return scripts;
    }

    static List<String> textLines(String html) {
        List<String> out = new ArrayList<>();
        String body = html == null ? "" : html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1\\s*>", "");
        for (String part : body.split("(?i)<br\\s*/?>|</?(p|div|h[1-6]|tr|li|table|pre|hr)\\b[^>]*>")) {
            String text = part.replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
                    .replaceAll("\\s+", " ").trim();
            if (!text.isEmpty()) out.add(text);
        }
        return out;
    }
}
