/*
 * An AccessPoint is built from a ScanResult with its SSID and signal. update replaces the signal
 * with the live RSSI and records the network state, which isConnected and compareTo read. getLevel
 * turns the RSSI into the 0..4 level shown in the Wi-Fi list.
 */
package com.dorsazo.factorymode.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

/**
 * One network of a scan. Sorted with the connected network first, then by signal, strongest
 * first, then by SSID.
 */
public class AccessPoint implements Comparable<AccessPoint> {
    public String ssid;
    private int mRssi;
    private NetworkInfo mNetworkInfo;

    public AccessPoint(Context context, ScanResult result) {
        ssid = result.SSID;
        mRssi = result.level;
    }

    /** Takes the live signal of the connected network. */
    public void update(WifiInfo info, NetworkInfo networkInfo) {
        mRssi = info.getRssi();
        // A point never passed to update keeps a null NetworkInfo and so is never connected.
        mNetworkInfo = networkInfo;
    }

    public boolean isConnected() {
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }

    /** Signal level 0..4, by the dBm bands WifiPressureActivity.getWifiList uses. */
    public int getLevel() {
        // For example, -60 dBm falls in the second band and gives 3, and -85 gives 1.
        if (mRssi > -50 && mRssi < 0) {
            return 4;
        } else if (mRssi > -70 && mRssi < -50) {
            return 3;
        } else if (mRssi > -80 && mRssi < -70) {
            return 2;
        } else if (mRssi > -100 && mRssi < -80) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compareTo(AccessPoint other) {
        if (isConnected() != other.isConnected()) {
            // A connected point sorts before any other.
            return isConnected() ? -1 : 1;
        }
        if (mRssi != other.mRssi) {
            // Higher RSSI comes first: -40 sorts before -60, because the other's larger value
            // returns 1 for this point.
            return other.mRssi > mRssi ? 1 : -1;
        }
        // Ties fall to the SSID, ignoring case.
        return ssid.compareToIgnoreCase(other.ssid);
    }
}
