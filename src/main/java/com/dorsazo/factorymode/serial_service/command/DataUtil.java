/*
 * Static helpers for serial frames: getCRC computes the check bytes, and checkCRC verifies a
 * received frame. getCmdData and getCmdListData cut or flatten payload bytes, and getMID_CRC32
 * derives four bytes from a MAC. doMasterClear_Reboot leaves factory mode through both the direct
 * property call and MagicShell, then shows a toast and powers off on the main looper.
 */
package com.dorsazo.factorymode.serial_service.command;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ashy.earl.magicshell.clientapi.SettingsModule;
import ashy.earl.magicshell.clientapi.SystemPropertiesModule;

import com.dorsazo.factorymode.utils.SystemProperties;
import com.dorsazo.factorymode.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Frame helpers of the serial protocol. A frame ends with a CRC-16/CCITT-FALSE (poly 0x1021, init
 * 0xFFFF) of all bytes before it, high byte first: the ACK AB 05 0A carries DF 4E.
 */
public class DataUtil {

    /** CRC-16/CCITT-FALSE of all of data, as {high, low}. */
    public static byte[] getCRC(byte[] data) {
        // The value starts at 0xFFFF, so an empty array gives {0xFF, 0xFF}.
        int crc = 0xFFFF;
        for (byte b : data) {
            // Each byte is folded into the high 8 bits, then shifted out one bit at a time. A 1
            // leaving bit 15 XORs in the polynomial.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // The shifts can carry above bit 15, so masking after each byte keeps crc a 16-bit
            // value.
            crc &= 0xFFFF;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    /** True when the last two bytes are the CRC of the bytes before them. */
    public static boolean checkCRC(byte[] frame) {
        // A frame needs at least one byte before the two CRC bytes. Shorter or null frames fail.
        if (frame == null || frame.length < 3) {
            return false;
        }
        byte[] crc = getCRC(Arrays.copyOfRange(frame, 0, frame.length - 2));
        return crc[0] == frame[frame.length - 2] && crc[1] == frame[frame.length - 1];
    }

    /** The bytes of src from index from up to, not including, toExcl. */
    public static byte[] getCmdData(int from, int toExcl, byte[] src) {
        // Following Arrays.copyOfRange, a toExcl past the end pads with zeros, and from greater
        // than toExcl throws.
        return Arrays.copyOfRange(src, from, toExcl);
    }

    public static byte[] getCmdListData(ArrayList<Byte> list) {
        byte[] data = new byte[list.size()];
        for (int i = 0; i < data.length; i++) {
            // Each Byte is unboxed in list order.
            data[i] = list.get(i);
        }
        return data;
    }

    /** CRC-32 of the 6 MAC bytes, as 4 bytes high first. */
    public static byte[] getMID_CRC32(byte[] mac) {
        CRC32 crc32 = new CRC32();
        crc32.update(mac);
        // getValue holds the unsigned 32-bit CRC in a long. Each cast keeps the low byte of its
        // shift, so the bytes come out high first.
        long v = crc32.getValue();
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * Does what BaseActivity.doMasterClear_Reboot does after the app data is cleared: leaves the
     * factory mode, sets the input source, and powers off 2 s later.
     */
    public static void doMasterClear_Reboot(final Context context) {
        SystemProperties.set("persist.sys.factorymode", "false");
        // The same property is also written through MagicShell, which runs with the host's rights.
        SystemPropertiesModule.get().set("persist.sys.factorymode", "false");
        // Table 1 and the key and value are passed to the settings module exactly as given.
        SettingsModule.get().put(1, "setting_input_source", "SHOWTOP");

        // The toast and power-off are scheduled only when the property now reads false or is
        // unset.
        if (!SystemProperties.getBoolean("persist.sys.factorymode", false)) {
            // The serial callbacks come on a worker thread; the toast and the delay use the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "\u590d\u4f4d\u6210\u529f\u5566\uff01", Toast.LENGTH_LONG).show();
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // exec starts the command and returns at once, so the debug property below
                        // is written without waiting for it.
                        Runtime.getRuntime().exec("reboot -p");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    SystemProperties.set("persist.sys.debug", "0");
                }
            }, 2000);
        }
        Utils.SLog("doMasterClear_Reboot");
    }
}
