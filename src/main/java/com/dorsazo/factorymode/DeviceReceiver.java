/*
 * Maps each storage or USB broadcast to a numeric code passed to App.setTFcard_USB: the code is
 * reset to 0 on every call, then set to 1 for media mounted, 2 for media eject or unmounted, 3 for
 * USB attached and 4 for USB detached.
 */
package com.dorsazo.factorymode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class DeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App.setTFcard_USB(0);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        String action = intent.getAction();
        Log.e("SDX", "DeviceReceiver onReceive ");
        if (TextUtils.equals(Intent.ACTION_MEDIA_MOUNTED, action)) {
            // Mounted and attached only count when the USB device list holds at least two entries;
            // with one device the code stays 0.
            if (deviceMap!=null&&deviceMap.size()>1) {
                 App.setTFcard_USB(1);
            }
        } else if (TextUtils.equals(Intent.ACTION_MEDIA_EJECT, action) || TextUtils.equals(Intent.ACTION_MEDIA_UNMOUNTED, action)) {
            App.setTFcard_USB(2);
        } else if (TextUtils.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED, action)) {
            if (deviceMap!=null&&deviceMap.size()>1) {
                App.setTFcard_USB(3);
            }
        } else if (TextUtils.equals(UsbManager.ACTION_USB_DEVICE_DETACHED, action)) {
            App.setTFcard_USB(4);
        }

    }
}
