/*
 * Wraps a remote network-management service behind a process-wide singleton. Queries and interface
 * up/down calls go straight to the current binder proxy in mModule, and they return false when the
 * proxy is absent or the call throws. Events travel the other way through one observer stub. That
 * stub is registered with the service only while the local listener list is non-empty. Each
 * observer callback is re-posted to the main message loop, where a static closure unpacks its
 * arguments and hands them to every listener. mListenerRegisted tracks the remote registration;
 * add/remove listener and onServiceChangeLocked keep it in step with the list and the service's
 * availability.
 */
package ashy.earl.magicshell.clientapi;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.util.ModifyList;
import ashy.earl.magicshell.IMagicShellService;
import ashy.earl.magicshell.module.INetworkManagementEventObserver;
import ashy.earl.magicshell.module.INetworkManagementModule;

/**
 * Client wrapper for {@link INetworkManagementModule}.
 *
 */
public class NetworkManagementModule extends ClientModule<INetworkManagementModule> {

    /**
     * Version sent with every registerObserver call, from both addListener and
     * onServiceChangeLocked.
     */
    private static final int CLIENT_VERSION = 2;

    /**
     * Volatile so that the unlocked first check in get() sees a fully constructed instance, which
     * double-checked locking depends on.
     */
    private static volatile NetworkManagementModule sSelf;

    /**
     * Captured once at construction. Every observer callback is posted here, so listeners run on
     * this loop's thread rather than on the binder thread that delivered the event.
     */
    private final MessageLoop mMainLoop;

    /**
     * Local listeners. Whether this list has entries decides whether mObserver should be
     * registered with the service.
     */
    private ModifyList<NetworkManagementListener> mListeners;
    /**
     * True only after a registerObserver call has succeeded and no unregister or service loss has
     * followed. While it is false, the next addListener or service reconnect tries to register
     * again.
     */
    private boolean mListenerRegisted;

    private NetworkManagementModule() {
        super("network-management", false);
        mMainLoop = App.getMainLoop();
        mListeners = new ModifyList<NetworkManagementListener>();

        // Make sure we register with the client system
        MagicShellClient.get().registerModule(this);
    }

    /**
     * Gets a singleton instance of the module.
     */
    public static NetworkManagementModule get() {
        // Fast path without locking once the singleton exists.
        if (sSelf != null) {
            return sSelf;
        }

        // Find and initialize the local instance of the module.
        synchronized (NetworkManagementModule.class) {
            // Re-checked under the class lock so that two callers racing past the first check
            // still create only one instance.
            if (sSelf == null) {
                sSelf = new NetworkManagementModule();
            }
        }
        return sSelf;
    }

    @Override
    protected INetworkManagementModule asInterfaceLocked(IBinder obj) {
        // Turns the raw binder from the shell service into the typed proxy that the other methods
        // call through mModule.
        return INetworkManagementModule.Stub.asInterface(obj);
    }

    @Override
    protected void onServiceChangeLocked(IMagicShellService service) {
        // With no service or no module proxy, the registration is treated as lost. No unregister
        // is attempted because there is nothing to call it on.
        if (service == null || mModule == null) {
            mListenerRegisted = false;
        } else {
            // Re-registers only if listeners are waiting. For example, after a service restart
            // with two listeners, the observer is registered once. With none, registration is left
            // to the next addListener. A RemoteException leaves the flag false.
            if (mListeners.size() > 0) {
                try {
                    mModule.registerObserver(mObserver, CLIENT_VERSION);
                    mListenerRegisted = true;
                } catch (RemoteException e) {
                    mListenerRegisted = false;
                }
            }
        }
    }

    /**
     * @see INetworkManagementModule#getEnableState
     */
    public boolean getEnableState(String iface) {
        // mModule is read once into a local, so a service change after the null check cannot turn
        // the later call into a null dereference.
        INetworkManagementModule svc = mModule;
        if (svc == null) {
            logError("getEnableState", "service not available!", null);
            return false;
        }

        // A RemoteException leaves this false, so callers cannot tell a failed call from a
        // disabled interface.
        boolean enabled = false;
        try {
            enabled =  svc.getEnableState(iface);
        } catch (RemoteException e) {
            // Result stays false.
        }
        return enabled;
    }

    /**
     * @see INetworkManagementModule#getLinkState
     */
    public boolean getLinkState(String iface) {
        INetworkManagementModule svc = mModule;
        if (svc == null) {
            logError("getLinkState", "service not available!", null);
            return false;
        }

        // As in getEnableState, false here means either link down or a failed remote call.
        boolean linkUp = false;
        try {
            linkUp =  svc.getLinkState(iface);
        } catch (RemoteException e) {
            // Result stays false.
        }
        return linkUp;
    }

