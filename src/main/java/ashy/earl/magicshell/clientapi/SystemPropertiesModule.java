/*
 * A lazily created singleton binds the "system-properties" binder, and set forwards one key and
 * value to it. An unavailable module or a failed binder call is logged and reported as false.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.module.ISystemPropertiesModule;

/**
 * Client for the "system-properties" module: sets system properties with the host's rights.
 */
public class SystemPropertiesModule extends ClientModule<ISystemPropertiesModule> {
    private static volatile SystemPropertiesModule sSelf;

    /**
     * The volatile field and the second null check under the class lock give one instance even
     * when threads race here.
     */
    public static SystemPropertiesModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (SystemPropertiesModule.class) {
            if (sSelf == null) {
                sSelf = new SystemPropertiesModule();
            }
        }
        return sSelf;
    }

    private SystemPropertiesModule() {
        super("system-properties");
    }

    @Override
    protected ISystemPropertiesModule asInterfaceLocked(IBinder binder) {
        return ISystemPropertiesModule.Stub.asInterface(binder);
    }

    public boolean set(String key, String value) {
        // A single read of mModule keeps the null check and the call on the same proxy.
        final ISystemPropertiesModule module = mModule;
        if (module == null) {
            logError("set", "service not available!", null);
            return false;
        }
        try {
            return module.set(key, value);
        } catch (RemoteException e) {
            logError("set", null, e);
        }
        return false;
    }
}
