/*
 * Holds process-wide factory-test state in static fields and, when the persist.sys.factorymode
 * property is true, starts the test environment. Start-up turns Wi-Fi on and scans, binds
 * SerialService through the shared conn, and builds the version frame. onCreate runs these steps
 * and sets isStart, so a later startSerial call skips them. startSerial relies on sContext, which
 * only onCreate sets. A static Handler rescans Wi-Fi every seven seconds to refresh wifi_level,
 * and other classes such as BaseActivity read and write the remaining fields through static
 * getters and setters.
 */
package com.dorsazo.factorymode;

import android.Manifest.permission;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.clientapi.PackageManagerModule;

import com.droidlogic.app.tv.TvControlManager;
import com.dorsazo.factorymode.custom.WifiBean;
import com.dorsazo.factorymode.serial_service.SerialService;
import com.dorsazo.factorymode.serial_service.command.ChangeTool;
import com.dorsazo.factorymode.serial_service.command.ModeSetting;
import com.dorsazo.factorymode.utils.SystemProperties;
import com.dorsazo.factorymode.utils.Utils;
import com.dorsazo.factorymode.wifi.AdolphWiFiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class App extends Application {
    private final static String TAG = "";
    public static  boolean debug = false;
    /**
     * Status code read by getTF_UsbStatus, which has branches for 1 to 4; 0 and any other value
     * take the final branch.
     */
    private static int isTFcard_USB = 0;
    /**
     * Set in onCreate; startSerial and getAppContext depend on that having happened first.
     */
    private static Context sContext;
    private static String mSystemVersion = null;
    private static String mWifiMac = null;
    public static  boolean mShowButtonMode = false; //用于展示按钮使用
    public static boolean macStatus = false;
    private static int wifi_level = 0;
    /**
     * Starts at -1; BaseActivity sets it to 0 when the power key is pressed.
     */
    public static byte factory_keyTest = -1;
    /**
     * Two-byte code of the last remote key recorded by BaseActivity.onKeyDown; some keys store an
     * empty array instead.
     */
    public static byte[] IR_code = {0X00,0X00};
    private static int curVolume = 25;
    /**
     * Filled by conn only after binding completes, which is asynchronous, so it is still null
     * right after bindService returns.
     */
    private static SerialService service = null;
    private static boolean isBind = false;
    /**
     * Emptied at the start of every setWifiTCLIPTVLevel call; getWIFIList returns this same list
     * object, not a copy.
     */
    private  static List<WifiBean> mWIFIList = new ArrayList<>();
    private static WifiManager mWifiManager;
    private static AdolphWiFiManager mAdolphWiFiManager;
    private AudioManager mAudioManager;
    private static byte[] mGammaCrc = null;
    /**
     * Built by setSystemSerialVersion; null until that has run.
     */
    private static byte[] mSerialVersion = null;
    private static boolean isStart = false;
    /**
     * Shared by onCreate and startSerial. On connect it unwraps the SerialService instance from
     * the MyBinder and stores it in App.service; on disconnect it only clears isBind and keeps the
     * old reference.
     */
    private static ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBind = true;
            SerialService.MyBinder myBinder = (SerialService.MyBinder)service;
            App.service = (SerialService) myBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBind = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        sContext = this;

        // MagicShell is installed before grantPermission, which hands its work to
        // MagicShellClient.runWhenReady.
        MagicShellClient.get().installMagicShell(this);
        grantPermission();

        Log.d(TAG,"============Start App=============");

        // Everything below runs only when the factory-mode property is true; otherwise the app
        // starts without Wi-Fi scanning or the serial service.
        if (SystemProperties.getBoolean("persist.sys.factorymode", false)) {
            Log.d(TAG,"============Start SerialService=============");
            isStart= true;
            mWifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            mAdolphWiFiManager = new AdolphWiFiManager(getApplicationContext());
            // Wi-Fi is switched on first so the scan started next, and the later wifi_level
            // refreshes, have results to read.
            if (!mAdolphWiFiManager.isWifiEnabled()) {
                mAdolphWiFiManager.openWiFi();
            }
            mAdolphWiFiManager.startScan();
            Intent it = new Intent(App.this, SerialService.class);
            it.putExtra("from","App");
            bindService(it, conn, Context.BIND_AUTO_CREATE);

            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Sets the system stream to index 6 with flags 0, so no volume UI is shown.
            mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,6,0);
            SystemProperties.set("persist.sys.debug","1");
            setSystemVersion();
            // Takes a first reading now; the message queued next repeats it after 5 s and then
            // every 7 s.
            setWifiTCLIPTVLevel("");
            mWifiLevelHandler.sendEmptyMessageDelayed(1, 5000);
            // Runs after setSystemVersion so the cached version string is already loaded.
            setSystemSerialVersion();

            if(App.isT963Device())
                TvControlManager.getInstance().handleGPIO("WIFI_RESET_SWITCH", true, 0x05);
        }

    }

    /**
     * Repeats the start-up from onCreate through sContext, leaving the volume unchanged, and does
     * nothing once isStart is true. Exceptions are logged and swallowed, so a failure part-way
     * leaves isStart true with only the earlier steps done.
     */
    public static void startSerial() {
        try {
            if (SystemProperties.getBoolean("persist.sys.factorymode", false) && (!isStart)) {
                Log.d(TAG, "============Start SerialService B=============");
                isStart = true;
                mWifiManager = (WifiManager) sContext
                        .getSystemService(Context.WIFI_SERVICE);
                mAdolphWiFiManager = new AdolphWiFiManager(sContext);
                if (!mAdolphWiFiManager.isWifiEnabled()) {
                    mAdolphWiFiManager.openWiFi();
                }
                mAdolphWiFiManager.startScan();
                Intent it = new Intent(sContext, SerialService.class);
                it.putExtra("from", "App");
                sContext.bindService(it, conn, Context.BIND_AUTO_CREATE);

                SystemProperties.set("persist.sys.debug", "1");
                setSystemVersion();
                setWifiTCLIPTVLevel("");
                mWifiLevelHandler.sendEmptyMessageDelayed(1, 5000);
                setSystemSerialVersion();

                if (App.isT963Device())
                    TvControlManager.getInstance().handleGPIO("WIFI_RESET_SWITCH", true, 0x05);
            }
        } catch (Exception e) {
            Log.e(TAG, "startSerial :" + e.toString());
        }
    }


    public static byte[] getIR_code() {
        return IR_code;
    }

    public static void setIR_code(byte[] code) {
        IR_code = code;
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static List<WifiBean> getWIFIList() {
        return mWIFIList;
    }

    public static String getMacStatus() {
        return macStatus ? "MAC":"";
    }

    public static void setMacStatus(boolean status) {
        macStatus = status;
    }

    /**
     * Only T963 devices query ModeSetting for the serial number; on other devices the initial
     * value is returned directly.
     */
    public static String getSN_Text() {
        String result = "";
        if (isT963Device()){
            String get_sn = ModeSetting.getInstance().getSNAddress();
            if (get_sn!=null&&get_sn!=""&& !get_sn.isEmpty()) {
                result = "";
            }else{
                result = "";
            }

        }
        return result;
    }

    public static int getCurVolume() {
        return curVolume;
    }

    public static void setCurVolume(int volume) {
        curVolume = volume;
    }

    public static  int getTFcard_USB() {
        return isTFcard_USB;
    }

    public static void setTFcard_USB(int status) {
        isTFcard_USB = status;
    }

    public  static void setSystemVersion() {
        mSystemVersion = SystemProperties.get("ro.build.version.incremental");
    }

    /**
     * Reads the build's incremental version lazily if setSystemVersion has not filled the cache
     * yet.
     */
    public static String getSystemVersion() {

        if ((mSystemVersion == null) || (mSystemVersion == ""))
            mSystemVersion = SystemProperties.get("ro.build.version.incremental");

        return mSystemVersion;
    }

    /**
     * Stores the MAC read from /sys/class/net/wlan0/address and logs the three helper readings
     * side by side.
     */
    public static void setWifiMac() {
        if (getAndroidHeightSixWifiMac() == null) {
            mWifiMac = getAndroidHeightSixWifiMac();
        } else {
            mWifiMac = getAndroidHeightSixWifiMac();
        }
        Utils.SLog("===============" + getAndroidLowerSixWifiMac() + "   " + getAndroidHeightSixWifiMac() + "    " + getMacFromHardware());
    }

    public static String getWifiMac() {
        return mWifiMac;
    }
    /**
     * Looks through all network interfaces for one named wlan0, ignoring case, and formats its
     * hardware address byte by byte. It returns null when there is no such interface, when it has
     * no address, or when enumeration throws.
     */
    private static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }
                StringBuilder res = new StringBuilder();
                for (byte b : macBytes) {
                    res.append(String.format("", b));
                }
                if (res.length() > 0) {
                    res.deleteCharAt(res.length() - 1);
                }
                return res.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getTF_UsbStatus() {
        int usbStatus = getTFcard_USB();

        if (usbStatus == 2)
            return "";
        else if (usbStatus == 1)
            return "";
        else if (usbStatus == 3)
            return "";
        else  if (usbStatus == 4)
            return "";
        else
            return "";

    }
    /**
     * Looks the interface up by name, falling back to wlan0. It returns defaultMac when the
     * interface or its address is missing, when formatting produced nothing, or on
     * SocketException. Otherwise it drops the final character and lower-cases the rest.
     */
    private static String getAndroidLowerSixWifiMac() {
        final String defaultMac = "";
        try {
            StringBuffer buf = new StringBuffer();
            NetworkInterface networkInterface = NetworkInterface.getByName("");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return defaultMac;
            }
            byte[] addr = networkInterface.getHardwareAddress();
            if (null == addr || addr.length <= 0) {
                return defaultMac;
            }
            for (byte b : addr) {
                buf.append(String.format("", b));
            }
            if (buf.length() <= 0) {
                return defaultMac;
            }
            buf.deleteCharAt(buf.length() - 1);
            return buf.toString().toLowerCase();
        } catch (SocketException e) {
            e.printStackTrace();
            return defaultMac;
        }
    }

    /**
     * Reads the whole file in 1024-char chunks and joins them into one string.
     */
    private static String loadFileAsString(String filePath) throws IOException {
        StringBuilder fileData = new StringBuilder(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * A sysfs address line is 17 characters (six hex pairs and five colons) followed by a newline,
     * so substring(0, 17) keeps just the address, upper-cased. An IOException yields the empty
     * string. A file shorter than 17 characters makes substring throw, and that exception leaves
     * this method.
     */
    private static String getAndroidHeightSixWifiMac() {
        try {
            return loadFileAsString("/sys/class/net/wlan0/address")
                    .toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "get wifi mac failed in android version than six, " + e);
        }
        return "";
    }

    /**
     * Runtime permissions exist from API 23, so older systems return at once. Once MagicShell is
     * ready, each listed permission is granted only when PackageManager reports it as not granted,
     * so permissions already held are skipped.
     */
    private void grantPermission() {
        if (Build.VERSION.SDK_INT<23)
            return;

        MagicShellClient.runWhenReady(new Runnable() {
            @Override
            public void run() {
                String[] listPermission = new String[] {
                        permission.WRITE_EXTERNAL_STORAGE,
                        permission.ACCESS_FINE_LOCATION,
                        permission.ACCESS_COARSE_LOCATION,
                        permission.ACCESS_WIFI_STATE,
                        permission.READ_PHONE_STATE,
                        permission.READ_EXTERNAL_STORAGE,
                        permission.INTERNET,
                };
                PackageManager packageManager = getPackageManager();
                String packageName = getPackageName();
                for (String permissionName : listPermission) {
                    if (packageManager.checkPermission(permissionName, packageName) != PackageManager.PERMISSION_GRANTED) {
                        // user 0 is the system user
                        PackageManagerModule.get().grantRuntimePermission(packageName, permissionName, 0);
                    }
                }
            }
        });
    }

    /**
     * Message 1 refreshes wifi_level and re-queues itself after 7 s, so after the first send at
     * start-up the refresh repeats for the life of the process; other message codes are ignored.
     */
    static Handler mWifiLevelHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    setWifiTCLIPTVLevel("");
                    mWifiLevelHandler.sendEmptyMessageDelayed(1, 7000);
                    break;
            }
        }
    };

    /**
     * Clears mWIFIList, starts a new scan and reads the latest available results, since the scan
     * just started runs asynchronously. It turns the RSSI of each result with a matching SSID into
     * a 0 to 4 level; when several match, the last one wins. Without a WifiManager only the list
     * is cleared and wifi_level keeps its value.
     */
    private static void setWifiTCLIPTVLevel(String wifiName){
        boolean haswifi = false;
        if( mWIFIList != null){
            mWIFIList.clear();
        }
        if (mWifiManager != null) {
            mWifiManager.startScan();
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if (wifiName.equals(scanResult.SSID)|| "".equals(scanResult.SSID)) {
                    int level=scanResult.level;
                    // Bands are strict at both ends. For example, -45 dBm gives 4, -60 gives 3,
                    // -75 gives 2 and -90 gives 1. Values exactly on a boundary (-50, -70, -80)
                    // give 0, as do values at or below -100 and 0 or above.
                    if (level > -50 && level < 0) {
                        level = 4;
                    }
                    else if (level > -70 && level < -50) {
                        level = 3;
                    }
                    else if (level > -80 && level < -70) {
                        level = 2;
                    }
                    else if (level > -100 && level < -80) {
                        level = 1;
                    }
                    else {
                        level = 0;
                    }
                    wifi_level = level;
                    haswifi = true;
                    Utils.SLog("[SDX] wifiName :" + scanResult.SSID + "   wifi_level:" + wifi_level);

                }
            }

            // When no result matches, the level is reset to 0 instead of keeping the old reading.
            if (!haswifi){
                wifi_level = 0;
                Utils.SLog("[SDX]  wifi_level :" + 0);
            }

        }
    }

    public static int getWIFI_level() {
        return wifi_level;
    }

    public static byte getfactory_keyTest() {
        return factory_keyTest;
    }

    public static void setfactory_keyTest(byte mark) {
        factory_keyTest = mark;
    }

    /**
     * Builds a frame of 0xAB, a length byte and 0x58, then one byte per version character,
     * converted through ChangeTool.parseAscii and HexToByte. The length byte is the character
     * count plus 5: a 10-character version gives a 13-byte array whose second byte is 15, and the
     * byte cast wraps, so 251 characters give 0. Any exception stops the conversion and leaves the
     * remaining bytes at 0.
     */
    public static void setSystemSerialVersion() {

        if ((mSystemVersion == null) || (mSystemVersion == ""))
            mSystemVersion = SystemProperties.get("ro.build.version.incremental");

        int versionLength = mSystemVersion.length();
        mSerialVersion = new byte[versionLength + 3];
        mSerialVersion[0] = (byte)0xAB;
        mSerialVersion[1] = (byte)(versionLength + 5);
        mSerialVersion[2] = (byte)0x58;
        try {
            for (int i = 0; i < mSystemVersion.length(); i++)
                mSerialVersion[i + 3] = ChangeTool.HexToByte(ChangeTool.parseAscii(String.valueOf(mSystemVersion.charAt(i))));
        }catch (Exception e) {
        }
    }

    public static byte[] getSystemSerialVersion() {
        return mSerialVersion ;
    }


    /**
     * Returns the array exactly as it was stored; null until setmGammaCrc is called.
     */
    public static byte[] getmGammaCrc() {
        return mGammaCrc;
    }

    public static void setmGammaCrc(byte[] gamma) {
        mGammaCrc =gamma;
    }


    public static boolean isHi3751V351Device(){
        return Build.DEVICE.contains("")||Build.DEVICE.contains("") || Build.DEVICE.contains("");
    }
    /**
     * Exact, case-sensitive match of ro.product.model against three model names. onCreate,
     * startSerial and getSN_Text use it to run T963-only steps.
     */
    public static boolean isT963Device(){
        return SystemProperties.get("ro.product.model").equals("SHOWTOP_T963")
                ||SystemProperties.get("ro.product.model").equals("Dorsazo_T963")
                ||SystemProperties.get("ro.product.model").equals("Dorsazo_T963_Test");
    }

}
