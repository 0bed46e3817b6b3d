// Stand-in for the vendor SDK class com.droidlogic.app.SystemControlManager (Amlogic picture and
// white-balance service client), written from the app's callers (ModeSetting). It keeps in memory
// what it is told: the colour temperature, picture values, white-balance gains and offsets per
// source, signal format, transfer format and colour temperature, the gamma value, the logo path and
// the HDCP keys. There is no panel here, so nothing is applied.
package com.droidlogic.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps every setting in memory as a lazily created singleton whose current source never changes
 * from HDMI1, 1080p60, 2D. Picture values are therefore all stored under the prefix "5/" (HDMI1's
 * ordinal), and read back as 0 until set. White-balance gains and offsets are stored under a key
 * joining the enum names of source, signal format, transfer format and colour temperature with the
 * value name; a cell never written reads back as 128. The isSave and isEnable arguments are
 * ignored, every int setter returns 0, and the logo and HDCP writers return true.
 */
public class SystemControlManager {

    /** Input sources; the app indexes values() with 0..17. */
    public enum SourceInput {
        TV, AV1, AV2, YPBPR1, YPBPR2, HDMI1, HDMI2, HDMI3, HDMI4, VGA,
        MPEG, DTV, SVIDEO, IPTV, DUMMY, SPDIF, ADTV, AUX, ARC
    }

    /** Signal formats, looked up by their code with valueOf(int). */
    public enum SignalFmt {
        NULL(0),
        HDMI_1920X1080P_60HZ(1),
        HDMI_3840X2160P_60HZ(2);

        private final int mValue;

        SignalFmt(int value) {
            mValue = value;
        }

        /** An unknown code gives NULL rather than throwing. */
        public static SignalFmt valueOf(int value) {
            for (SignalFmt fmt : values()) {
                if (fmt.mValue == value) {
                    return fmt;
                }
            }
            return NULL;
        }
    }

    /** Transfer (2D/3D) formats; the app indexes values(). */
    public enum TransFmt {
        TFMT_2D, TFMT_3D_LR, TFMT_3D_TB
    }

    /** Colour temperatures by index: 0 normal, 1 warm, 2 cold. */
    public enum color_temperature {
        COLOR_TEMP_STANDARD, COLOR_TEMP_WARM, COLOR_TEMP_COLD
    }

    /** Gain reported for a white-balance cell nobody has written yet. */
    private static final int DEFAULT_GAIN = 128;

    private static SystemControlManager sInstance;

    // The current source: HDMI1, a 1080p60 signal, 2D.
    private final int[] mSourceInfo = {SourceInput.HDMI1.ordinal(), SignalFmt.HDMI_1920X1080P_60HZ.mValue,
            TransFmt.TFMT_2D.ordinal()};
    private int mColorTemperature = 0;
    private final Map<String, Integer> mPicture = new HashMap<>();
    private final Map<String, Integer> mWhiteBalance = new HashMap<>();
    private int mGammaValue;
    private String mLogoPath;
    private int[] mHdcpRX14Key;
    private int[] mHdcpRX22Key;

    public static synchronized SystemControlManager getInstance() {
        if (sInstance == null) {
            sInstance = new SystemControlManager();
        }
        return sInstance;
    }

    /** [0] source, [1] signal format code, [2] transfer format. */
    public synchronized int[] GetCurrentSourceInfo() {
        return mSourceInfo.clone();
    }

    public synchronized int GetColorTemperature() {
        return mColorTemperature;
    }

    public synchronized int SetColorTemperature(int value, int isSave) {
        mColorTemperature = value;
        return 0;
    }

    public synchronized boolean updataLogoBmp(String path) {
        mLogoPath = path;
        return true;
    }

    public int SetBrightness(int value, int isSave) {
        return setPicture("brightness", value);
    }

    public int SetBacklight(int value, int isSave) {
        return setPicture("backlight", value);
    }

    public int SetContrast(int value, int isSave) {
        return setPicture("contrast", value);
    }

    public int SetSaturation(int value, int isSave) {
        return setPicture("saturation", value);
    }

    public int SetHue(int value, int isSave) {
        return setPicture("hue", value);
    }

