/*
 * Gives each module client a volatile, nullable handle to its AIDL interface. MagicShellClient
 * drives setServiceLocked, which asks the service for the binder registered under mName, converts
 * it with the subclass's asInterfaceLocked, publishes the result in mModule and only then calls
 * onServiceChangeLocked.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.magicshell.IMagicShellService;

/**
 * Base of every module client. MagicShellClient hands each registered module its binder, looked
 * up by name on the service, whenever the service connects or is lost.
 *
 * @param <I> the module's AIDL interface.
 */
public abstract class ClientModule<I extends IInterface> {
    private static final String TAG = "ShellClient";
    protected final String mName;
    /**
     * The module's interface, or null while the service is missing or has no such module.
     */
    protected volatile I mModule;

    /**
     * Registers at once, so if the service is already connected the subclass's asInterfaceLocked
     * and onServiceChangeLocked run before the subclass constructor has set its own fields.
     */
    protected ClientModule(String name) {
        this(name, true);
    }

    /**
     * With register false, the subclass calls MagicShellClient.get().registerModule(this) itself
     * once its own fields are set, since onServiceChangeLocked may run during registration.
     */
    protected ClientModule(String name, boolean register) {
        mName = name;
        if (register) {
            MagicShellClient.get().registerModule(this);
        }
    }

    protected abstract I asInterfaceLocked(IBinder binder);

    /**
     * Called under the MagicShellClient lock with the new service, or null when it is lost.
     * mModule is already set.
     */
    protected void onServiceChangeLocked(IMagicShellService service) {
    }

    /**
     * Called on the binder thread as soon as the service dies.
     */
    protected void onServiceDiedBinderThread() {
    }

    /**
     * Called by MagicShellClient under its lock.
     */
    void setServiceLocked(IMagicShellService service) {
        // Stays null for a null service, a missing module or a RemoteException, so every failure
        // publishes null rather than the previous interface.
        I module = null;
        if (service != null) {
            try {
                IBinder binder = service.getModule(mName);
                if (binder != null) {
                    module = asInterfaceLocked(binder);
                }
            } catch (RemoteException e) {
                logError("getModule", null, e);
            }
        }
        // Written before the hook so onServiceChangeLocked sees the new value; volatile lets
        // callers outside the lock read it.
        mModule = module;
        onServiceChangeLocked(service);
    }

    /**
     * Logs and returns false when the service is not connected or older than minVersion.
     */
    protected boolean checkModuleVersion(String method, int minVersion) {
        final int version = MagicShellClient.get().getVersion();
        // MagicShellClient holds 0 while disconnected; with minVersion 3, version 2 fails here and
        // version 3 passes.
        if (version <= 0) {
            logError(method, "service not available!", null);
            return false;
        }
        if (version < minVersion) {
            logError(method, "need service version " + minVersion + ", current: " + version, null);
            return false;
        }
        return true;
    }

    protected void logError(String method, String msg, Throwable e) {
        // Example: mName "m", method "run" and a null msg log "m - run error", with e's stack
        // trace when e is given.
        Log.e(TAG, mName + " - " + method + " error" + (msg == null ? "" : " - " + msg), e);
    }
}
