/*
 * Client-side wrapper that forwards screen-rotation requests to a remote IWindowManagerModule,
 * shared as one lazily created instance through get(). Each method reads mModule once. It logs and
 * returns a failure value when the module is absent or the call throws RemoteException, and
 * otherwise returns the service's result.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.module.IWindowManagerModule;

@SuppressWarnings("unused")
public class WindowManagerModule extends ClientModule<IWindowManagerModule> {
    private static volatile WindowManagerModule sSelf;

    private WindowManagerModule() {
        super("window");
    }

    /**
     * Double-checked locking on the volatile sSelf; the second check under the class lock keeps
     * racing first callers to a single instance.
     */
    public static WindowManagerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (WindowManagerModule.class) {
            if (sSelf == null) {
                sSelf = new WindowManagerModule();
            }
        }
        return sSelf;
    }

    @Override
    protected IWindowManagerModule asInterfaceLocked(IBinder binder) {
        return IWindowManagerModule.Stub.asInterface(binder);
    }

    /**
     * 冻结屏幕方向，不根据设备方向调整方向
     * @param rotation 冻结到哪个屏幕方向
     */
    public boolean freezeRotation(int rotation) {
        // False means the service was absent, the call failed, or the service itself returned
        // false.
        IWindowManagerModule module = mModule;
        if (module == null) {
            logError("freezeRotation", "service not available!", null);
            return false;
        }

        try {
            return module.freezeRotation(rotation);
        } catch (RemoteException e) {
            logError("freezeRotation", null, e);
        }

        return false;
    }

    /**
     * 解除冻结屏幕方向，根据设备方向调整方向
     */
    public boolean thawRotation() {
        IWindowManagerModule module = mModule;
        if (module == null) {
            logError("thawRotation", "service not available!", null);
            return false;
        }

        try {
            return module.thawRotation();
        } catch (RemoteException e) {
            logError("thawRotation", null, e);
        }

        return false;
    }

    /**
     * 获取系统当前的屏幕方向
     */
    public int getRotation() {
        // Here -1 signals failure: a module older than version 30, no service, or a
        // RemoteException.
        if (!checkModuleVersion("getRotation", 30)) {
            return -1;
        }

        IWindowManagerModule module = mModule;
        if (module == null) {
            logError("getRotation", "service not available!", null);
            return -1;
        }

        try {
            return module.getRotation();
        } catch (RemoteException e) {
            logError("thawRotation", null, e);
        }

        return -1;
    }
}
