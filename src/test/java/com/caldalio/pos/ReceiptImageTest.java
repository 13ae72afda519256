package com.caldalio.pos;

import static com.caldalio.pos.PosTestSupport.awaitToast;
import static com.caldalio.pos.PosTestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.caldalio.pos.standin.StandInWebRenderer;
import com.sunmi.peripheral.printer.StandInPrinter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInWebRenderer.class, PosTestSupport.UsbSink.class})
public class ReceiptImageTest {
    private static final String HTML = "<html><head><title>r</title></head><body><p>Caldalio Cafe</p><p>Sale #1042</p><p>2 x Burger Rs 900</p><p>TOTAL Rs 900</p></body></html>";
    private MainActivity activity;

    // Each call builds a new activity, so a test that calls it twice works with a second activity
    // and bridge.
    private MainActivity.AppBridge start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return PosTestSupport.finishLoad(activity, "https://register.example/app/pos");
    }

    // Builds the JSON string printHtml takes: a title, the paper width in millimetres as text, and
    // the page markup.
    private static String payload(String paper, String html) throws Exception {
        return new JSONObject().put("title", "Receipt").put("paperWidth", paper).put("html", html).toString();
    }

    @Test public void htmlPrintsOnTheBuiltInPrinterAsBitmapsOfThePaperWidth() throws Exception {
        StandInPrinter printer = PosTestSupport.registerPrinter();
        MainActivity.AppBridge bridge = start();
        bridge.printHtml(payload("58", HTML));
        // Drains the main looper so the work printHtml posted there has run before the offscreen
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The offscreen renderer is looked up as the fourth child of the main WebView's parent, so
        // a change in the order of those children breaks this lookup.
        WebView offscreen = (WebView) ((ViewGroup) PosTestSupport.webView(activity).getParent()).getChildAt(3);
        assertTrue(shadowOf(offscreen).getLastLoadDataWithBaseURL().data.contains("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\"><style>"));
        awaitToast("Receipt sent to the built-in printer.");
        bridge.printHtml(payload("80", HTML));
        awaitToast("Receipt sent to the built-in printer.");
        List<Bitmap> bitmaps = printer.jobs().stream().filter(job -> "bitmap".equals(job.kind)).map(job -> (Bitmap) job.value).toList();
        // 58 mm paper gives 384 dots and 80 mm gives 576.
        assertEquals(384, bitmaps.get(0).getWidth());
        assertEquals(576, bitmaps.get(1).getWidth());
        // Four short lines are far wider than tall once the page's measured size is read right.
        assertTrue(bitmaps.get(0).getHeight() < 384 / 2);
    }

    @Test public void usbGetsARasterOfThePaperWidth() throws Exception {
        prefs().edit().putString("printer_mode", "usb").putString("usb_device", PosTestSupport.USB_PATH).apply();
        PosTestSupport.attachUsbPrinter(true);
        start().printHtml(payload("58", HTML));
        awaitToast("Receipt sent to USB printer.");
        byte[] data = PosTestSupport.UsbSink.bytes();
        // ESC/POS raster header GS v 0 with mode 0 and a row of 48 bytes, that is 48 × 8 = 384
        // dots; bytes 6 and 7 hold the height, low byte first.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 48, 0}, Arrays.copyOf(data, 6));
        // Header, rows, then three closing bytes: a height of 100 rows would give 8 + 4800 + 3 =
        // 4811 bytes.
        assertEquals(8 + 48 * ((data[6] & 255) + (data[7] & 255) * 256) + 3, data.length);
    }

    @Test public void bluetoothBandsEachStartWithARasterHeader() throws Exception {
        java.io.PipedInputStream sink = PosTestSupport.bondBluetoothPrinter();
        prefs().edit().putString("printer_mode", "bluetooth").putString("bluetooth_mac", PosTestSupport.PRINTER_MAC).apply();
        start().printHtml(payload("58", HTML));
        awaitToast("Receipt sent. Check the Bluetooth printer.");
        byte[] data = PosTestSupport.drain(sink);
        // ESC @ resets the printer before the first band.
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(data, 2));
        int at = 2, bands = 0;
        // Stops short of the last three bytes so the closing line feeds are not read as a header.
        while (at < data.length - 3) {
            assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 48, 0}, Arrays.copyOfRange(data, at, at + 6));
            int height = (data[at + 6] & 255) + (data[at + 7] & 255) * 256;
            // Each band is 1 to 24 rows high, and the next header starts right after its 48 ×
            // height bytes.
            assertTrue(height >= 1 && height <= 24);
            at += 8 + 48 * height;
            bands++;
        }
        // More than one band shows the image was split rather than sent whole.
        assertTrue(bands > 1);
        assertArrayEquals(new byte[]{10, 10, 10}, Arrays.copyOfRange(data, at, data.length));
    }

    @Test public void captureGivesTrimmedBlackAndWhiteAndNullForABlankPage() throws Exception {
        start();
        WebView page = new WebView(activity);
        page.loadDataWithBaseURL(null, HTML, "text/html", "UTF-8", null);
        // The captured bitmap comes out 384 wide, matching the last argument, and its height is
        // trimmed far below the 1000 passed in.
        Bitmap bitmap = ReceiptBitmapRenderer.capture(page, 768, 1000, 384);
        assertEquals(384, bitmap.getWidth());
        assertTrue(bitmap.getHeight() < 500 / 2);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Only pure black or pure white pixels, with some black, so the capture is two-coloured
        // and not blank.
        assertTrue(Arrays.stream(pixels).allMatch(pixel -> pixel == 0xFF000000 || pixel == 0xFFFFFFFF));
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == 0xFF000000));
        // A view with nothing loaded has nothing to draw and yields null.
        assertNull(ReceiptBitmapRenderer.capture(new WebView(activity), 768, 1000, 384));

        PosTestSupport.registerPrinter();
        start().printHtml(payload("58", "<p> </p>"));
        awaitToast("The receipt could not be prepared. Please try again.");
    }
}
