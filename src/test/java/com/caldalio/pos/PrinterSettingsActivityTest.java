package com.caldalio.pos;

import static com.caldalio.pos.PosTestSupport.awaitToast;
import static com.caldalio.pos.PosTestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sunmi.peripheral.printer.StandInPrinter;

import java.io.PipedInputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PosTestSupport.UsbSink.class)
public class PrinterSettingsActivityTest {
    private PrinterSettingsActivity activity;

    private PrinterSettingsActivity.Bridge start() {
        activity = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        return (PrinterSettingsActivity.Bridge) shadowOf(PosTestSupport.webView(activity)).getJavascriptInterface("CaldaLioSettings");
    }

    @Test public void loadsTheSettingsPageFromTheAssets() throws Exception {
        start();
        assertEquals("file:///android_asset/printer-settings.html", shadowOf(PosTestSupport.webView(activity)).getLastLoadedUrl());
        String page = new String(activity.getAssets().open("printer-settings.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("CaldaLioSettings.getState()"));
    }

    @Test public void stateReflectsTheSavedChoiceAndTheBuiltInPrinter() throws Exception {
        prefs().edit().putString("printer_mode", "usb").putString("paper_width", "58").putString("usb_device", PosTestSupport.USB_PATH).apply();
        assertFalse(new JSONObject(start().getState()).getBoolean("builtInReady"));
        PosTestSupport.registerPrinter();
        JSONObject state = new JSONObject(start().getState());
        assertEquals("usb", state.getString("mode"));
        assertEquals("58", state.getString("paper"));
        assertEquals(PosTestSupport.USB_PATH, state.getString("selected"));
        assertTrue(state.getBoolean("builtInReady"));
    }

    @Test public void saveNeedsABluetoothSelectionAndStoresPaperAs58Or80() {
        PrinterSettingsActivity.Bridge bridge = start();
        bridge.save("bluetooth", "", "58");
        awaitToast("Select a Bluetooth printer first.");
        assertTrue(prefs().getAll().isEmpty());
        bridge.save("auto", "", "57");
        awaitToast("Printer settings saved.");
        assertEquals("80", prefs().getString("paper_width", ""));
        bridge.save("sunmi", "", "58");
        assertEquals("58", prefs().getString("paper_width", ""));
    }

    @Test public void usbTestSendsTheTestReceipt() {
        PosTestSupport.attachUsbPrinter(true);
        start().test("usb", PosTestSupport.USB_PATH, "80");
        awaitToast("USB test receipt sent.");
        assertEquals("\u001b@\u001ba\u0001CaldaLio\nUSB Printer Test Successful\n\n\n", new String(PosTestSupport.UsbSink.bytes()));
    }

    @Test public void autoTestPrintsOnTheBuiltInPrinterWhenThereIsOne() {
        start().test("auto", "", "80");
        awaitToast("Built-in printer was not detected on this device.");
        StandInPrinter printer = PosTestSupport.registerPrinter();
        start().test("auto", "", "80");
        awaitToast("Built-in test receipt sent.");
        assertEquals(Arrays.asList("init", "text", "feed", "cut"), printer.jobs().stream().map(job -> job.kind).toList());
        assertEquals("\nCaldaLio\nBuilt-in Printer Test Successful\nPaper: 80mm\n\n", printer.jobs().get(1).value);
    }

    @Test public void bluetoothTestSendsResetCentreAndTheTestText() throws Exception {
        PipedInputStream sink = PosTestSupport.bondBluetoothPrinter();
        start().test("bluetooth", PosTestSupport.PRINTER_MAC, "58");
        awaitToast("Bluetooth test sent. Check the printer.");
        assertEquals(PosTestSupport.PRINTER_MAC, prefs().getString("bluetooth_mac", ""));
        String text = "CaldaLio\nBluetooth Printer Test\n------------------------------\nConnection: Successful\nPaper: 58mm\n------------------------------\n\n\n";
        assertArrayEquals(("\u001b@\u001ba\u0001" + text).getBytes("US-ASCII"), PosTestSupport.drain(sink));
    }
}