    public int SetSharpness(int value, int isEnable, int isSave) {
        return setPicture("sharpness", value);
    }

    /** Read-back of the picture values of the current source (0 before any set). */
    public int GetSaturation() {
        return getPicture("saturation");
    }

    public int GetHue() {
        return getPicture("hue");
    }

    public int GetSharpness() {
        return getPicture("sharpness");
    }

    private synchronized int getPicture(String name) {
        Integer value = mPicture.get(mSourceInfo[0] + "/" + name);
        return value != null ? value : 0;
    }

    /** Read-back of the last logo path given to updataLogoBmp. */
    public synchronized String getLogoPath() {
        return mLogoPath;
    }

    public int GetBrightness() {
        return getPicture("brightness");
    }

    public int GetBacklight() {
        return getPicture("backlight");
    }

    public int GetContrast() {
        return getPicture("contrast");
    }

    /** Picture values are kept per current source. */
    private synchronized int setPicture(String name, int value) {
        mPicture.put(mSourceInfo[0] + "/" + name, value);
        return 0;
    }

    public synchronized int SetGammaValue(int value, int isSave) {
        mGammaValue = value;
        return 0;
    }

    public synchronized boolean writeHdcpRX14Key(int[] data, int length) {
        mHdcpRX14Key = java.util.Arrays.copyOf(data, length);
        return true;
    }

    public synchronized boolean writeHdcpRX22Key(int[] data, int length) {
        mHdcpRX22Key = java.util.Arrays.copyOf(data, length);
        return true;
    }

    public int FactoryWhiteBalanceSetRedGain(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp, int value) {
        return setWhiteBalance(source, fmt, trans, temp, "redGain", value);
    }

    public int FactoryWhiteBalanceSetGreenGain(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp, int value) {
        return setWhiteBalance(source, fmt, trans, temp, "greenGain", value);
    }

    public int FactoryWhiteBalanceSetBlueGain(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp, int value) {
        return setWhiteBalance(source, fmt, trans, temp, "blueGain", value);
    }

    public int FactoryWhiteBalanceSetRedOffset(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp, int value) {
        return setWhiteBalance(source, fmt, trans, temp, "redOffset", value);
    }

    public int FactoryWhiteBalanceSetGreenOffset(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp, int value) {
        return setWhiteBalance(source, fmt, trans, temp, "greenOffset", value);
    }

    public int FactoryWhiteBalanceSetBlueOffset(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp, int value) {
        return setWhiteBalance(source, fmt, trans, temp, "blueOffset", value);
    }

    public int FactoryWhiteBalanceGetRedGain(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp) {
        return getWhiteBalance(source, fmt, trans, temp, "redGain");
    }

    public int FactoryWhiteBalanceGetGreenGain(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp) {
        return getWhiteBalance(source, fmt, trans, temp, "greenGain");
    }

    public int FactoryWhiteBalanceGetBlueGain(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp) {
        return getWhiteBalance(source, fmt, trans, temp, "blueGain");
    }

    public int FactoryWhiteBalanceGetRedOffset(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp) {
        return getWhiteBalance(source, fmt, trans, temp, "redOffset");
    }

    public int FactoryWhiteBalanceGetGreenOffset(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp) {
        return getWhiteBalance(source, fmt, trans, temp, "greenOffset");
    }

    public int FactoryWhiteBalanceGetBlueOffset(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp) {
        return getWhiteBalance(source, fmt, trans, temp, "blueOffset");
    }

    private static String key(SourceInput source, SignalFmt fmt, TransFmt trans, color_temperature temp,
            String name) {
        return source + "/" + fmt + "/" + trans + "/" + temp + "/" + name;
    }

    private synchronized int setWhiteBalance(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp, String name, int value) {
        mWhiteBalance.put(key(source, fmt, trans, temp, name), value);
        return 0;
    }

    private synchronized int getWhiteBalance(SourceInput source, SignalFmt fmt, TransFmt trans,
            color_temperature temp, String name) {
        Integer value = mWhiteBalance.get(key(source, fmt, trans, temp, name));
        return value != null ? value : DEFAULT_GAIN;
    }
}