    /**
     * @see INetworkManagementModule#setInterfaceUp
     * @see INetworkManagementModule#setInterfaceDown
     */
    public boolean setInterfaceState(String iface, boolean upOrDown) {
        INetworkManagementModule svc = mModule;
        if (svc == null) {
            logError("setInterfaceState", "service not available!", null);
            return false;
        }

        boolean result = false;
        try {
            // true calls setInterfaceUp, false calls setInterfaceDown. Either service result is
            // returned as is, and a RemoteException yields false.
            if (upOrDown) {
                result =  svc.setInterfaceUp(iface);
            } else {
                result =  svc.setInterfaceDown(iface);
            }
        } catch (RemoteException e) {
            // Result stays false.
        }
        return result;
    }

    /**
     * Adds the specified listener to the module.
     *
     * @param listener The non-null listener to add.
     * @return True on success, otherwise false;
     */
    public boolean addListener(NetworkManagementListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }

        INetworkManagementModule svc;

        // Added before the service check. A false return therefore still leaves the listener in
        // the list, and it starts receiving events once onServiceChangeLocked sees a live service
        // with listeners present.
        mListeners.add(listener);

        svc = mModule;
        if (svc == null) {
            logError("addListener", "service not available!", null);
            return false;
        }

        // See if we need to register ourselves with the service
        if (!mListeners.isEmpty() && !mListenerRegisted) {
            try {
                svc.registerObserver(mObserver, CLIENT_VERSION);
                mListenerRegisted = true;
            } catch (RemoteException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the specified listener from the module.
     *
     * @param listener The non-null listener to remove.
     * @return True on success, otherwise false;
     */
    public boolean removeListener(NetworkManagementListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }

        INetworkManagementModule svc;

        // Removed before the service check, so even a false return means this listener gets no
        // further events.
        mListeners.remove(listener);

        svc = mModule;
        if (svc == null) {
            logError("removeListener", "service not available!", null);
            return false;
        }

        // See if we need to unregister ourselves with the service
        if (mListeners.isEmpty() && mListenerRegisted) {
            mListenerRegisted = false;
            try {
                svc.unregisterObserver(mObserver);
            } catch (RemoteException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Static closure bound by the observer stub. Its run method takes the iface and boxed Boolean
     * out of Params2 and calls the private method of the same name on the target instance.
     */
    private static final Method2_0<NetworkManagementModule, Void, String, Boolean>
    interfaceStatusChanged =
            new Method2_0<NetworkManagementModule, Void, String, Boolean>(
            NetworkManagementModule.class, "interfaceStatusChanged") {

        @Override
        public Void run(NetworkManagementModule target,
        Params2<String, Boolean> params) {
            target.interfaceStatusChanged(params.p1, u(params.p2));
            return null;
        }
    };

    /**
     * Runs on the main loop. It returns at once when no listeners remain, for example after
     * removeListener ran between the post and this call. Otherwise it hands iface and up to each
     * listener.
     */
    private void interfaceStatusChanged(String iface, boolean up) {
        if (mListeners.isEmpty()) {
            return;
        }

        for (NetworkManagementListener listener : mListeners) {
            listener.interfaceStatusChanged(iface, up);
        }
    }

    /**
     * Same unpacking pattern as interfaceStatusChanged, for physical link changes.
     */
    private static final Method2_0<NetworkManagementModule, Void, String, Boolean>
    interfaceLinkStateChanged =
            new Method2_0<NetworkManagementModule, Void, String, Boolean>(
            NetworkManagementModule.class, "interfaceLinkStateChanged") {

        @Override
        public Void run(NetworkManagementModule target,
        Params2<String, Boolean> params) {
            target.interfaceLinkStateChanged(params.p1, u(params.p2));
            return null;
        }
    };

    /**
     * Main-loop side of link-state events, passed to each listener unchanged.
     */
    private void interfaceLinkStateChanged(String iface, boolean up) {
        if (mListeners.isEmpty()) {
            return;
        }

        for (NetworkManagementListener listener : mListeners) {
            listener.interfaceLinkStateChanged(iface, up);
        }
    }

    /**
     * Single-argument closure: Params1 carries only the interface name.
     */
    private static final Method1_0<NetworkManagementModule, Void, String>
    interfaceAdded =
            new Method1_0<NetworkManagementModule, Void, String>(
            NetworkManagementModule.class, "interfaceAdded") {

        @Override
        public Void run(NetworkManagementModule target,
        Params1<String> params) {
            target.interfaceAdded(params.p1);
            return null;
        }
    };

    /**
     * Main-loop side of interface additions. The early return skips the loop when nothing is
     * listening.
     */
    private void interfaceAdded(String iface) {
        if (mListeners.isEmpty()) {
            return;
        }

        for (NetworkManagementListener listener : mListeners) {
            listener.interfaceAdded(iface);
        }
    }

    /**
     * Closure for interface removal, bound and posted by the observer stub.
     */
    private static final Method1_0<NetworkManagementModule, Void, String>
    interfaceRemoved =
            new Method1_0<NetworkManagementModule, Void, String>(
            NetworkManagementModule.class, "interfaceRemoved") {

        @Override
        public Void run(NetworkManagementModule target,
        Params1<String> params) {
            target.interfaceRemoved(params.p1);
            return null;
        }
    };

    /**
     * Passes the removed interface's name to each listener.
     */
    private void interfaceRemoved(String iface) {
        if (mListeners.isEmpty()) {
            return;
        }

        for (NetworkManagementListener listener : mListeners) {
            listener.interfaceRemoved(iface);
        }
    }

    /**
     * Closure carrying the iface and LinkAddress pair for address updates.
     */
    private static final Method2_0<NetworkManagementModule, Void, String, LinkAddress>
    addressUpdated =
            new Method2_0<NetworkManagementModule, Void, String, LinkAddress>(
            NetworkManagementModule.class, "addressUpdated") {

        @Override
        public Void run(NetworkManagementModule target,
        Params2<String, LinkAddress> params) {
            target.addressUpdated(params.p1, params.p2);
            return null;
        }
    };

    /**
     * The LinkAddress received from the service is passed to each listener as the same object.
     */
    private void addressUpdated(String iface, LinkAddress address) {
        if (mListeners.isEmpty()) {
            return;
        }

        for (NetworkManagementListener listener : mListeners) {
            listener.addressUpdated(iface, address);
        }
    }

    /**
     * Closure for address removal, with the same parameter shape as addressUpdated.
     */
    private static final Method2_0<NetworkManagementModule, Void, String, LinkAddress>
    addressRemoved =
            new Method2_0<NetworkManagementModule, Void, String, LinkAddress>(
            NetworkManagementModule.class, "addressRemoved") {

        @Override
        public Void run(NetworkManagementModule target,
        Params2<String, LinkAddress> params) {
            target.addressRemoved(params.p1, params.p2);
            return null;
        }
    };

    /**
     * Passes the interface and removed address to each listener.
     */
    private void addressRemoved(String iface, LinkAddress address) {
        if (mListeners.isEmpty()) {
            return;
        }

        for (NetworkManagementListener listener : mListeners) {
            listener.addressRemoved(iface, address);
        }
    }

    /**
     * Closure carrying a single RouteInfo for removed routes.
     */
    private static final Method1_0<NetworkManagementModule, Void, RouteInfo>
    routeRemoved =
            new Method1_0<NetworkManagementModule, Void, RouteInfo>(
            NetworkManagementModule.class, "routeRemoved") {

        @Override
        public Void run(NetworkManagementModule target,
        Params1<RouteInfo> params) {
            target.routeRemoved(params.p1);
            return null;
        }
    };

    /**
     * Main-loop side of route removal.
     */
    private void routeRemoved(RouteInfo routeInfo) {
        if (mListeners.isEmpty()) {
            return;
        }

        for (NetworkManagementListener listener : mListeners) {
            listener.routeRemoved(routeInfo);
        }
    }

    /**
     * Closure carrying a single RouteInfo for added or updated routes.
     */
    private static final Method1_0<NetworkManagementModule, Void, RouteInfo>
    routeUpdated =
            new Method1_0<NetworkManagementModule, Void, RouteInfo>(
            NetworkManagementModule.class, "routeUpdated") {

        @Override
        public Void run(NetworkManagementModule target,
        Params1<RouteInfo> params) {
            target.routeUpdated(params.p1);
            return null;
        }
    };

    /**
     * Main-loop side of route updates. It is the last of the eight dispatch methods, each paired
     * with one observer callback.
     */
    private void routeUpdated(RouteInfo routeInfo) {
        if (mListeners.isEmpty()) {
            return;
        }

        for (NetworkManagementListener listener : mListeners) {
            listener.routeUpdated(routeInfo);
        }
    }

    /**
     * Binder-side receiver registered with the service. Each method binds the matching static
     * closure to this instance and its arguments, then posts it to mMainLoop. No listener code
     * runs on the binder thread, and the listener list is only walked from the main loop.
     */
    private final INetworkManagementEventObserver.Stub mObserver =
            new INetworkManagementEventObserver.Stub() {

        // Both booleans are autoboxed into the bound parameters here and unboxed again when the
        // closure runs.
        public void interfaceStatusChanged(String iface, boolean up) {
            mMainLoop.postTask(Earl.bind(NetworkManagementModule.interfaceStatusChanged,
                    NetworkManagementModule.this, iface, up));
        }

        public void interfaceLinkStateChanged(String iface, boolean up) {
            mMainLoop.postTask(Earl.bind(NetworkManagementModule.interfaceLinkStateChanged,
                    NetworkManagementModule.this, iface, up));
        }

        public void interfaceAdded(String iface) {
            mMainLoop.postTask(Earl.bind(NetworkManagementModule.interfaceAdded,
                    NetworkManagementModule.this, iface));
        }

        public void interfaceRemoved(String iface) {
            mMainLoop.postTask(Earl.bind(NetworkManagementModule.interfaceRemoved,
                    NetworkManagementModule.this, iface));
        }

        // The LinkAddress is passed through as received and reaches listeners only when the posted
        // task runs.
        public void addressUpdated(String iface, LinkAddress address) {
            mMainLoop.postTask(Earl.bind(NetworkManagementModule.addressUpdated,
                    NetworkManagementModule.this, iface, address));
        }

        public void addressRemoved(String iface, LinkAddress address) {
            mMainLoop.postTask(Earl.bind(NetworkManagementModule.addressRemoved,
                    NetworkManagementModule.this, iface, address));
        }

        public void routeRemoved(RouteInfo routeInfo) {
            mMainLoop.postTask(Earl.bind(NetworkManagementModule.routeRemoved,
                    NetworkManagementModule.this, routeInfo));
        }

        // Route callbacks carry no interface name; listeners get only the RouteInfo.
        public void routeUpdated(RouteInfo routeInfo) {
            mMainLoop.postTask(Earl.bind(NetworkManagementModule.routeUpdated,
                    NetworkManagementModule.this, routeInfo));
        }
    };

    /**
     * An interface for observing network management changes.
     *
     */
    public interface NetworkManagementListener {
        /**
         * Interface configuration status has changed.
         *
         * @param iface The interface.
         * @param up True if the change is up, otherwise false.
         */
        public void interfaceStatusChanged(String iface, boolean up);

        /**
         * Interface physical link status has changed.
         *
         * @param iface The interface.
         * @param up True if the link is up, otherwise false.
         */
        public void interfaceLinkStateChanged(String iface, boolean up);

        /**
         * Called when a network interface is added.
         *
         * @param iface The interface that was added.
         */
        public void interfaceAdded(String iface);

        /**
         * Called when a network interfaces is removed.
         *
         * @param iface The removed interface's name.
         */
        public void interfaceRemoved(String iface);

        /**
         * Called when a network interface gets or changes its address.
         *
         * @param iface The interface that changed.
         * @param address The new address.
         */
        public void addressUpdated(String iface, LinkAddress address);

        /**
         * Called when a network interface removes an address.
         *
         * @param iface The interface that changed.
         * @param address The address that was removed.
         */
        public void addressRemoved(String iface, LinkAddress address);

        /**
         * Called when a route is removed.
         *
         * @param routeInfo The route that was deleted.
         */
        public void routeRemoved(RouteInfo routeInfo);

        /**
         * Called when a route is added or updated.
         *
         * @param routeInfo The route that was added or updated.
         */
        public void routeUpdated(RouteInfo routeInfo);
    }

    /**
     * Simple implementation of {@link NetworkManagementListener}.
     *
     */
    public static class SimpleNetworkManagementListener
            implements NetworkManagementListener {

        /**
         * Every callback in this class is empty. A subclass can override only the events it cares
         * about and ignore the rest.
         */
        @Override
        public void interfaceStatusChanged(String iface, boolean up) { }

        @Override
        public void interfaceLinkStateChanged(String iface, boolean up) { }

        @Override
        public void interfaceAdded(String iface) { }

        @Override
        public void interfaceRemoved(String iface) { }

        @Override
        public void addressUpdated(String iface, LinkAddress address) { }

        @Override
        public void addressRemoved(String iface, LinkAddress address) { }

        @Override
        public void routeRemoved(RouteInfo routeInfo) { }

        @Override
        public void routeUpdated(RouteInfo routeInfo) { }
    }
}
