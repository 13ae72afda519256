/*
 * Hosts a local HTML settings page in a WebView and gives it a JavaScript bridge. Through the
 * bridge the page reads the current printer configuration, lists paired Bluetooth and attached USB
 * devices, saves a choice and runs a test print. Settings live in the "caldalio_printer"
 * preferences under printer_mode, paper_width, bluetooth_mac and usb_device, the same file
 * UsbPrinterHelper reads when it sends. The built-in printer service is bound in onCreate and
 * unbound in onDestroy, and its callback stores the service and tells the page whether it is
 * ready. Test prints run on background threads, and every message to the user goes through show so
 * the toast is raised on the UI thread.
 */
package com.caldalio.pos;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrinterSettingsActivity extends Activity {
    private static final String PREFS = "caldalio_printer";

    private WebView webView;
    private SharedPreferences prefs;
    /**
     * Written by the binder callback and read from bridge and test threads, hence volatile; null
     * means no built-in printer is connected at the moment.
     */
    private volatile SunmiPrinterService builtInPrinter;

    @Override protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        getWindow().setStatusBarColor(0xFF2563EB);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // From API 31 on, reading bonded devices and their names needs BLUETOOTH_CONNECT at
        // runtime. The request code 771 is matched in onRequestPermissionsResult, which reloads
        // the page so it fetches state again after the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 771);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        webView.setWebViewClient(new WebViewClient());
        // The page reaches Bridge as window.CaldaLioSettings. Its methods run on a WebView
        // background thread rather than the UI thread, which is why the bridge posts UI work
        // through runOnUiThread.
        webView.addJavascriptInterface(new Bridge(), "CaldaLioSettings");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/printer-settings.html");
        // Binding throws on devices without the vendor printer service. The catch leaves
        // builtInPrinter null, so getState reports the built-in printer as not ready and
        // testBuiltIn shows the not-detected message.
        try { InnerPrinterManager.getInstance().bindService(getApplicationContext(), builtInCallback); } catch (Throwable ignored) { builtInPrinter = null; }
    }

    /**
     * Back always closes the activity and never steps back through the WebView's history.
     */
    @Override public void onBackPressed() { finish(); }

    /**
     * Both callbacks post their JavaScript to the UI thread, where the WebView must be used. The
     * call is guarded by window.setBuiltInReady, so it does nothing if the page has not defined
     * that function yet; getState also reports builtInReady, which covers a notification that
     * arrives before the page has loaded.
     */
    private final InnerPrinterCallback builtInCallback = new InnerPrinterCallback() {
        @Override protected void onConnected(SunmiPrinterService service) {
            builtInPrinter = service;
            runOnUiThread(new Runnable() { @Override public void run() { if (webView != null) webView.evaluateJavascript("if(window.setBuiltInReady)setBuiltInReady(true)", null); } });
        }
        @Override protected void onDisconnected() {
            builtInPrinter = null;
            runOnUiThread(new Runnable() { @Override public void run() { if (webView != null) webView.evaluateJavascript("if(window.setBuiltInReady)setBuiltInReady(false)", null); } });
        }
    };

    public final class Bridge {
        /**
         * Builds one JSON snapshot in which mode defaults to "auto" and paper to "80". selected
         * holds the stored MAC address or USB device name only when the mode matches, and is empty
         * otherwise. Any exception stops filling the object, and the keys added so far are still
         * returned, so the page has to cope with missing fields.
         */
        @JavascriptInterface public String getState() {
            JSONObject object = new JSONObject();
            try {
                String mode = prefs.getString("printer_mode", "auto");
                String paper = prefs.getString("paper_width", "80");
                String selected = "bluetooth".equals(mode) ? prefs.getString("bluetooth_mac", "") : "usb".equals(mode) ? prefs.getString("usb_device", "") : "";
                object.put("mode", mode);
                object.put("paper", paper);
                object.put("selected", selected);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                object.put("bluetoothAvailable", adapter != null);
                object.put("bluetoothEnabled", adapter != null && adapter.isEnabled());
                object.put("builtInReady", builtInPrinter != null);
                object.put("bluetooth", bluetoothDevices());
                object.put("usb", usbDevices(false));
            } catch (Exception ignored) { }
            return object.toString();
        }

        @JavascriptInterface public String scanBluetooth() {
            return bluetoothDevices().toString();
        }

        @JavascriptInterface public String scanUsb() {
            // Passing true makes usbDevices raise a system permission prompt for every device not
            // yet allowed. The returned list still shows permission false for those devices until
            // the page scans again.
            return usbDevices(true).toString();
        }

        @JavascriptInterface public void openBluetoothSettings() {
            runOnUiThread(new Runnable() { @Override public void run() {
                try { startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)); }
                catch (Exception error) { show("Bluetooth settings are unavailable."); }
            }});
        }

        /**
         * Bluetooth and USB modes need a non-empty selection and otherwise save nothing. A null
         * mode is stored as "auto", and any paper value other than "58" is stored as "80", so "57"
         * becomes "80". Only the key for the chosen mode is written, which leaves an address saved
         * earlier for the other mode in place. apply updates the in-memory preferences at once, so
         * a test that runs right after save reads the new values.
         */
        @JavascriptInterface public void save(String mode, String selected, String paper) {
            if ("bluetooth".equals(mode) && (selected == null || selected.length() == 0)) {
                show("Select a Bluetooth printer first.");
                return;
            }
            if ("usb".equals(mode) && (selected == null || selected.length() == 0)) {
                show("Connect and select a USB printer first.");
                return;
            }
            SharedPreferences.Editor editor = prefs.edit()
                .putString("printer_mode", mode == null ? "auto" : mode)
                .putString("paper_width", "58".equals(paper) ? "58" : "80");
            if ("bluetooth".equals(mode)) editor.putString("bluetooth_mac", selected);
            if ("usb".equals(mode)) editor.putString("usb_device", selected);
            editor.apply();
            show("Printer settings saved.");
        }

        @JavascriptInterface public void close() {
            runOnUiThread(new Runnable() { @Override public void run() { finish(); } });
        }

        /**
         * Saving comes first because the helpers read the stored preferences; the USB test takes
         * its device name from usb_device and never from selected, so it runs only when there is a
         * selection that save has stored. Any other mode, including "auto", tests the built-in printer.
         */
        @JavascriptInterface public void test(String mode, String selected, String paper) {
            save(mode, selected, paper);
            if ("bluetooth".equals(mode)) testBluetooth(selected);
            else if ("usb".equals(mode)) { if (selected != null && selected.length() > 0) UsbPrinterHelper.startTest(PrinterSettingsActivity.this); }
            else testBuiltIn(paper);
        }
    }

    /**
     * Lists only bonded devices and runs no discovery. A missing or disabled adapter, or any
     * exception such as a missing permission, gives an empty array. A null or empty name gets a
     * generic label, and id is the MAC address that save stores as bluetooth_mac.
     */
    private JSONArray bluetoothDevices() {
        JSONArray list = new JSONArray();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return list;
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                JSONObject item = new JSONObject();
                String name = device.getName();
                item.put("name", name == null || name.length() == 0 ? "Bluetooth Printer" : name);
                item.put("id", device.getAddress());
                list.put(item);
            }
        } catch (Exception ignored) { }
        return list;
    }

    /**
     * Each id is the system device path from getDeviceName, and UsbPrinterHelper.send matches that
     * path against usb_device. The label shows vendor and product IDs in decimal, so vendor 1234
     * with product 5678 reads "USB Printer 1234:5678".
     */
    private JSONArray usbDevices(boolean requestPermission) {
        JSONArray list = new JSONArray();
        try {
            UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
            for (Map.Entry<String, UsbDevice> entry : manager.getDeviceList().entrySet()) {
                UsbDevice device = entry.getValue();
                JSONObject item = new JSONObject();
                item.put("name", "USB Printer " + device.getVendorId() + ":" + device.getProductId());
                item.put("id", device.getDeviceName());
                item.put("permission", manager.hasPermission(device));
                list.put(item);
                if (requestPermission && !manager.hasPermission(device)) {
                    Intent intent = new Intent("com.caldalio.pos.USB_PERMISSION");
                    intent.setPackage(getPackageName());
                    // From API 31 on, a PendingIntent must declare whether it is mutable, and
                    // FLAG_MUTABLE lets the system add the permission result to the broadcast.
                    // Using the device id as the request code keeps each device's PendingIntent
                    // distinct.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                    manager.requestPermission(device, PendingIntent.getBroadcast(this, device.getDeviceId(), intent, flags));
                }
            }
        } catch (Exception ignored) { }
        return list;
    }

    /**
     * Runs on its own thread because connecting the socket and the paced writes block.
     */
    private void testBluetooth(final String mac) {
        new Thread(new Runnable() { @Override public void run() {
            BluetoothSocket socket = null;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                socket = BluetoothPrinterHelper.connect(adapter, mac);
                OutputStream output = socket.getOutputStream();
                BluetoothPrinterHelper.writeSlow(output, new byte[]{0x1B, '@'}, 32, 0L);
                Thread.sleep(180);
                BluetoothPrinterHelper.writeSlow(output, new byte[]{0x1B, 'a', 1}, 32, 0L);
                // The "58" default never applies after test, because save has just written
                // paper_width.
                String text = "CaldaLio\nBluetooth Printer Test\n------------------------------\nConnection: Successful\nPaper: " + prefs.getString("paper_width", "58") + "mm\n------------------------------\n\n\n";
                // US-ASCII keeps one byte per character.
                BluetoothPrinterHelper.writeSlow(output, text.getBytes(Charset.forName("US-ASCII")), 64, 90L);
                BluetoothPrinterHelper.finish(output, 2200L);
                show("Bluetooth test sent. Check the printer.");
            } catch (Exception error) {
                show("Bluetooth test failed. Check pairing and printer power.");
            } finally { BluetoothPrinterHelper.close(socket); }
        }}, "CaldaLio-Bluetooth-Test").start();
    }

    /**
     * Reads the volatile field once, so a disconnect during the test cannot null the service
     * between the check and its use. A failed cutPaper is ignored so the test still reports
     * success once the text has printed.
     */
    private void testBuiltIn(final String paper) {
        new Thread(new Runnable() { @Override public void run() {
            SunmiPrinterService service = builtInPrinter;
            if (service == null) { show("Built-in printer was not detected on this device."); return; }
            try {
                service.printerInit(null);
                service.printText("\nCaldaLio\nBuilt-in Printer Test Successful\nPaper: " + ("58".equals(paper) ? "58mm" : "80mm") + "\n\n", null);
                service.lineWrap(3, null);
                try { service.cutPaper(null); } catch (Throwable ignored) { }
                show("Built-in test receipt sent.");
            } catch (Throwable error) { show("Built-in test failed. Check paper and printer service."); }
        }}, "CaldaLio-BuiltIn-Test").start();
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Reloading makes the page call getState again, so the Bluetooth list reflects the
        // permission the user just granted or denied.
        if (code == 771 && webView != null) webView.reload();
    }

    /**
     * Called from bridge and worker threads, so the toast is posted to the UI thread.
     */
    private void show(final String text) {
        runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(PrinterSettingsActivity.this, text, Toast.LENGTH_LONG).show(); } });
    }

    @Override protected void onDestroy() {
        // Unbinds the same callback instance registered in onCreate, and ignores failures in the
        // same way binding does.
        try { InnerPrinterManager.getInstance().unBindService(getApplicationContext(), builtInCallback); } catch (Throwable ignored) { }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
