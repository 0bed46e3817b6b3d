package ashy.earl.magicshell.module;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

interface IWifiManagerModule {
    List<WifiConfiguration> getPrivilegedConfiguredNetworks();
    boolean removeNetwork(int netId);
    WifiInfo getConnectionInfo();
    boolean setWifiApConfiguration(in WifiConfiguration wifiConfig);
    boolean setWifiApEnabled(in WifiConfiguration wifiConfig, boolean enabled);
    WifiConfiguration getWifiApConfiguration();
    int getWifiApEnabledState();
}
