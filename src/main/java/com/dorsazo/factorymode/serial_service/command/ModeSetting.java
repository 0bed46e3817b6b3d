/*
 * Holds one shared controller that sends factory-test picture, white-balance, device-identity,
 * clock and HDCP key commands to the platform's SystemControlManager and TvControlManager. init
 * caches the current source, signal format and transport format. Every white-balance read and
 * write reuses that cached source context and first refreshes tpmode from the live color
 * temperature. Identity values and the serial-port switch are kept in persist.sys properties.
 * getSystemTime packs the clock into a fixed byte frame. The HDCP writers load a key file from
 * /vendor/etc through getFileDataInt and pass its bytes as ints.
 */
package com.dorsazo.factorymode.serial_service.command;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.droidlogic.app.SystemControlManager;
import com.droidlogic.app.tv.TvControlManager;
import com.dorsazo.factorymode.utils.SystemProperties;
import com.dorsazo.factorymode.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

public class ModeSetting {
    private Handler handler;
    private static final String MODE_KEY = "pref_lt_whitebalance_mode_key";
    private static final String PORT_KEY = "pref_lt_whitebalance_port_key";
    private static final String R_GAIN_KEY = "pref_tx_whitebalance_rgain_key";
    private static final String G_GAIN_KEY = "pref_tx_whitebalance_ggain_key";
    private static final String B_GAIN_KEY = "pref_tx_whitebalance_bgain_key";
    private static final String R_OFFSET_KEY = "pref_tx_whitebalance_roffset_key";
    private static final String G_OFFSET_KEY = "pref_tx_whitebalance_goffset_key";
    private static final String B_OFFSET_KEY = "pref_tx_whitebalance_boffset_key";

    private static final String TAG = "SDX";
    /**
     * Only a Message whose what equals this code triggers the property write and power-off in the
     * handler; any other message is ignored.
     */
    private final int MSG_OOB = 19;
    /**
     * Created lazily by getInstance and then reused, so handler, cached source context and tpmode
     * are shared by every caller.
     */
    private static ModeSetting sInstance = null;
    private SystemControlManager systemControlManager;
    /**
     * Filled by init and not refreshed by any other method here; after the input source changes
     * they keep describing the old source until init is called again.
     */
    protected SystemControlManager.SourceInput sourceInput = null;
    protected SystemControlManager.SignalFmt sigFmt = null;
    protected SystemControlManager.TransFmt transFmt = null;
    /**
     * Reassigned from getColorTemperature at the start of valueSetting, gainSetting and
     * getRGBgain, so white-balance values always target the temperature active at that moment.
     */
    private SystemControlManager.color_temperature tpmode;
    protected int colortempermode = 0;

