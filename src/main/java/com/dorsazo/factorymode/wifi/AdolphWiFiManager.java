/*
 * Wraps the Wi-Fi and connectivity system services, both taken from the application context, to
 * switch Wi-Fi on, scan, read results and test which network is connected. The static helper cuts
 * scan results to one per SSID and needs no instance. The connection check needs both the current
 * WifiInfo and the Wi-Fi NetworkInfo.
 */
package com.dorsazo.factorymode.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Thin front end to WifiManager for the Wi-Fi stress screen and the boot scan. */
public class AdolphWiFiManager {
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    public AdolphWiFiManager(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean openWiFi() {
        // Reports whether the enable request was accepted; the radio comes up later, so
        // isWifiEnabled may still be false right after this returns.
        return mWifiManager.setWifiEnabled(true);
    }

    public boolean startScan() {
        return mWifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    /** Keeps one result per SSID, the strongest, in the order the SSIDs first appear. */
    public static List<ScanResult> excludeRepetition(List<ScanResult> results) {
        Map<String, ScanResult> map = new LinkedHashMap<>();
        for (ScanResult result : results) {
            ScanResult kept = map.get(result.SSID);
            // Strictly greater keeps the earlier result on a tie; for [A -70, B -60, A -50] the
            // output is [A -50, B -60], and A stays first because replacing a LinkedHashMap value
            // keeps its position.
            if (kept == null || result.level > kept.level) {
                map.put(result.SSID, result);
            }
        }
        return new ArrayList<>(map.values());
    }

    /** True when Wi-Fi is connected to the network named ssid. */
    public boolean isConnectedBySSID(Context context, String ssid) {
        WifiInfo info = getWifiInfo();
        NetworkInfo networkInfo = getNetworkInfo();
        // A missing info, or a network that is not connected, gives false before any SSID is
        // compared.
        if (info == null || networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        // WifiInfo quotes an SSID that is valid UTF-8.
        return ("\"" + ssid + "\"").equals(info.getSSID()) || ssid.equals(info.getSSID());
    }

    public WifiInfo getWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public NetworkInfo getNetworkInfo() {
        return mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }
}
