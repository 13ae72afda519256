package com.caldalio.pos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.StandInPrinter;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Plays the host's part for the tests and StartApp: printers, page loads and the main looper. */
final class PosTestSupport {
    static final String USB_PATH = "/dev/bus/usb/001/002";
    static final String PRINTER_MAC = "00:11:22:33:44:55";

    private PosTestSupport() { }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() { return app().getSharedPreferences("caldalio_printer", Context.MODE_PRIVATE); }

    /** Registers the built-in printer stand-in for every bind. */
    static StandInPrinter registerPrinter() {
        StandInPrinter printer = new StandInPrinter();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(InnerPrinterManager.PRINTER_SERVICE, printer);
        return printer;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static WebView webView(android.app.Activity activity) { return find(activity.getWindow().getDecorView(), WebView.class); }

    /** Plays the page at url finishing its load and returns the bridge the page would call. */
    static MainActivity.AppBridge finishLoad(MainActivity activity, String url) {
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        return (MainActivity.AppBridge) shadowOf(view).getJavascriptInterface("CaldaLioNative");
    }

    /** Runs the main looper, in steps of 100 ms, until done holds; fails after 20 s. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs the main looper until a toast with this text shows, then forgets the toasts shown. */
    static void awaitToast(String text) {
        await(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    /** The sample payload shipped with the README. */
    static JSONObject samplePayload() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("samples/receipt.json")), "UTF-8"));
    }

    /** The raw bytes the built-in printer took, joined in order. */
    static byte[] rawBytes(StandInPrinter printer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (StandInPrinter.Job job : printer.jobs()) if ("raw".equals(job.kind)) out.writeBytes((byte[]) job.value);
        return out.toByteArray();
    }

    /** Attaches a USB printer with one bulk OUT endpoint at USB_PATH. */
    static UsbDevice attachUsbPrinter(boolean permission) {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder(USB_PATH, 1234, 5678, 0, 0, 0, "maker", "printer", "1.0", new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        UsbSink.received.reset();
        return device;
    }

    /** Keeps what every USB connection sends, since each send opens its own connection. */
    @Implements(android.hardware.usb.UsbDeviceConnection.class)
    public static class UsbSink extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            synchronized (received) { received.write(buffer, 0, length); }
            return length;
        }

        static byte[] bytes() { synchronized (received) { return received.toByteArray(); } }
    }

    /** Enables Bluetooth with the printer bonded and returns the sink of its RFCOMM socket. */
    static PipedInputStream bondBluetoothPrinter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER_MAC);
        shadowOf(device).setName("Counter Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        PipedInputStream sink = new PipedInputStream(1 << 20);
        shadowOf(socket()).setOutputStream(new PipedOutputStream(sink));
        return sink;
    }

    /** The RFCOMM socket Robolectric hands to every connect. */
    static BluetoothSocket socket() throws Exception {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC).createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
    }

    /** The printed text lines, with the ESC/POS commands that NativeEscPosReceipt writes taken out. */
    static java.util.List<String> printedLines(byte[] data) {
        String text = new String(data, java.nio.charset.Charset.forName("GB18030"));
        return java.util.Arrays.asList(text.replaceAll("\u001b[@2]|\u001b[aEM].|\u001d!.", "").split("\n"));
    }

    static byte[] drain(PipedInputStream sink) throws Exception {
        byte[] data = new byte[sink.available()];
        sink.read(data);
        return data;
    }
}
