/*
 * Exercises MainActivity from outside under Robolectric: the CaldaLioNative bridge, the
 * WebViewClient and WebChromeClient handlers, navigation, error views, permissions, file picking
 * and PDF saving. Each test builds a fresh activity with start() and mostly calls finishLoad so
 * that a page counts as loaded at a given address, because the bridge answers "false" before any
 * load finishes. Printers come from PosTestSupport and are chosen by saved preferences:
 * registerPrinter binds the built-in printer service, and attachUsbPrinter adds a USB device whose
 * transfers UsbSink collects. Prints finish asynchronously, so tests wait for the toast each one
 * shows.
 */
package com.caldalio.pos;

import static com.caldalio.pos.PosTestSupport.USB_PATH;
import static com.caldalio.pos.PosTestSupport.attachUsbPrinter;
import static com.caldalio.pos.PosTestSupport.awaitToast;
import static com.caldalio.pos.PosTestSupport.finishLoad;
import static com.caldalio.pos.PosTestSupport.prefs;
import static com.caldalio.pos.PosTestSupport.samplePayload;
import static com.caldalio.pos.PosTestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.caldalio.pos.standin.StandInFileChooserParams;
import com.sunmi.peripheral.printer.StandInPrinter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Both shadows apply to every test here; UsbSink gathers the bytes of every bulk transfer into one
 * shared buffer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PosTestSupport.UsbSink.class, StandInFileChooserParams.class})
public class MainActivityTest {
    // The activity loads this address on a first launch with nothing saved, and Try again reloads
    // it.
    private static final String HOME = "https://register.example/app";
    // A register page under HOME; once a load finishes here, it is saved as last_pos_url.
    private static final String SALE_PAGE = "https://register.example/app/pos/sale";

    /** Starts MainActivity with the camera already allowed, so that no permission prompt opens. */
    private static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Reads the installed client back from the shadow so that tests call the activity's own
    // handlers directly, with no real network load.
    private static WebViewClient client(MainActivity activity) { return shadowOf(webView(activity)).getWebViewClient(); }

    private static WebResourceRequest mainFrameRequest() {
        // Every method answers true, so isForMainFrame reports a main-frame request; only methods
        // that return boolean can be answered this way.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true);
    }

    // Only the built-in printer is bound and no mode is saved. The raw jobs, joined in order, must
    // equal the receipt built at 384 dots, and the last job must be a cut.
    @Test public void nativeReceiptReachesTheBuiltInPrinterAsBuilt() throws Exception {
        StandInPrinter printer = PosTestSupport.registerPrinter();
        MainActivity activity = start();
        JSONObject payload = samplePayload();
        assertEquals("true", finishLoad(activity, HOME).printHtml(payload.toString()));
        awaitToast("Receipt sent to the built-in printer.");
        assertArrayEquals(NativeEscPosReceipt.build(payload.getJSONObject("nativeReceipt"), 384), PosTestSupport.rawBytes(printer));
        assertEquals("cut", printer.jobs().get(printer.jobs().size() - 1).kind);
    }

    @Test public void printHtmlNeedsATrustedPageAndValidJson() {
        MainActivity activity = start();
        MainActivity.AppBridge bridge = (MainActivity.AppBridge) shadowOf(webView(activity)).getJavascriptInterface("CaldaLioNative");
        // Before any load finishes the bridge refuses with "false". After the home page loads,
        // invalid JSON still returns "true" and is reported by toast, so "true" means the print
        // was accepted, not that it succeeded.
        assertEquals("false", bridge.printHtml("{\"html\":\"<p>x</p>\"}"));
        assertEquals("true", finishLoad(activity, HOME).printHtml("not json"));
        awaitToast("The receipt data is not valid.");
    }

    // A first launch with nothing saved opens HOME. After the sale page, loads of an address that
    // only shares the app prefix and of the site root leave last_pos_url unchanged, so the next
    // launch reopens the sale page.
    @Test public void launchLoadsTheLastRegisterPageButNeverAGateway() {
        assertEquals(HOME, shadowOf(webView(start())).getLastLoadedUrl());
        MainActivity activity = start();
        finishLoad(activity, SALE_PAGE);
        finishLoad(activity, "https://register.example/apps/");
        finishLoad(activity, "https://register.example/");
        assertEquals(SALE_PAGE, prefs().getString("last_pos_url", ""));
        assertEquals(SALE_PAGE, shadowOf(webView(start())).getLastLoadedUrl());
    }

