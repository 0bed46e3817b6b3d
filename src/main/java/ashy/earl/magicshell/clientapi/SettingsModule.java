/*
 * A lazily created singleton binds the "settings" binder through asInterfaceLocked, and put
 * forwards one key and value to the remote module. Every failure is logged and turned into false,
 * so callers see only a success flag.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.module.ISettingsModule;
import ashy.earl.magicshell.module.SettingConfig;

/**
 * Client for the "settings" module: writes System, Secure or Global settings.
 */
public class SettingsModule extends ClientModule<ISettingsModule> {
    private static volatile SettingsModule sSelf;

    /**
     * Double-checked locking: the volatile field lets the unlocked fast path see a fully built
     * instance, and the lock ensures only one is created.
     */
    public static SettingsModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (SettingsModule.class) {
            if (sSelf == null) {
                sSelf = new SettingsModule();
            }
        }
        return sSelf;
    }

    private SettingsModule() {
        super("settings");
    }

    @Override
    protected ISettingsModule asInterfaceLocked(IBinder binder) {
        return ISettingsModule.Stub.asInterface(binder);
    }

    /**
     * @param table SettingConfig.TABLE_SYSTEM, TABLE_SECURE or TABLE_GLOBAL.
     */
    public boolean put(@SettingConfig.Table int table, String key, String value) {
        // mModule is read once into a local, so the null check and the call use the same proxy
        // even if the field is swapped meanwhile.
        final ISettingsModule module = mModule;
        if (module == null) {
            logError("put", "service not available!", null);
            return false;
        }
        try {
            // The remote result is passed back as is; false also covers no service and a
            // RemoteException.
            return module.put(table, key, value);
        } catch (RemoteException e) {
            logError("put", null, e);
        }
        return false;
    }
}
