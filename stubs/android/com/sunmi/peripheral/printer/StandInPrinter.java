/*
 * Stand-in for the built-in printer, a device that is not rebuilt here: a local Binder that
 * implements SunmiPrinterService and keeps, in order, what it is sent. Register it for the bind
 * and read jobs() to see what the app printed.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInPrinter extends Binder implements SunmiPrinterService {
    /** One call the printer took: its kind ("init", "raw", "text", "bitmap", "feed", "cut") and value. */
    public static final class Job {
        public final String kind;
        public final Object value;
        Job(String kind, Object value) { this.kind = kind; this.value = value; }
    }

    private final List<Job> jobs = Collections.synchronizedList(new ArrayList<Job>());

    public StandInPrinter() { attachInterface(this, DESCRIPTOR); }

    @Override public IBinder asBinder() { return this; }

    /** A copy of what was sent so far, in order. */
    public List<Job> jobs() { synchronized (jobs) { return new ArrayList<Job>(jobs); } }

    @Override public void printerInit(Object callback) { jobs.add(new Job("init", null)); }
    @Override public void sendRAWData(byte[] data, Object callback) { jobs.add(new Job("raw", data.clone())); }
    @Override public void printText(String text, Object callback) { jobs.add(new Job("text", text)); }
    @Override public void printBitmap(Bitmap bitmap, Object callback) { jobs.add(new Job("bitmap", bitmap.copy(bitmap.getConfig(), false))); }
    @Override public void lineWrap(int lines, Object callback) { jobs.add(new Job("feed", lines)); }
    @Override public void cutPaper(Object callback) { jobs.add(new Job("cut", null)); }
}
