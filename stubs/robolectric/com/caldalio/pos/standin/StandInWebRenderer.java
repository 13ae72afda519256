/*
 * Stand-in page renderer for tests and StartApp: a Robolectric shadow of WebView, whose real engine
 * belongs to the host and draws nothing here. A document handed to loadDataWithBaseURL is taken
 * as loaded: its text, with tags stripped and one block to a line, is drawn in black on white at
 * the view's width, and onPageFinished is called on the main looper. A script evaluated with a
 * callback is answered with the "WIDTHxHEIGHT" of what it drew.
 */
package com.caldalio.pos.standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StandInWebRenderer extends ShadowWebView {
    private static final int TEXT_SIZE = 22, LINE_HEIGHT = 30, MARGIN = 8;

    @RealObject private WebView view;
    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StandInWebRenderer() {
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
    }

    @Implementation
    @Override protected void loadDataWithBaseURL(final String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        text = data.replaceAll("(?is)<(head|style|script)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr|table)>", "\n")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(view, baseUrl);
        }});
    }

    @Implementation
    @Override protected void evaluateJavascript(String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback == null) return;
        final String size = width() + "x" + (lines(width()).size() * LINE_HEIGHT + 2 * MARGIN);
        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { callback.onReceiveValue("\"" + size + "\""); } });
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        float y = MARGIN - paint.ascent();
        for (String line : lines(width())) {
            canvas.drawText(line, MARGIN, y, paint);
            y += LINE_HEIGHT;
        }
    }

    /** The view's width: laid out, else measured, else what its layout params ask for. */
    private int width() {
        if (view.getWidth() > 0) return view.getWidth();
        if (view.getMeasuredWidth() > 0) return view.getMeasuredWidth();
        return view.getLayoutParams() == null ? 0 : Math.max(0, view.getLayoutParams().width);
    }

    /** The document's non-blank lines, each broken at spaces to fit the width less the margins. */
    private List<String> lines(int width) {
        List<String> out = new ArrayList<String>();
        for (String block : text.split("\n")) {
            String rest = block.trim().replaceAll("\\s+", " ");
            while (rest.length() > 0) {
                int end = Math.max(1, paint.breakText(rest, true, width - 2 * MARGIN, null));
                if (end < rest.length() && rest.lastIndexOf(' ', end) > 0) end = rest.lastIndexOf(' ', end);
                out.add(rest.substring(0, end).trim());
                rest = rest.substring(end).trim();
            }
        }
        return out;
    }
}
