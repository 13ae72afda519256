/*
 * Stand-in for the vendor printer library's binding entry point. It binds the device's printer
 * service with an explicit Intent and hands the callback's connection to the system.
 */
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class InnerPrinterManager {
    /** Where the stand-in looks for the device's printer service. */
    public static final ComponentName PRINTER_SERVICE = new ComponentName("com.sunmi.peripheral.printer", "com.sunmi.peripheral.printer.PrinterService");
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private InnerPrinterManager() { }

    public static InnerPrinterManager getInstance() { return INSTANCE; }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        return context.bindService(new Intent().setComponent(PRINTER_SERVICE), callback.connection, Context.BIND_AUTO_CREATE);
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
        context.unbindService(callback.connection);
    }
}
