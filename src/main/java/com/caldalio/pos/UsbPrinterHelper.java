/*
 * Sends raw bytes to the USB printer whose device path is stored as usb_device in the
 * "caldalio_printer" preferences. Each start method runs on its own named thread, calls send and
 * shows the result as a toast on the UI thread. The print variants clear the caller's printing
 * flag once the transfer ends, whatever its outcome. startPrint first converts its bitmap with
 * raster and then recycles it. send needs USB permission to have been granted already, because it
 * never asks for it.
 */
package com.caldalio.pos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UsbPrinterHelper {
    private UsbPrinterHelper() { }

    /**
     * Takes ownership of bitmap, which is recycled after the send even when the send fails. An
     * exception from raster or send counts as a failure.
     */
    public static void startPrint(final Activity activity, final Bitmap bitmap, final AtomicBoolean printing) {
        new Thread(new Runnable() { @Override public void run() {
            boolean ok = false;
            try { ok = send(activity, raster(bitmap)); } catch (Exception ignored) { }
            try { bitmap.recycle(); } catch (Exception ignored) { }
            printing.set(false);
            final boolean success = ok;
            activity.runOnUiThread(new Runnable() { @Override public void run() {
                Toast.makeText(activity, success ? "Receipt sent to USB printer." : "USB print failed. Check cable, permission and printer.", Toast.LENGTH_LONG).show();
            }});
        }}, "CaldaLio-USB-Print").start();
    }

    public static void startTest(final Activity activity) {
        new Thread(new Runnable() { @Override public void run() {
            // The command bytes and the UTF-8 text are joined into one buffer, so a single send
            // delivers both.
            byte[] init = new byte[]{0x1B, '@', 0x1B, 'a', 1};
            byte[] text = "CaldaLio\nUSB Printer Test Successful\n\n\n".getBytes(Charset.forName("UTF-8"));
            byte[] data = new byte[init.length + text.length];
            System.arraycopy(init, 0, data, 0, init.length);
            System.arraycopy(text, 0, data, init.length, text.length);
            final boolean ok = send(activity, data);
            activity.runOnUiThread(new Runnable() { @Override public void run() {
                Toast.makeText(activity, ok ? "USB test receipt sent." : "USB test failed. Allow USB permission and scan again.", Toast.LENGTH_LONG).show();
            }});
        }}, "CaldaLio-USB-Test").start();
    }

    public static void startRawPrint(final Activity activity, final byte[] data, final AtomicBoolean printing) {
        new Thread(new Runnable() { @Override public void run() {
            // Null or empty data counts as a failure without any USB access.
            final boolean ok = data != null && data.length > 0 && send(activity, data);
            printing.set(false);
            activity.runOnUiThread(new Runnable() { @Override public void run() {
                Toast.makeText(activity, ok ? "Receipt sent to USB printer." : "USB print failed. Check cable, permission and printer.", Toast.LENGTH_LONG).show();
            }});
        }}, "CaldaLio-USB-Native-Print").start();
    }

    /**
     * Returns false when no attached device matches the stored path or permission is missing.
     * Otherwise it checks the interfaces in order and uses the first one that has a bulk OUT
     * endpoint and can be claimed. Each attempt opens its own connection, which the finally block
     * always releases and closes.
     */
    private static boolean send(Activity activity, byte[] data) {
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        String name = activity.getSharedPreferences("caldalio_printer", Context.MODE_PRIVATE).getString("usb_device", "");
        UsbDevice selected = null;
        for (Map.Entry<String, UsbDevice> entry : manager.getDeviceList().entrySet()) {
            if (name.equals(entry.getValue().getDeviceName())) { selected = entry.getValue(); break; }
        }
        if (selected == null || !manager.hasPermission(selected)) return false;
        for (int interfaceIndex = 0; interfaceIndex < selected.getInterfaceCount(); interfaceIndex++) {
            UsbInterface usbInterface = selected.getInterface(interfaceIndex);
            UsbEndpoint output = null;
            for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    output = endpoint;
                    break;
                }
            }
            if (output == null) continue;
            UsbDeviceConnection connection = manager.openDevice(selected);
            if (connection == null) return false;
            try {
                // continue still runs the finally block, so this connection is closed before the
                // next interface is tried.
                if (!connection.claimInterface(usbInterface, true)) continue;
                int offset = 0;
                while (offset < data.length) {
                    // Sends at most 16384 bytes per transfer with a 10-second timeout, and a
                    // result of zero or less ends the whole send as a failure. offset moves by the
                    // count actually transferred, so a short transfer resends the rest. For
                    // example, 40000 bytes go as 16384, 16384 and 7232 when each transfer
                    // completes.
                    int length = Math.min(16384, data.length - offset);
                    byte[] chunk = new byte[length];
                    System.arraycopy(data, offset, chunk, 0, length);
                    int transferred = connection.bulkTransfer(output, chunk, length, 10000);
                    if (transferred <= 0) return false;
                    offset += transferred;
                }
                return true;
            } finally {
                try { connection.releaseInterface(usbInterface); } catch (Exception ignored) { }
                connection.close();
            }
        }
        // Reached when no interface with a bulk OUT endpoint could be claimed.
        return false;
    }

    // Builds an ESC/POS "GS v 0" raster image followed by three line feeds.
    private static byte[] raster(Bitmap bitmap) {
        // bytesWide rounds up to whole bytes: width 576 gives 72, and width 380 gives 48, leaving
        // 4 padding bits at the end of each row. The buffer holds an 8-byte header, one packed row
        // per pixel row and 3 trailing bytes.
        int width = bitmap.getWidth(), height = bitmap.getHeight(), bytesWide = (width + 7) / 8;
        byte[] output = new byte[8 + bytesWide * height + 3];
        output[0] = 29; output[1] = 118; output[2] = 48; output[3] = 0;
        // Width in bytes and height are each written low byte first as 16-bit values, so both must
        // fit in 16 bits.
        output[4] = (byte) (bytesWide & 255); output[5] = (byte) ((bytesWide >> 8) & 255);
        output[6] = (byte) (height & 255); output[7] = (byte) ((height >> 8) & 255);
        int index = 8;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < bytesWide; x++) {
                int value = 0;
                // The leftmost pixel goes in the top bit. Positions past the bitmap width are
                // skipped and stay 0, so each row's padding prints as white.
                for (int bit = 0; bit < 8; bit++) {
                    int sourceX = x * 8 + bit;
                    if (sourceX >= width) continue;
                    int color = bitmap.getPixel(sourceX, y);
                    // Weights red, green and blue 30/59/11, and a pixel darker than 170 sets its
                    // bit. Input already thresholded by ReceiptBitmapRenderer is pure black (0) or
                    // white (255), so for it only the black pixels set bits.
                    int gray = ((color >> 16 & 255) * 30 + (color >> 8 & 255) * 59 + (color & 255) * 11) / 100;
                    if (gray < 170) value |= 128 >> bit;
                }
                output[index++] = (byte) value;
            }
        }
        output[index++] = 10; output[index++] = 10; output[index] = 10;
        return output;
    }
}