    @Test public void navigationStaysOnTrustedHostsAndHandsOnTheRest() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        WebView view = webView(activity);
        // Returning false keeps a subdomain of the register host inside the WebView; the app's own
        // scheme opens PrinterSettingsActivity instead.
        assertFalse(client(activity).shouldOverrideUrlLoading(view, "https://shop.register.example/orders"));
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "caldalio://printer-settings"));
        assertEquals(PrinterSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Each of these goes out as an ACTION_VIEW intent. getNextStartedActivity removes intents
        // from a queue, so each pass sees the intent its own URL started.
        for (String url : new String[]{"https://maps.example/place", "google.navigation:q=31.5,74.3"}) {
            assertTrue(client(activity).shouldOverrideUrlLoading(view, url));
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // A file URL is consumed without starting anything, which the null next intent proves.
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "file:///sdcard/secret.txt"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test public void loadErrorsShowTheErrorViewAndTryAgainReloads() {
        MainActivity activity = start();
        WebView view = webView(activity);
        // The error view is found by position, as child 2 of the WebView's parent. Inside it,
        // child 2 is the message and child 3 the Try again button, so reordering that layout
        // breaks these lookups.
        ViewGroup errorView = (ViewGroup) ((ViewGroup) view.getParent()).getChildAt(2);
        // Created without calling a constructor; its shadow records whether cancel was called.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // One failure of each kind, in the same order as messages: a network error with no
        // details, an HTTP 503, and an SSL_UNTRUSTED certificate error.
        Runnable[] errors = {
            () -> client(activity).onReceivedError(view, mainFrameRequest(), null),
            () -> client(activity).onReceivedHttpError(view, mainFrameRequest(), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null)),
            () -> client(activity).onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME)),
        };
        String[] messages = {"CaldaLio could not connect. Check your internet and try again.", "The server is temporarily unavailable. Please try again.", "A secure connection could not be established."};
        for (int i = 0; i < errors.length; i++) {
            errors[i].run();
            // Runs any work the handlers posted to the main thread before the view is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, errorView.getVisibility());
            assertEquals(messages[i], ((TextView) errorView.getChildAt(2)).getText().toString());
            // Loading a blank page first makes the last loaded URL differ from HOME, so the next
            // assertion proves the button reloaded HOME rather than reading an earlier value.
            view.loadUrl("about:blank");
            ((Button) errorView.getChildAt(3)).performClick();
            assertEquals(View.GONE, errorView.getVisibility());
            assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        }
        // The SSL error must be answered with cancel; the page never proceeds past it.
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    // For a page on another host, no script is evaluated on load, printing and saving both answer
    // "false", and openSettings starts nothing even after the main looper runs.
    @Test public void untrustedPageGetsNoBridge() {
        MainActivity activity = start();
        MainActivity.AppBridge bridge = finishLoad(activity, "https://evil.example/app");
        assertNull(shadowOf(webView(activity)).getLastEvaluatedJavascript());
        assertEquals("false", bridge.printHtml("{}"));
        assertEquals("false", bridge.savePdf("sale.pdf", "JVBERi0xLjQ="));
        bridge.openSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void bridgeReportsStateOpensSettingsAndRefusesASecondPrint() throws Exception {
        StandInPrinter printer = PosTestSupport.registerPrinter();
        prefs().edit().putString("printer_mode", "bluetooth").putString("paper_width", "58").putString("bluetooth_mac", PosTestSupport.PRINTER_MAC).apply();
        MainActivity activity = start();
        MainActivity.AppBridge bridge = finishLoad(activity, SALE_PAGE);
        // The state JSON repeats the saved mode, paper width and address, and builtInReady is true
        // because registerPrinter bound the service.
        JSONObject state = new JSONObject(bridge.getPrinterState());
        assertEquals("bluetooth", state.getString("mode"));
        assertTrue(state.getBoolean("builtInReady"));
        assertEquals("58", state.getString("paper"));
        assertEquals(PosTestSupport.PRINTER_MAC, state.getString("selected"));

        bridge.openSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PrinterSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The mode changes after the page has loaded, and the built-in printer still takes the
        // print. Both calls return "true", but the second is refused with the wait toast, so
        // exactly one raw job arrives.
        prefs().edit().putString("printer_mode", "sunmi").apply();
        assertEquals("true", bridge.printHtml(samplePayload().toString()));
        assertEquals("true", bridge.printHtml(samplePayload().toString()));
        awaitToast("Please wait for the current print to finish.");
        assertEquals(1, printer.jobs().stream().filter(job -> "raw".equals(job.kind)).count());
    }

    // savePdf decodes the base64 body into a new Downloads entry. The test finds that entry by
    // display name, then checks its relative path and the bytes read back through the resolver.
    @Test public void savePdfWritesTheDecodedBytesToDownloads() throws Exception {
        MainActivity activity = start();
        MainActivity.AppBridge bridge = finishLoad(activity, SALE_PAGE);
        assertEquals("true", bridge.savePdf("sale-1042.pdf", Base64.encodeToString("%PDF-1.4 sale".getBytes(), Base64.DEFAULT)));
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor row = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"sale-1042.pdf"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Download/CaldaLio", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            Uri saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getLong(row.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            assertEquals("%PDF-1.4 sale", new String(resolver.openInputStream(saved).readAllBytes()));
        }
        // A null body is refused with "false".
        assertEquals("false", bridge.savePdf("sale.pdf", null));
    }

    // Three rounds run on one loaded page. In usb mode the receipt reaches the device at USB_PATH;
    // in auto mode, with no built-in printer bound, it reaches USB as well. After the device is
    // added again without permission, the print fails by toast.
    @Test public void usbPrintsNeedPermissionAndAutoFallsBackToUsb() throws Exception {
        prefs().edit().putString("printer_mode", "usb").putString("usb_device", USB_PATH).apply();
        attachUsbPrinter(true);
        MainActivity activity = start();
        MainActivity.AppBridge bridge = finishLoad(activity, SALE_PAGE);
        JSONObject payload = samplePayload();
        byte[] expected = NativeEscPosReceipt.build(payload.getJSONObject("nativeReceipt"), 384);
        bridge.printHtml(payload.toString());
        awaitToast("Receipt sent to USB printer.");
        assertArrayEquals(expected, PosTestSupport.UsbSink.bytes());

        prefs().edit().putString("printer_mode", "auto").apply();
        // Clears the first round's bytes so the second comparison sees only the new print.
        PosTestSupport.UsbSink.received.reset();
        bridge.printHtml(payload.toString());
        awaitToast("Receipt sent to USB printer.");
        assertArrayEquals(expected, PosTestSupport.UsbSink.bytes());

        // attachUsbPrinter also clears the buffer, so the zero length below counts only the
        // refused print.
        attachUsbPrinter(false);
        bridge.printHtml(payload.toString());
        awaitToast("USB print failed. Check cable, permission and printer.");
        assertEquals(0, PosTestSupport.UsbSink.bytes().length);
    }

    @Test public void locationAndPermissionRequestsFollowTheOrigin() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // The first prompt makes the activity ask Android for fine location. The test grants it
        // and delivers the result with request code 4101, and only then does the callback answer
        // true for the register origin. A prompt from another origin is answered false.
        chrome.onGeolocationPermissionsShowPrompt("https://register.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(4101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(List.of("https://register.example true", "https://evil.example false"), answers);

        List<String> decisions = new ArrayList<>();
        // A camera request from another origin is denied outright and never granted.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://evil.example"); }
            @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { decisions.add("grant"); }
            @Override public void deny() { decisions.add("deny"); }
        });
        assertEquals(List.of("deny"), decisions);
    }

    @Test public void backAsksThePage() {
        MainActivity activity = start();
        activity.onBackPressed();
        // Back is handed to the page: the script calls window.caldalioHandleBack only when the
        // page has defined it.
        assertEquals("window.caldalioHandleBack&&window.caldalioHandleBack()", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test public void pickedFileReachesThePage() {
        MainActivity activity = start();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        List<Object> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return chooser; }
        });
        // The intent from createIntent is started for a result. The picked URI returns to the
        // page's callback as a one-element array.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(chooser, started.intent);
        Uri picked = Uri.parse("content://media/external/images/5");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) received.get(0));
    }
}
