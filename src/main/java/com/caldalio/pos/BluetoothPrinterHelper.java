/*
 * Talks to a paired Bluetooth thermal printer over RFCOMM on the Serial Port Profile. Callers run
 * it on their own threads, because connecting and the paced writes block, and they catch what it
 * throws to show their own toast.
 */
package com.caldalio.pos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothPrinterHelper {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothPrinterHelper() { }

    /**
     * Returns a connected socket to the printer at mac. Throws when there is no adapter or the
     * connection fails, and closes the socket it opened in that case.
     */
    public static BluetoothSocket connect(BluetoothAdapter adapter, String mac) throws IOException {
        if (adapter == null) throw new IOException("Bluetooth is not available");
        BluetoothSocket socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
        try {
            socket.connect();
        } catch (IOException error) {
            close(socket);
            throw error;
        }
        return socket;
    }

    /**
     * Writes data in chunks of at most chunkSize bytes, flushing each, and pauses pauseMs between
     * chunks so a small printer buffer keeps up; 0 means no pause.
     */
    public static void writeSlow(OutputStream out, byte[] data, int chunkSize, long pauseMs) throws IOException, InterruptedException {
        for (int offset = 0; offset < data.length; offset += chunkSize) {
            if (offset > 0 && pauseMs > 0) Thread.sleep(pauseMs);
            out.write(data, offset, Math.min(chunkSize, data.length - offset));
            out.flush();
        }
    }

    /** Flushes, then waits waitMs so that the printer takes the data before the socket closes. */
    public static void finish(OutputStream out, long waitMs) throws IOException, InterruptedException {
        out.flush();
        Thread.sleep(waitMs);
    }

    /** Closes quietly; null is accepted. */
    public static void close(BluetoothSocket socket) {
        if (socket == null) return;
        try { socket.close(); } catch (IOException ignored) { }
    }
}
