/*
 * Produces printer raster data from HTML. render posts to the main thread, creates an offscreen
 * WebView sized widthDots wide, and loads the HTML. Either onPageFinished, which posts capture, or
 * a 15 s timeout wins. A shared done flag means only the first of them reports, so the callback
 * fires once. capture measures the view to its content height, draws it onto a white bitmap and
 * hands it to toRaster, which writes it as GS v 0 blocks of at most 2303 rows. Every result
 * reaches the callback on the main thread.
 */
package com.belvobex.pos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

/**
 * Renders an HTML receipt in an offscreen WebView and turns it into ESC/POS raster bytes
 * (GS v 0, one bit per dot, dark dots set). Feed, drawer kick and cut are the caller's.
 */
public class RasterPrintEngine {

    /** Result of {@link #render}: the raster bytes, or an error message. */
    public interface Callback {
        /**
         * Exactly one argument is non-null: the bytes on success, the message on failure.
         */
        void onResult(byte[] raster, String error);
    }

    // The largest height ESC/POS printers accept in one GS v 0 block; taller receipts are split.
    private static final int MAX_BLOCK_ROWS = 2303;
    private static final long RENDER_TIMEOUT_MS = 15000;

    public static void render(Context context, String html, int widthDots, Callback callback) {
        // The WebView is created, laid out and drawn on the main thread, whatever thread called
        // render.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            WebView view;
            try {
                view = new WebView(context);
            } catch (Throwable t) {
                callback.onResult(null, "WebView unavailable: " + t.getMessage());
                return;
            }
            // This is a one-element array so that both lambdas can set the flag; only the main
            // thread touches it, so it needs no locking.
            boolean[] done = {false};
            view.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView v, String url) {
                    if (done[0]) return;
                    done[0] = true;
                    // Let the page lay out before its height is read.
                    main.post(() -> capture(context, v, widthDots, callback));
                }
            });
            // If the page never finishes within 15 s, this reports the error and destroys the
            // view; a late onPageFinished then finds done set and does nothing.
            main.postDelayed(() -> {
                if (done[0]) return;
                done[0] = true;
                view.destroy();
                callback.onResult(null, "Raster render timed out");
            }, RENDER_TIMEOUT_MS);
            // The first layout fixes the width at widthDots pixels and leaves the height open, so
            // the HTML lays out at the printer's width.
            view.measure(View.MeasureSpec.makeMeasureSpec(widthDots, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, widthDots, view.getMeasuredHeight());
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        });
    }

    private static void capture(Context context, WebView view, int widthDots, Callback callback) {
        try {
            float density = context.getResources().getDisplayMetrics().density;
            // getContentHeight is in CSS pixels; density converts it to bitmap rows, so 500 at a
            // density of 2.0 gives 1000 rows, rounded up.
            int height = (int) Math.ceil(view.getContentHeight() * density);
            if (height <= 0) {
                callback.onResult(null, "Receipt rendered empty (content height 0)");
                return;
            }
            // The second measure sets the exact content height, so draw covers the whole receipt
            // and not just the first layout's height.
            view.measure(View.MeasureSpec.makeMeasureSpec(widthDots, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, widthDots, height);
            Bitmap bitmap = Bitmap.createBitmap(widthDots, height, Bitmap.Config.ARGB_8888);
            // Transparent parts of the page become white, which toRaster leaves as no dot.
            bitmap.eraseColor(Color.WHITE);
            view.draw(new Canvas(bitmap));
            byte[] raster = toRaster(bitmap);
            bitmap.recycle();
            callback.onResult(raster, null);
        } catch (Throwable t) {
            callback.onResult(null, "Raster render failed: " + t.getMessage());
        } finally {
            // The view is destroyed on success and on failure, after the callback has run.
            view.destroy();
        }
    }

    /** GS v 0 blocks of the bitmap: widthDots / 8 bytes a row, a set bit for each dark dot. */
    static byte[] toRaster(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each byte holds 8 dots, so 576 dots give 72 bytes a row; the columns past the last full
        // byte are not written.
        int bytesPerRow = width / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream(height * bytesPerRow + 16);
        int[] row = new int[width];
        // A 5000-row bitmap becomes three blocks of 2303, 2303 and 394 rows.
        for (int top = 0; top < height; top += MAX_BLOCK_ROWS) {
            int rows = Math.min(MAX_BLOCK_ROWS, height - top);
            // The block header is GS 'v' '0' with mode 0, followed by the row width in bytes and
            // the row count, each as a low byte and then a high byte.
            out.write(0x1D); out.write('v'); out.write('0'); out.write(0);
            out.write(bytesPerRow & 0xFF); out.write(bytesPerRow >> 8);
            out.write(rows & 0xFF); out.write(rows >> 8);
            for (int y = top; y < top + rows; y++) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int b = 0; b < bytesPerRow; b++) {
                    int bits = 0;
                    for (int i = 0; i < 8; i++) {
                        int c = row[b * 8 + i];
                        // Luminance uses integer weights of 0.299, 0.587 and 0.114. Grey
                        // (100,100,100) gives 100 and prints; grey (128,128,128) gives 128 and
                        // does not.
                        int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                        // The leftmost of the 8 dots goes into the highest bit: i = 0 sets 0x80.
                        if (Color.alpha(c) > 127 && luminance < 128) bits |= 0x80 >> i;
                    }
                    out.write(bits);
                }
            }
        }
        return out.toByteArray();
    }
}
