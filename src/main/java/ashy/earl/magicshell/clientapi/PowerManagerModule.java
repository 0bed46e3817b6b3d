/*
 * Forwards power operations (reboot, shutdown, crash, sleep and wake) to the "power" remote module
 * through its binder interface. A lazily created singleton from get() holds the interface in
 * mModule, which the base class fills from a binder through asInterfaceLocked. Each call reads
 * mModule once and returns false when it is null. A RemoteException is logged and turned into
 * false, so callers only ever see a boolean. The sleep and wake calls also pass a version check
 * before calling out.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IPowerManagerModule;

public class PowerManagerModule extends ClientModule<IPowerManagerModule> {
    private static volatile PowerManagerModule sSelf;

    private PowerManagerModule() {
        super("power");
    }

    /**
     * Double-checked locking: the volatile read of sSelf skips the lock once it is set. The second
     * null check inside the lock keeps two racing threads from building two instances.
     */
    public static PowerManagerModule get() {
        PowerManagerModule self = sSelf;
        if (self != null) {
            return self;
        }

        synchronized (PowerManagerModule.class) {
            if (sSelf == null) {
                sSelf = new PowerManagerModule();
            }
        }
        return sSelf;
    }

    @Override
    protected IPowerManagerModule asInterfaceLocked(IBinder binder) {
        return IPowerManagerModule.Stub.asInterface(binder);
    }


    public boolean reboot(boolean isForce, String mode, boolean isOnlyArmCore) {
        // Copying mModule into a local means a concurrent service change cannot null it between
        // the check and the call.
        IPowerManagerModule module = mModule;
        if (module  == null) {
            logError("reboot", "service not available!", null);
            return false;
        }
        try {
            return module.reboot(isForce, mode, isOnlyArmCore);
        } catch (RemoteException e) {
            logError("reboot", null, e);
            return false;
        }
    }

    public boolean shutdown(boolean confirm, boolean wait) {
        IPowerManagerModule module = mModule;
        if (module == null) {
            logError("shutdown", "service not available!", null);
            return false;
        }
        try {
            return module.shutdown(confirm, wait);
        } catch (RemoteException e) {
            logError("shutdown", null, e);
            return false;
        }
    }

    public boolean shutdown(boolean confirm, String reason, boolean wait) {
        IPowerManagerModule module = mModule;
        if (module == null) {
            logError("shutdown", "service not available!", null);
            return false;
        }
        try {
            return module.shutdown(confirm, wait);
        } catch (RemoteException e) {
            logError("shutdown", null, e);
            return false;
        }
    }

    public boolean crash(String message) {
        IPowerManagerModule module = mModule;
        if (module == null) {
            logError("crash", "service not available!", null);
            return false;
        }
        try {
            return module.crash(message);
        } catch (RemoteException e) {
            logError("crash", null, e);
            return false;
        }
    }

    /**
     * suspend os
     * @return true for success
     */
    public boolean goToSleep(long time, int reason, int flags) {
        IPowerManagerModule module = mModule;
        if (module == null)  {
            logError("goToSleep", "service not available!", null);
            return false;
        }

        // Runs after the null check; if checkModuleVersion rejects 79, the method returns false
        // without making the remote call.
        if (!checkModuleVersion("goToSleep", 79)) {
            return false;
        }

        try {
            // The client name goToSleep maps to the remote method gotoSleep, and its boolean
            // result is returned unchanged.
            return module.gotoSleep(time, reason, flags);
        } catch (RemoteException e) {
            logError("goToSleep", null, e);
            return false;
        }
    }

    /**
     * wake up os
     * @return true for success
     */
    public boolean wakeUp(long time, String details, String opPackageName){
        IPowerManagerModule module = mModule;
        if (module == null)  {
            logError("wakeUp", "service not available!", null);
            return false;
        }

        // Same order as goToSleep: the null check comes first, then the version check against 79,
        // and only then the remote call.
        if (!checkModuleVersion("wakeUp", 79)) {
            return false;
        }

        try {
            return module.wakeUp(time, details, opPackageName);
        } catch (RemoteException e) {
            logError("wakeUp", null, e);
            return false;
        }
    }
}
