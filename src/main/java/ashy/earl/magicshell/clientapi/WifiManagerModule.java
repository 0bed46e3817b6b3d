/*
 * Client-side wrapper that forwards Wi-Fi and hotspot requests to a remote IWifiManagerModule
 * obtained through ClientModule, plus constants that mirror WifiManager's actions, extras and
 * states. A single lazily created instance is shared through get(). Each forwarding method may
 * first check a minimum module version and then copies mModule into a local. When the module is
 * absent or the remote call throws RemoteException, it logs and returns a neutral value (null,
 * false or 0); otherwise it returns the service's answer. Two static helpers instead query a
 * WifiManager that the caller supplies.
 */
package ashy.earl.magicshell.clientapi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IWifiManagerModule;

import java.util.List;

/**
 * 代理 WifiManager 相关功能
 */
@SuppressWarnings("unused")
public class WifiManagerModule extends ClientModule<IWifiManagerModule> {
    public static final String BATCHED_SCAN_RESULTS_AVAILABLE_ACTION = "android.net.wifi.BATCHED_RESULTS";
    public static final int CHANGE_REASON_ADDED = 0;
    public static final int CHANGE_REASON_CONFIG_CHANGE = 2;
    public static final int CHANGE_REASON_REMOVED = 1;
    public static final String CONFIGURED_NETWORKS_CHANGED_ACTION = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";
    public static final int DATA_ACTIVITY_IN = 1;
    public static final int DATA_ACTIVITY_INOUT = 3;
    public static final int DATA_ACTIVITY_NONE = 0;
    public static final int DATA_ACTIVITY_NOTIFICATION = 1;
    public static final int DATA_ACTIVITY_OUT = 2;
    public static final boolean DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED = false;
    public static final String EXTRA_CHANGE_REASON = "changeReason";
    public static final String EXTRA_LINK_PROPERTIES = "linkProperties";
    public static final String EXTRA_MULTIPLE_NETWORKS_CHANGED = "multipleChanges";
    public static final String EXTRA_NETWORK_CAPABILITIES = "networkCapabilities";
    public static final String EXTRA_PREVIOUS_WIFI_AP_STATE = "previous_wifi_state";
    public static final String EXTRA_SCAN_AVAILABLE = "scan_enabled";
    public static final String EXTRA_WIFI_AP_FAILURE_REASON = "wifi_ap_error_code";
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    public static final String EXTRA_WIFI_CONFIGURATION = "wifiConfiguration";
    public static final String EXTRA_WIFI_CREDENTIAL_EVENT_TYPE = "et";
    public static final String EXTRA_WIFI_CREDENTIAL_SSID = "ssid";
    public static final String LINK_CONFIGURATION_CHANGED_ACTION = "android.net.wifi.LINK_CONFIGURATION_CHANGED";

    /**
     * RSSI (Received Signal Strength Indicator)
     * An indicator of the signal level at the receiver as received from an AP
     */
    public static final int RSSI_LEVELS = 5;

    public static final int SAP_START_FAILURE_GENERAL = 0;
    public static final int SAP_START_FAILURE_NO_CHANNEL = 1;
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * The hotspot states run from 10 to 14, so the 0 that getWifiApState() returns on failure
     * never collides with any of them.
     */
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_FAILED = 14;
    public static final String WIFI_CREDENTIAL_CHANGED_ACTION = "android.net.wifi.WIFI_CREDENTIAL_CHANGED";
    public static final int WIFI_CREDENTIAL_FORGOT = 1;
    public static final int WIFI_CREDENTIAL_SAVED = 0;
    public static final int WIFI_FREQUENCY_BAND_2GHZ = 2;
    public static final int WIFI_FREQUENCY_BAND_5GHZ = 1;
    public static final int WIFI_FREQUENCY_BAND_AUTO = 0;
    public static final String WIFI_SCAN_AVAILABLE = "wifi_scan_available";

    /**
     * Declared volatile so the unsynchronized read in get() sees a fully constructed instance
     * published by another thread.
     */
    private static volatile WifiManagerModule sSelf;

    private WifiManagerModule() {
        super("wifi");
    }

    @Override
    protected IWifiManagerModule asInterfaceLocked(IBinder binder) {
        return IWifiManagerModule.Stub.asInterface(binder);
    }

