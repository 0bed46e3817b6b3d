/*
 * Singleton proxy for the remote "app-widget" module, whose only operation binds a widget id to a
 * provider. Both public overloads funnel into bindAppWidgetIdIfAllowed. It needs module version 15
 * and a connected service, and returns false otherwise or when the remote call fails.
 */
package ashy.earl.magicshell.clientapi;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IAppWidgetManagerModule;

public class AppWidgetManagerModule extends ClientModule<IAppWidgetManagerModule> {
    private static volatile AppWidgetManagerModule sSelf;

    public static AppWidgetManagerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (AlarmManagerModule.class) {
            if (sSelf == null) {
                sSelf = new AppWidgetManagerModule();
            }
        }
        return sSelf;
    }
    private AppWidgetManagerModule() {
        super("app-widget");
    }

    @Override
    protected IAppWidgetManagerModule asInterfaceLocked(IBinder binder) {
        return IAppWidgetManagerModule.Stub.asInterface(binder);
    }

    public boolean bindAppWidgetId(int appWidgetId, ComponentName provider) {
        // Same as the three-argument form with null options.
        return bindAppWidgetId(appWidgetId, provider, null);
    }

    public boolean bindAppWidgetId(int appWidgetId, ComponentName provider, Bundle options) {
        return bindAppWidgetIdIfAllowed(appWidgetId, provider, options);
    }

    private boolean bindAppWidgetIdIfAllowed(int appWidgetId, ComponentName provider, Bundle options) {
        // Here the version check runs before the service check, the reverse of the order used in
        // ActivityManagerModule.
        if (!checkModuleVersion("bindAppWidgetIdIfAllowed", 15)) {
            return false;
        }

        final IAppWidgetManagerModule module = mModule;
        if (module == null) {
            logError("bindAppWidgetIdIfAllowed", "service not available!", null);
            return false;
        }

        try {
            // null and 0 are passed as the first and third remote arguments; only the id, provider
            // and options come from the caller.
            return module.bindAppWidgetId(null, appWidgetId, 0,
                    provider, options);
        } catch (RemoteException e) {
            logError("bindAppWidgetIdIfAllowed", null, e);
            return false;
        }
    }
}
