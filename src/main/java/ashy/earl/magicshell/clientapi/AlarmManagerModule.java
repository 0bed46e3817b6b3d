/*
 * Lazily created singleton proxy for the remote "alarm" module, exposing setTime and setTimeZone.
 * Each returns the remote result, or false after logging when the service is unavailable or the
 * remote call throws RemoteException.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IAlarmManagerModule;

public class AlarmManagerModule extends ClientModule<IAlarmManagerModule> {
    private static volatile AlarmManagerModule sSelf;

    /**
     * Double-checked lazy creation; the volatile sSelf lets the unlocked first read see a complete
     * object.
     */
    public static AlarmManagerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (AlarmManagerModule.class) {
            if (sSelf == null) {
                sSelf = new AlarmManagerModule();
            }
        }
        return sSelf;
    }
    private AlarmManagerModule() {
        super("alarm");
    }

    @Override
    protected IAlarmManagerModule asInterfaceLocked(IBinder binder) {
        return IAlarmManagerModule.Stub.asInterface(binder);
    }

    public boolean setTime(long millis) {
        // Read once, so the reference that was null-checked is the one called.
        final IAlarmManagerModule module = mModule;
        if (module == null) {
            logError("setTime", "service not available!", null);
            return false;
        }
        try {
            return module.setTime(millis);
        } catch (RemoteException e) {
            logError("setTime", null, e);
        }
        return false;
    }

    public boolean setTimeZone(String timeZone) {
        final IAlarmManagerModule module = mModule;
        if (module == null) {
            logError("setTimeZone", "service not available!", null);
            return false;
        }

        try {
            return module.setTimeZone(timeZone);
        } catch (RemoteException e) {
            logError("setTimeZone", null, e);
        }
        return false;
    }
}