    /**
     * Double-checked locking: the fast path returns the existing instance without a lock.
     * Otherwise the second null check, made while holding the lock on IWifiManagerModule.class,
     * ensures that two racing first callers still create only one instance.
     */
    public static WifiManagerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (IWifiManagerModule.class) {
            if (sSelf == null) {
                sSelf = new WifiManagerModule();
            }
        }
        return sSelf;
    }

    @SuppressWarnings("RiskyApi")
    public boolean save(WifiConfiguration config, WifiManager.ActionListener listener) {
        return false;
    }

    /**
     * Queries the caller's own WifiManager directly rather than the remote module, so it depends
     * on neither mModule nor the module version.
     */
    public static int getWifiApState(WifiManager wifiManager) {
        return wifiManager.getWifiApState();
    }

    /**
     * True only for state 13 (enabled); enabling (12) and disabling (10) both count as not
     * enabled.
     */
    public static boolean isWifiApEnabled(WifiManager wifiManager) {
        return getWifiApState(wifiManager) == WIFI_AP_STATE_ENABLED;
    }

    public List<WifiConfiguration> getPrivilegedConfiguredNetworks() {
        // Reading mModule once into a local means the null check and the call below use the same
        // reference even if the field changes meanwhile.
        IWifiManagerModule module = mModule;
        if (module == null) {
            logError("getPrivilegedConfiguredNetworks", "service not available!", null);
            // Null here means no service, and a RemoteException below also yields null, so the
            // result alone does not tell the two apart.
            return null;
        }

        try {
            return module.getPrivilegedConfiguredNetworks();
        } catch (RemoteException e) {
            logError("getPrivilegedConfiguredNetworks", null, e);
            return null;
        }
    }

    /**
     * Returns false for a missing service, a RemoteException, or a false answer from the service;
     * netId is passed through unchecked.
     */
    public boolean removeNetwork(int netId) {
        IWifiManagerModule module = mModule;
        if (module == null) {
            logError("removeNetwork", "service not available!", null);
            return false;
        }

        try {
            return module.removeNetwork(netId);
        } catch (RemoteException e) {
            logError("removeNetwork", null, e);
        }

        return false;
    }

    public WifiInfo getConnectionInfo() {
        // Requires module version 29; an older module yields null before mModule is even read.
        if (!checkModuleVersion("getConnectionInfo", 29)) {
            return null;
        }

        IWifiManagerModule module = mModule;
        if (module == null) {
            logError("removeNetwork", "service not available!", null);
            return null;
        }

        try {
            return module.getConnectionInfo();
        } catch (RemoteException e) {
            logError("removeNetwork", null, e);
        }

        return null;
    }

    public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
        // Hotspot configuration calls need module version 56 or later; below that, false is
        // returned without contacting the service.
        if (!checkModuleVersion("setWifiApConfiguration", 56)) {
            return false;
        }

        IWifiManagerModule module = mModule;
        if (module == null) {
            logError("setWifiApConfiguration", "service not available!", null);
            return false;
        }

        try {
            return module.setWifiApConfiguration(wifiConfig);
        } catch (RemoteException e) {
            logError("setWifiApConfiguration", null, e);
        }

        return false;
    }

    /**
     * Sends wifiConfig and the on/off flag together in one remote call; the result is the
     * service's boolean, or false on any failure path.
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        if (!checkModuleVersion("setWifiApConfiguration", 56)) {
            return false;
        }

        IWifiManagerModule module = mModule;
        if (module == null) {
            logError("setWifiApEnabled", "service not available!", null);
            return false;
        }

        try {
            return module.setWifiApEnabled(wifiConfig, enabled);
        } catch (RemoteException e) {
            logError("setWifiApEnabled", null, e);
        }

        return false;
    }

    /**
     * Returns null when the version is below 56, the service is absent, or the remote call fails.
     */
    public WifiConfiguration getWifiApConfiguration() {
        if (!checkModuleVersion("getWifiApConfiguration", 56)) {
            return null;
        }

        IWifiManagerModule module = mModule;
        if (module == null) {
            logError("getWifiApConfiguration", "service not available!", null);
            return null;
        }

        try {
            return module.getWifiApConfiguration();
        } catch (RemoteException e) {
            logError("getWifiApConfiguration", null, e);
        }

        return null;
    }

    /**
     * Gets the Wi-Fi AP state from the service, or 0 if it can't be queried.
     */
    public int getWifiApState() {
        // Unlike the static getWifiApState(WifiManager), this goes through the remote module and
        // is subject to its version gate of 56.
        if (!checkModuleVersion("getWifiApConfiguration", 56)) {
            return 0;
        }

        IWifiManagerModule module = mModule;
        if (module == null) {
            logError("getWifiApConfiguration", "service not available!", null);
            return 0;
        }

        try {
            return module.getWifiApEnabledState();
        } catch (RemoteException e) {
            logError("getWifiApConfiguration", null, e);
        }

        return 0;
    }
}
