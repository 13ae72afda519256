/*
 * Turns a laid-out receipt WebView into a pure black-and-white bitmap sized to a printer's width
 * in dots. capture forces a software layout at a fixed viewport size and draws the view into an
 * ARGB bitmap, using capturePicture instead when that draw left the bitmap blank. It then trims
 * trailing white rows, scales to the target width keeping the aspect ratio, turns every pixel
 * black or white, trims again and converts to RGB_565. Each intermediate bitmap is recycled as
 * soon as its replacement exists, and a blank result or any failure returns null.
 */
package com.caldalio.pos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

/**
 * Converts the rendered receipt WebView into a black-and-white bitmap
 * for thermal printing.
 */
public final class ReceiptBitmapRenderer {
    private ReceiptBitmapRenderer() { }

    /**
     * Measures, lays out and draws the view, so it belongs on the UI thread, and the caller owns
     * the returned bitmap. For example, content trimmed to 1000 rows at a viewport width of 384
     * with targetWidth 576 scales to round(1000 × 576 / 384) = 1500 rows.
     */
    public static Bitmap capture(WebView webView, int viewportWidth, int contentHeight, int targetWidth) {
        if (webView == null || viewportWidth < 1 || contentHeight < 1 || targetWidth < 1) return null;
        Bitmap rendered = null;
        try {
            // A software layer makes draw paint the content into the plain offscreen Canvas below.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setBackgroundColor(Color.WHITE);
            webView.setWillNotDraw(false);
            webView.measure(
                    View.MeasureSpec.makeMeasureSpec(viewportWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY));
            webView.layout(0, 0, viewportWidth, contentHeight);
            webView.computeScroll();
            rendered = Bitmap.createBitmap(viewportWidth, contentHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rendered);
            canvas.drawColor(Color.WHITE);
            webView.draw(canvas);

            // Fall back to the captured picture when direct drawing left the bitmap blank.
            if (!hasVisibleInk(rendered)) {
                Picture picture = webView.capturePicture();
                if (picture != null && picture.getWidth() > 0 && picture.getHeight() > 0) {
                    canvas.drawColor(Color.WHITE);
                    canvas.save();
                    float scale = (float) viewportWidth / picture.getWidth();
                    canvas.scale(scale, scale);
                    picture.draw(canvas);
                    canvas.restore();
                }
            }

            if (!hasVisibleInk(rendered)) {
                rendered.recycle();
                return null;
            }

            // Leaves 36 rows of margin below the last ink before scaling. The second trim, with 12
            // rows, removes rows that were light gray and turned white during thresholding.
            Bitmap source = cropBottomWhitespace(rendered, 36);
            if (source != rendered) rendered.recycle();

            if (source.getWidth() != targetWidth) {
                int targetHeight = Math.max(1, Math.round((float) source.getHeight() * targetWidth / source.getWidth()));
                Bitmap scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
                if (scaled != source) source.recycle();
                source = scaled;
            }

            makeThermalSafe(source);
            Bitmap cropped = cropBottomWhitespace(source, 12);
            if (cropped != source) source.recycle();
            // copy can return null, and in that case the ARGB bitmap is returned.
            Bitmap rgb565 = cropped.copy(Bitmap.Config.RGB_565, false);
            if (rgb565 != null) {
                if (rgb565 != cropped) cropped.recycle();
                return rgb565;
            }
            return cropped;
        } catch (Throwable ignored) {
            if (rendered != null && !rendered.isRecycled()) rendered.recycle();
            return null;
        }
    }

    /**
     * Samples a grid of about 160 columns by 500 rows, so a 576 × 2000 bitmap is read every 3rd
     * pixel and every 4th row. A sample counts as ink when its alpha is above 20 and its luminance
     * is below 242, and 24 such samples are needed, so a few stray specks do not count as content.
     */
    private static boolean hasVisibleInk(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int sampleX = Math.max(1, w / 160);
        int sampleY = Math.max(1, h / 500);
        int dark = 0;
        for (int y = 0; y < h; y += sampleY) {
            for (int x = 0; x < w; x += sampleX) {
                int color = bitmap.getPixel(x, y);
                if ((color >>> 24) > 20 && luminance(color) < 242) {
                    dark++;
                    if (dark >= 24) return true;
                }
            }
        }
        return false;
    }

    /**
     * Pixels with alpha under 32 or luminance of 190 or more become opaque white, and all others
     * become opaque black. The bitmap is changed in place one row at a time through one reused
     * array.
     */
    private static void makeThermalSafe(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int color = row[x];
                int alpha = color >>> 24;
                row[x] = alpha < 32 || luminance(color) >= 190 ? Color.WHITE : Color.BLACK;
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    /**
     * Scans upward for the lowest row holding a pixel with alpha above 20 and luminance below 245,
     * then keeps padding rows below it, capped at the full height. With h 1000, ink last found on
     * row 899 and padding 36, the result is 936 rows high. The same instance comes back when
     * nothing can be cut or the bitmap is all white, so callers compare references before
     * recycling.
     */
    private static Bitmap cropBottomWhitespace(Bitmap bitmap, int padding) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] row = new int[w];
        int last = -1;
        for (int y = h - 1; y >= 0 && last < 0; y--) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if ((row[x] >>> 24) > 20 && luminance(row[x]) < 245) {
                    last = y;
                    break;
                }
            }
        }
        if (last < 0) return bitmap;
        int targetHeight = Math.min(h, Math.max(1, last + 1 + padding));
        if (targetHeight >= h) return bitmap;
        return Bitmap.createBitmap(bitmap, 0, 0, w, targetHeight);
    }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 in integer math, giving a value from 0
     * to 255.
     */
    private static int luminance(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }
}
