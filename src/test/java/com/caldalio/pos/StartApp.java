package com.caldalio.pos;

import static org.robolectric.Shadows.shadowOf;

import com.caldalio.pos.standin.StandInWebRenderer;
import com.sunmi.peripheral.printer.StandInPrinter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as its host: MainActivity as Android creates it, the register
 * page finishing its load, and the payload file (-Dpayload=FILE) handed to
 * window.CaldaLioNative.printHtml as the page would. Prints what reached the built-in printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWebRenderer.class)
public class StartApp {
    @Test public void start() throws Exception {
        String payload = new String(Files.readAllBytes(Paths.get(System.getProperty("payload", "samples/receipt.json"))), "UTF-8");
        StandInPrinter printer = PosTestSupport.registerPrinter();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(PosTestSupport.webView(activity)).getLastLoadedUrl();
        MainActivity.AppBridge bridge = PosTestSupport.finishLoad(activity, url);
        AtomicReference<String> answer = new AtomicReference<>();
        // The call runs on its own thread, named like WebView's script-bridge thread, because page
        // calls into a JavaScript interface do not arrive on the main thread.
        Thread page = new Thread(() -> answer.set(bridge.printHtml(payload)), "JavaBridge");
        page.start();
        // join only waits for printHtml to return; printing may finish later, so the toast wait
        // follows.
        page.join();
        PosTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Loaded: " + url);
        System.out.println("printHtml returned: " + answer.get());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        for (StandInPrinter.Job job : printer.jobs()) System.out.println("[" + job.kind + "] " + describe(job.value));
    }

    /**
     * Bitmaps print as their size in dots, byte arrays as text with newlines and printable ASCII
     * kept and every other byte in hex, so ESC @ shows as <1B>@; other values, null included, go
     * through String.valueOf.
     */
    private static String describe(Object value) {
        if (value instanceof android.graphics.Bitmap) return ((android.graphics.Bitmap) value).getWidth() + "x" + ((android.graphics.Bitmap) value).getHeight() + " dots";
        if (!(value instanceof byte[])) return String.valueOf(value);
        StringBuilder out = new StringBuilder("\n");
        for (byte b : (byte[]) value) {
            int c = b & 0xFF;
            if (c == '\n' || (c >= 0x20 && c < 0x7F)) out.append((char) c);
            else out.append(String.format("<%02X>", c));
        }
        return out.toString();
    }
}
