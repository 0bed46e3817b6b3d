/*
 * Static helpers shared by the factory screens: logging under the tag SDX, clearing another app's
 * data, counting USB devices and joining byte arrays.
 */
package com.dorsazo.factorymode.utils;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.UserHandle;
import android.util.Log;

import ashy.earl.magicshell.clientapi.PackageManagerModule;

public class Utils {
    private static final String TAG = "SDX";

    public static void SLog(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Clears the data of another app through MagicShell, as this app has no right to do it itself.
     */
    public static void clearAppUserData(String pkg) {
        // Runs for the calling user. The result is only logged, not returned.
        boolean ok = PackageManagerModule.get().clearApplicationUserData(pkg,
                new PackageManagerModule.PackageDataObserver(), UserHandle.myUserId());
        SLog("clearAppUserData " + pkg + " : " + ok);
    }

    public static int getUsbDeviceSize(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Counts the devices attached while this side acts as USB host, so the result is zero when
        // none are attached.
        return usbManager.getDeviceList().size();
    }

    /** Returns a new array holding a followed by b; either may be empty. */
    public static byte[] addBytes(byte[] a, byte[] b) {
        // For example, {1, 2} and {3} give {1, 2, 3}.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