    private ModeSetting() {
        // Handler() with no Looper binds to the constructing thread's Looper, so the first
        // getInstance call must come from a thread that has one, or construction throws.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (MSG_OOB == msg.what) {
                    // Written before "reboot -p" starts, as exec only starts the process and
                    // returns while the shutdown goes on.
                    SystemProperties.set("persist.sys.debug", "0");
                    try {
                        Runtime.getRuntime().exec("reboot -p");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        systemControlManager = SystemControlManager.getInstance();
        init();
    }

    /**
     * The class-object lock makes the null check and construction atomic, so concurrent first
     * calls build only one instance and run init once.
     */
    public static ModeSetting getInstance() {
        Object object = ModeSetting.class;

        synchronized (object) {
            if (sInstance == null) {
                synchronized (object) {
                    sInstance = new ModeSetting();
                }
            }
        }

        return sInstance;
    }

    /**
     * Runs once from the constructor and can be called again to re-capture the source context. If
     * a lookup throws ArrayIndexOutOfBoundsException, the fields after it keep their previous
     * values, which are null on the first run.
     */
    public void init() {
        try {
            int[] sourceInfo = systemControlManager.GetCurrentSourceInfo();
            Log.d(TAG, "currentSourceInfo[0] = " + sourceInfo[0]);
            // Indices outside 0..17 fall back to 0, so values()[sourceInfo[0]] cannot throw for the
            // source.
            if (sourceInfo[0] > 17 || sourceInfo[0] < 0)
                sourceInfo[0] = 0;
            sourceInput = SystemControlManager.SourceInput.values()[sourceInfo[0]];
            sigFmt = SystemControlManager.SignalFmt.valueOf(sourceInfo[1]);
            // Unlike the source index, the transport-format and color-temperature indices are not
            // range-checked; an out-of-range value lands in the catch below.
            transFmt = SystemControlManager.TransFmt.values()[sourceInfo[2]];
            colortempermode = systemControlManager.GetColorTemperature();
            Log.e(TAG, "===============colortempermode:" + colortempermode);
            tpmode = SystemControlManager.color_temperature.values()[colortempermode];
            Log.d(TAG, "=========sourceInput:" + sourceInput + "  sigFmt:" + sigFmt + " transFmt:" + transFmt + "  " + tpmode);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current source info but passes only val and flg on; the int returned by the
     * manager is handed back unchanged and valueSetting logs it as retNum.
     */
    public int SetColorTemperature(int val, int flg) {
        int[] sourceInfo = systemControlManager.GetCurrentSourceInfo();
        return systemControlManager.SetColorTemperature(val, flg);
    }

    public int getColorTemperature() {
        int[] sourceInfo = systemControlManager.GetCurrentSourceInfo();
        return systemControlManager.GetColorTemperature();
    }

    public boolean updataLogoBmp(String path) {
        return systemControlManager.updataLogoBmp(path);
    }

    /**
     * Each byte becomes two upper-case hex digits, with a zero added for values below 16; for
     * example {0x0A, (byte) 0xFF} gives "0AFF". An empty array gives "", and a null element throws
     * NullPointerException when it is unboxed.
     */
    public static String bytes2HexString(Byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * Always returns true. Failures inside the gain or offset writes are only logged, so the
     * caller cannot tell whether anything was applied.
     */
    public boolean valueSetting(int channel, int mode, int type, int R, int G, int B) {

        int num = 0;
        Log.e(TAG, "========valueSetting=======" + "channel:" + channel + "  mode:" + mode + "  type:" + type + "  R:" + R + "  G:" + G + "  B:" + B);

        // Mode 1 selects temperature 0, mode 2 selects 2 and mode 3 selects 1. Any other mode
        // leaves the temperature unchanged and num at 0. The channel argument is only logged.
        switch (mode) {
            case 1:
                num = SetColorTemperature(0, 1);
                break;
            case 2:
                num = SetColorTemperature(2, 1);
                break;
            case 3:
                num = SetColorTemperature(1, 1);
                break;
        }

        Log.d(TAG, "------------retNum: " + num);

        // Re-read after the switch so the values below go to the temperature just selected. For
        // example, mode 2 sets temperature 2 and tpmode becomes values()[2]. This lookup sits
        // outside the try blocks, so an out-of-range index throws to the caller.
        tpmode = SystemControlManager.color_temperature.values()[getInstance().getColorTemperature()];
        Log.d(TAG, "=========sourceInput:" + sourceInput + "  sigFmt:" + sigFmt + " transFmt:" + transFmt + "  " + tpmode);
        // Type 1 writes the three gains and type 2 the three offsets, each in red, green, blue
        // order. A failure stops the rest of that group, and any other type writes nothing.
        switch (type) {
            case 1: /*增益*/
                try {
                    systemControlManager.FactoryWhiteBalanceSetRedGain(sourceInput, sigFmt, transFmt, tpmode, R);
                    systemControlManager.FactoryWhiteBalanceSetGreenGain(sourceInput, sigFmt, transFmt, tpmode, G);
                    systemControlManager.FactoryWhiteBalanceSetBlueGain(sourceInput, sigFmt, transFmt, tpmode, B);
                } catch (Exception e) {
                    Log.d(TAG, "====设置出错=====" + e.toString());
                }
                break;
            case 2: /*偏移*/
                try {
                    systemControlManager.FactoryWhiteBalanceSetRedOffset(sourceInput, sigFmt, transFmt, tpmode, R);
                    systemControlManager.FactoryWhiteBalanceSetGreenOffset(sourceInput, sigFmt, transFmt, tpmode, G);
                    systemControlManager.FactoryWhiteBalanceSetBlueOffset(sourceInput, sigFmt, transFmt, tpmode, B);
                } catch (Exception e) {
                    Log.d(TAG, "====设置出错=====" + e.toString());
                }
                break;
        }
        return true;
    }

    /**
     * Sets red, green and blue gain to 128 for temperature indices 1, 2 and 0, in that order, and
     * leaves offsets and tpmode untouched. Each temperature has its own try, so a failure in one
     * group still lets the others run. Always returns true.
     */
    public boolean resetRGB() {
        try {
            systemControlManager.FactoryWhiteBalanceSetRedGain(sourceInput, sigFmt, transFmt, SystemControlManager.color_temperature.values()[1], 128);
            systemControlManager.FactoryWhiteBalanceSetGreenGain(sourceInput, sigFmt, transFmt, SystemControlManager.color_temperature.values()[1], 128);
            systemControlManager.FactoryWhiteBalanceSetBlueGain(sourceInput, sigFmt, transFmt, SystemControlManager.color_temperature.values()[1], 128);
        } catch (Exception e) {
            Log.d(TAG, "====设置出错=====" + e.toString());
        }

        try {
            systemControlManager.FactoryWhiteBalanceSetRedGain(sourceInput, sigFmt, transFmt, SystemControlManager.color_temperature.values()[2], 128);
            systemControlManager.FactoryWhiteBalanceSetGreenGain(sourceInput, sigFmt, transFmt, SystemControlManager.color_temperature.values()[2], 128);
            systemControlManager.FactoryWhiteBalanceSetBlueGain(sourceInput, sigFmt, transFmt, SystemControlManager.color_temperature.values()[2], 128);
        } catch (Exception e) {
            Log.d(TAG, "====设置出错=====" + e.toString());
        }

        try {
            systemControlManager.FactoryWhiteBalanceSetRedGain(sourceInput, sigFmt, transFmt, SystemControlManager.color_temperature.values()[0], 128);
            systemControlManager.FactoryWhiteBalanceSetGreenGain(sourceInput, sigFmt, transFmt, SystemControlManager.color_temperature.values()[0], 128);
            systemControlManager.FactoryWhiteBalanceSetBlueGain(sourceInput, sigFmt, transFmt, SystemControlManager.color_temperature.values()[0], 128);
        } catch (Exception e) {
            Log.d(TAG, "====设置出错=====" + e.toString());
        }

        return true;
    }

    /**
     * Writes only the one channel chosen by type: 1 uses R, 2 uses G, 3 uses B, and the other two
     * values are ignored. Any other type writes nothing, and the result is always true.
     */
    public boolean gainSetting(int type, int R, int G, int B) {

        tpmode = SystemControlManager.color_temperature.values()[getInstance().getColorTemperature()];
        Log.d(TAG, "=========gainSetting sourceInput:" + sourceInput + "  sigFmt:" + sigFmt + " transFmt:" + transFmt + "  " + tpmode);
        Log.e(TAG, "========valueSetting======" + "type:" + type + "  R:" + R + "  G:" + G + "  B:" + B
                + "    tpmode:" + SystemControlManager.color_temperature.values()[getInstance().getColorTemperature()]
                + "    ===" + tpmode);

        switch (type) {
            case 1: /*红*/
                try {
                    systemControlManager.FactoryWhiteBalanceSetRedGain(sourceInput, sigFmt, transFmt, tpmode, R);
                } catch (Exception e) {
                    Log.d(TAG, "====设置出错=====" + e.toString());
                }
                break;
            case 2: /*绿*/
                try {
                    systemControlManager.FactoryWhiteBalanceSetGreenGain(sourceInput, sigFmt, transFmt, tpmode, G);
                } catch (Exception e) {
                    Log.d(TAG, "====设置出错=====" + e.toString());
                }
                break;

            case 3: /*蓝*/
                try {
                    systemControlManager.FactoryWhiteBalanceSetBlueGain(sourceInput, sigFmt, transFmt, tpmode, B);
                } catch (Exception e) {
                    Log.d(TAG, "====设置出错=====" + e.toString());
                }
                break;
        }

        return true;
    }

    /*获取rgb颜色*/
    public int getRGBgain(int type) {
        // Returns the gain for type 1, 2 or 3 and 0 for any other type. Unlike the setters,
        // exceptions from the manager are not caught here.
        int result = 0;
        tpmode = SystemControlManager.color_temperature.values()[getInstance().getColorTemperature()];
        switch (type) {
            case 1: /*红*/
                result = systemControlManager.FactoryWhiteBalanceGetRedGain(sourceInput, sigFmt, transFmt, tpmode);
                break;
            case 2: /*绿*/
                result = systemControlManager.FactoryWhiteBalanceGetGreenGain(sourceInput, sigFmt, transFmt, tpmode);
                break;
            case 3: /*蓝*/
                result = systemControlManager.FactoryWhiteBalanceGetBlueGain(sourceInput, sigFmt, transFmt, tpmode);
                break;
        }
        return result;
    }

    /**
     * These picture setters pass a fixed 1 as the second argument, the same value valueSetting
     * passes as flg to SetColorTemperature. SetSharpness passes 1 twice, and each returns the
     * manager's int unchanged.
     */
    public int SetBrightness(int val) {
        return systemControlManager.SetBrightness(val, 1);
    }

    public int SetBacklight(int val) {
        return systemControlManager.SetBacklight(val, 1);
    }

    public int SetContrast(int val) {
        return systemControlManager.SetContrast(val, 1);
    }

    public int SetSaturation(int val) {
        return systemControlManager.SetSaturation(val, 1);
    }

    public int SetHue(int val) {
        return systemControlManager.SetHue(val, 1);
    }

    public int SetSharpness(int val) {
        return systemControlManager.SetSharpness(val, 1, 1);
    }



    /****************************************************************************************
     *                 以下是 MAC SN 相关的接口
     ****************************************************************************************/

    public void setMacAddress(String val, int[] data) {
        // Every space is removed before storing, so "00 11 22 33 44 55" is saved as
        // "001122334455". autoGammaFileControls(3) runs only after the property has been written.
        String macAddress = val.replaceAll(" ", "");
        SystemProperties.set("persist.sys.eth0_address", macAddress);
        TvControlManager.getInstance().autoGammaFileControls(3);
    }

    public String getMacAddress() {
        return SystemProperties.get("persist.sys.eth0_address");
    }

    /**
     * Stored exactly as given, without the space stripping used for the MAC, before
     * autoGammaFileControls(4) runs.
     */
    public void setSNAddress(String val) {
        SystemProperties.set("persist.sys.serialno", val);
        TvControlManager.getInstance().autoGammaFileControls(4);
    }

    public String getSNAddress() {
        return SystemProperties.get("persist.sys.serialno");
    }

    /**
     * Returns -1 whatever the GPIO call does, so the result carries no status.
     */
    public int setLedEnable(boolean ledenable) {
        TvControlManager.getInstance().handleGPIO("led", ledenable, 2);
        return -1;
    }

    /**
     * Stores the literal strings "true" or "false" and always returns 1.
     */
    public int setFactorySerialMode(boolean enable) {
        if (enable == true) {
            SystemProperties.set("persist.sys.factory_serialport", "true");
        } else {
            SystemProperties.set("persist.sys.factory_serialport", "false");
        }
        return 1;
    }

    /*启动一个APP的某一界面*/
    public void startAppActivity(Context context, String packageName, String className) {
        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, such as a service
        // context. A missing target is logged, and any other exception reaches the caller.
        Intent intent = new Intent();
        Log.d(TAG, "startAppActivity:" + className);
        intent.setClassName(packageName, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            Log.w(TAG, "No activity found :" + e1.toString());
        }
    }



    /************************* 设置系统时间*************************/

    public void setSystemTime(int year, int month, int day, int hour, int minute, int second) {
        // The fields are read in the device's default time zone, and the field set by each call
        // replaces the one read from the current time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // month is zero-based as Calendar expects (0 is January), the same convention
        // getSystemTime sends. Milliseconds keep their current value.
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        long when = c.getTimeInMillis();
        // Sets the clock only while the time in seconds fits in a signed 32-bit int; later times
        // are dropped without any signal to the caller.
        if (when / 1000 < Integer.MAX_VALUE) {
            SystemClock.setCurrentTimeMillis(when);
        }
    }

    /**
     * Reads the clock in the default time zone. The year is sent as an offset from 2000, so 2000+n
     * becomes n, and the month is zero-based, so January is 0.
     */
    public byte[] getSystemTime() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR) - 2000;
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        // Nine bytes: three fixed leading bytes, then year, month, day, hour, minute and second,
        // each cut to one byte.
        byte[] sendTime = {(byte) 0xAB, 0x0B, (byte) 0x90, (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second};
        return sendTime;
    }

    /**
     * Returns false when the key file is missing, empty or unreadable; otherwise it returns the
     * manager's write result. writeHdcpRX22Key follows the same pattern with its own file.
     */
    public boolean writeHdcpRX14Key() {
        String hdcpPath = "/vendor/etc/HDCPKEY14_0.bin";
        Log.d(TAG, "==========writeHdcpRX14Key=====--> " + hdcpPath);
        int[] data_hdcp = getFileDataInt(hdcpPath);
        return data_hdcp != null && systemControlManager.writeHdcpRX14Key(data_hdcp, data_hdcp.length);
    }

    public boolean writeHdcpRX22Key() {
        String hdcpPath = "/vendor/etc/HDCPKEY22_0.bin";
        Log.d(TAG, "==========writeHdcpRX22Key=====--> " + hdcpPath);
        int[] data_hdcp = getFileDataInt(hdcpPath);
        return data_hdcp != null && systemControlManager.writeHdcpRX22Key(data_hdcp, data_hdcp.length);
    }

    /**
     * A missing file reports length 0, so it returns null, as do an immediate end of stream and an
     * IOException. Buffer length equals file size, and a single read call fills it.
     */
    private int[] getFileDataInt(String sourcePath) {
        int size = (int) new File(sourcePath).length();
        if (size <= 0)
            return null;
        byte[] buffer = new byte[size];
        int[] intbuffer = new int[size];
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(sourcePath);
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inStream, size))
            {
                int rawInt = bufferedInputStream.read(buffer);
                if (rawInt == -1)
                    return null;
                bufferedInputStream.close();
                inStream.close();
                for (int i = 0; i < size; i++) {
                    // Bytes are sign-extended, so a file byte 0xFF is passed on as -1 and 0x7F as
                    // 127.
                    intbuffer[i] = buffer[i];
                }
                return intbuffer;
            } catch (Throwable throwable) {
                try {
                    inStream.close();
                } catch (Throwable throwable1) {
                    throwable.addSuppressed(throwable1);
                }
                throw throwable;
            } finally {
                inStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends gamma value 0 with the same fixed 1 as the second argument that the picture setters
     * use.
     */
    public void resetGammaValue() {
        Utils.SLog("==========resetGammaValue=====--> ");
        systemControlManager.SetGammaValue(0, 1);
    }

}
