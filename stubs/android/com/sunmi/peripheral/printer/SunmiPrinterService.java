/*
 * Stand-in for the vendor printer library's service interface, which no registry here serves.
 * It holds only the calls the app makes. Each takes the result-callback argument that the app
 * always passes as null.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

public interface SunmiPrinterService extends IInterface {
    /** The binder descriptor under which a local printer service attaches itself. */
    String DESCRIPTOR = "com.sunmi.peripheral.printer.SunmiPrinterService";

    void printerInit(Object callback) throws RemoteException;
    void sendRAWData(byte[] data, Object callback) throws RemoteException;
    void printText(String text, Object callback) throws RemoteException;
    void printBitmap(Bitmap bitmap, Object callback) throws RemoteException;
    void lineWrap(int lines, Object callback) throws RemoteException;
    void cutPaper(Object callback) throws RemoteException;
}
