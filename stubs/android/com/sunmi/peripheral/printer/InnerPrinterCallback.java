/*
 * Stand-in for the vendor printer library's bind callback. It turns the bound binder into the
 * printer service; when no binder comes, as on a phone without the printer, nothing connects.
 */
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

public abstract class InnerPrinterCallback {
    final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(SunmiPrinterService.DESCRIPTOR);
            if (local instanceof SunmiPrinterService) onConnected((SunmiPrinterService) local);
        }
        @Override public void onServiceDisconnected(ComponentName name) { onDisconnected(); }
    };

    protected abstract void onConnected(SunmiPrinterService service);
    protected abstract void onDisconnected();
}
