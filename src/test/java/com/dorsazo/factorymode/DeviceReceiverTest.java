/*
 * Sends media and USB broadcasts to the app's manifest receivers and checks the value
 * App.getTFcard_USB holds after each one. after sends one broadcast, runs the TV for 20 ms so the
 * receiver and anything it posts finish, then reads the value. plugIn lists one more device in the
 * shadow UsbManager. The expected values depend on how many devices are listed when each broadcast
 * arrives, so the plugIn calls must stay between the same asserts.
 */
package com.dorsazo.factorymode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 11 job 12: the USB/TF state kept for the info line (whose texts are blank). */
@RunWith(RobolectricTestRunner.class)
public class DeviceReceiverTest {

    private static int after(String action) {
        // Robolectric registers manifest receivers by their actions alone, so the media
        // broadcasts go without the file: data a TV gives them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        Host.run(20);
        return App.getTFcard_USB();
    }

    private static void plugIn(String name) {
        // Only the name changes between calls, so each call lists a further device instead of
        // replacing the earlier one.
        UsbDevice device = new UsbDevice.Builder(name, 1, 2, 0, 0, 0, "maker", "disk", "1.0",
                new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants the app permission for this device.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
    }

    @Test
    public void stateFollowsMediaAndUsbBroadcasts() {
        assertEquals(4, after(UsbManager.ACTION_USB_DEVICE_DETACHED));
        plugIn("/dev/bus/usb/001/002");
        assertEquals(0, after(Intent.ACTION_MEDIA_MOUNTED));
        assertEquals(0, after(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        plugIn("/dev/bus/usb/001/003");
        assertEquals(1, after(Intent.ACTION_MEDIA_MOUNTED));
        assertEquals(2, after(Intent.ACTION_MEDIA_EJECT));
        assertEquals(3, after(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals(2, after(Intent.ACTION_MEDIA_UNMOUNTED));
    }
}
