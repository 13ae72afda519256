/*
 * Drives MainActivity's JavaScript bridge with Bluetooth saved as the printer mode, then checks
 * the bytes and toasts that a print produces. Before each test, start bonds the printer and keeps
 * the pipe that its socket writes into. It also saves the mode and the printer address, finishes a
 * page load on the register host to get the bridge, and reads the sample payload.
 */
package com.caldalio.pos;

import static com.caldalio.pos.PosTestSupport.awaitToast;
import static com.caldalio.pos.PosTestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.PipedInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintingTest {
    private PipedInputStream sink;
    private MainActivity.AppBridge bridge;
    private JSONObject payload;

    @Before public void start() throws Exception {
        sink = PosTestSupport.bondBluetoothPrinter();
        prefs().edit().putString("printer_mode", "bluetooth").putString("bluetooth_mac", PosTestSupport.PRINTER_MAC).apply();
        bridge = PosTestSupport.finishLoad(Robolectric.buildActivity(MainActivity.class).setup().get(), "https://register.example/app/pos");
        payload = PosTestSupport.samplePayload();
    }

    @Test public void nativeReceiptReachesTheSocketAsBuilt() throws Exception {
        bridge.printHtml(payload.toString());
        awaitToast("Native receipt sent. Check the Bluetooth printer.");
        // This passes only if the activity built the receipt at 384 dots and wrote it to the
        // socket unchanged. drain reads only what is already buffered in the pipe, so it must run
        // after the toast.
        assertArrayEquals(NativeEscPosReceipt.build(payload.getJSONObject("nativeReceipt"), 384), PosTestSupport.drain(sink));
    }

    @Test public void noSavedPrinterIsRefusedAndReleasesThePrint() {
        prefs().edit().remove("bluetooth_mac").apply();
        // Two rounds show that a refused print frees the print slot. If the first refusal kept the
        // slot held, the second round would show the wait toast, and the final assertion rules
        // that out.
        for (int i = 0; i < 2; i++) {
            assertEquals("true", bridge.printHtml(payload.toString()));
            awaitToast("Select a Bluetooth printer in Printer Settings.");
        }
        assertFalse(ShadowToast.showedToast("Please wait for the current print to finish."));
    }

    @Test public void failedConnectionIsReported() throws Exception {
        PosTestSupport.socket().close(); // a closed socket fails to connect
        bridge.printHtml(payload.toString());
        awaitToast("Bluetooth print failed. Check pairing and printer power.");
    }
}
