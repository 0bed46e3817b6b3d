package ashy.earl.magicshell.module;

import android.net.LinkAddress;
import android.net.RouteInfo;

oneway interface INetworkManagementEventObserver {
    void interfaceStatusChanged(String iface, boolean up);
    void interfaceLinkStateChanged(String iface, boolean up);
    void interfaceAdded(String iface);
    void interfaceRemoved(String iface);
    void addressUpdated(String iface, in LinkAddress address);
    void addressRemoved(String iface, in LinkAddress address);
    void routeRemoved(in RouteInfo route);
    void routeUpdated(in RouteInfo route);
}
