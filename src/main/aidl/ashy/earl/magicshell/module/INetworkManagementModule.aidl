package ashy.earl.magicshell.module;

import ashy.earl.magicshell.module.INetworkManagementEventObserver;

interface INetworkManagementModule {
    void registerObserver(INetworkManagementEventObserver observer, int clientVersion);
    void unregisterObserver(INetworkManagementEventObserver observer);
    boolean getEnableState(String iface);
    boolean getLinkState(String iface);
    boolean setInterfaceUp(String iface);
    boolean setInterfaceDown(String iface);
}
