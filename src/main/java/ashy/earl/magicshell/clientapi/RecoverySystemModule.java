/*
 * Client wrapper for the "recovery" remote module, which wipes user data and installs, processes
 * and schedules update packages. It is a lazily built singleton whose mModule interface the base
 * class supplies via asInterfaceLocked. Package files are sent as canonical path strings, so an
 * IOException while resolving the path is logged and reported as false, just like a
 * RemoteException. processPackage also hands the remote side a ProgressStub binder. That stub
 * posts each progress callback onto a MessageLoop before it reaches the caller's listener.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.magicshell.module.IRecoverySystemModule;
import ashy.earl.magicshell.module.IRecoverySystemProgressListener;

import java.io.File;
import java.io.IOException;

public class RecoverySystemModule extends ClientModule<IRecoverySystemModule> {
    private static volatile RecoverySystemModule sSelf;

    /**
     * Option strings passed in the array argument of installPackage2: USE_LOW_LEVEL_REBOOT is used
     * by installPackageLowReboot and USE_PROCESSED by the two-argument installPackage.
     */
    private final static String USE_LOW_LEVEL_REBOOT = "low-level-reboot";
    private final static String USE_PROCESSED = "processed";

    private RecoverySystemModule() {
        super("recovery");
    }

    /**
     * Same double-checked locking as the other client modules: a volatile fast path, then a second
     * null check under the class lock.
     */
    public static RecoverySystemModule get() {
        RecoverySystemModule self = sSelf;
        if (self != null) {
            return self;
        }

        synchronized (RecoverySystemModule.class) {
            if (sSelf == null) {
                sSelf = new RecoverySystemModule();
            }
        }
        return sSelf;
    }


    @Override
    protected IRecoverySystemModule asInterfaceLocked(IBinder binder) {
        return IRecoverySystemModule.Stub.asInterface(binder);
    }

    public boolean rebootWipeUserData(boolean shutdown, String reason) {
        IRecoverySystemModule module = mModule;
        if (module == null) {
            logError("rebootWipeUserData", "service not available!", null);
            return false;
        }

        try {
            // The remote call returns nothing to forward, so getting past it without an exception
            // counts as success.
            module.rebootWipeUserData(shutdown, reason);
            return true;
        } catch (RemoteException e) {
            logError("rebootWipeUserData", null, e);
            return false;
        }
    }

    public boolean installPackage(File packageFile) {
        IRecoverySystemModule module = mModule;
        if (module == null) {
            logError("installPackage", "service not available!", null);
            return false;
        }

        try {
            // getCanonicalPath resolves relative parts and symlinks before the path is sent, and
            // it can throw the IOException caught below.
            module.installPackage(packageFile.getCanonicalPath());
            return true;
        } catch (RemoteException e) {
            logError("installPackage", null, e);
            return false;
        } catch (IOException e) {
            logError("installPackage", null, e);
            return false;
        }
    }

    public boolean installPackageLowReboot(File packageFile) {
        // The version check runs before mModule is read here; if checkModuleVersion rejects 24,
        // false is returned without touching the module.
        if (!checkModuleVersion("installPackageLowReboot", 24)) {
            return false;
        }

        IRecoverySystemModule module = mModule;
        if (module == null) {
            logError("installPackageLowReboot", "service not available!", null);
            return false;
        }

        try {
            module.installPackage2(packageFile.getCanonicalPath(), new String[] {USE_LOW_LEVEL_REBOOT});
            return true;
        } catch (RemoteException e) {
            logError("installPackageLowReboot", null, e);
            return false;
        } catch (IOException e) {
            logError("installPackageLowReboot", null, e);
            return false;
        }
    }

    public boolean installPackage(File packageFile, boolean isProcessed) {
        // Requires module version 27. The "processed" option is passed to installPackage2 only
        // when isProcessed is set.
        if (!checkModuleVersion("installPackage", 27)) {
            return false;
        }

        IRecoverySystemModule module = mModule;
        if (module == null) {
            logError("installPackage", "service not available!", null);
            return false;
        }

        try {
            module.installPackage2(packageFile.getCanonicalPath(),
                    isProcessed ? new String[] {USE_PROCESSED} : new String[0]);
            return true;
        } catch (RemoteException e) {
            logError("installPackage", null, e);
            return false;
        } catch (IOException e) {
            logError("installPackage", null, e);
            return false;
        }
    }

    public boolean processPackage(File packageFile, ProgressListener listener) {
        // Passing a null loop makes ProgressStub fall back to MessageLoop.current(), the loop of
        // the thread calling processPackage.
        return processPackage(packageFile, listener, null);
    }

    public boolean processPackage(File packageFile, ProgressListener listener, MessageLoop callbackLoop) {
        if (!checkModuleVersion("processPackage", 27)) {
            return false;
        }

        IRecoverySystemModule module = mModule;
        if (module == null) {
            logError("processPackage", "service not available!", null);
            return false;
        }

        // The stub is built on the calling thread, so a fallback to MessageLoop.current() captures
        // this thread's loop.
        IRecoverySystemProgressListener progressStub = new ProgressStub(listener, callbackLoop);
        try {
            String path = packageFile.getCanonicalPath();
            // Only packages whose canonical path lies under /data/ are passed on; for example
            // /cache/update.zip returns false with no remote call and no log entry.
            if (!path.startsWith("/data/")) {
                return false;
            }

            return module.processPackage(path, progressStub);
        } catch (RemoteException e) {
            logError("processPackage", null, e);
            return false;
        } catch (IOException e) {
            logError("processPackage", null, e);
            return false;
        }
    }


    public boolean scheduleUpdateOnBoot(File packageFile) {
        if (!checkModuleVersion("scheduleUpdateOnBoot", 27)) {
            return false;
        }

        IRecoverySystemModule module = mModule;
        if (module == null) {
            logError("scheduleUpdateOnBoot", "service not available!", null);
            return false;
        }

        try {
            // Unlike installPackage, the remote boolean is returned as is, so a refusal by the
            // service reaches the caller.
            return module.scheduleUpdateOnBoot(packageFile.getCanonicalPath());
        } catch (RemoteException e) {
            logError("scheduleUpdateOnBoot", null, e);
            return false;
        } catch (IOException e) {
            logError("scheduleUpdateOnBoot", null, e);
            return false;
        }
    }

    public boolean cancelScheduledUpdate() {
        if (!checkModuleVersion("cancelScheduledUpdate", 27)) {
            return false;
        }

        IRecoverySystemModule module = mModule;
        if (module == null) {
            logError("cancelScheduledUpdate", "service not available!", null);
            return false;
        }

        try {
            return module.cancelScheduledUpdate();
        } catch (RemoteException e) {
            logError("cancelScheduledUpdate", null, e);
            return false;
        }
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Binder-side listener: the remote module calls onProgress on a binder thread, and the stub
     * reposts it so the ProgressListener runs on mCallbackLoop.
     */
    private static class ProgressStub extends IRecoverySystemProgressListener.Stub {

        private final ProgressListener mListener;
        private final MessageLoop mCallbackLoop;

        public ProgressStub(ProgressListener listener, MessageLoop callbackLoop) {
            mListener = listener;
            mCallbackLoop = callbackLoop != null ? callbackLoop : MessageLoop.current();
        }

        /**
         * Closure descriptor for Earl.bind: run hands the bound Integer argument, passed through
         * u(), to progress on the target stub.
         */
        public static final Method1_0<ProgressStub, Void, Integer> progress =
                new Method1_0<ProgressStub, Void, Integer>(ProgressStub.class, "progress") {
                    @Override
                    public Void run(ProgressStub target, Params1<Integer> args) {
                        target.progress(u(args.p1));
                        return null;
                    }
                };

        @Override
        public void onProgress(int progress) throws RemoteException {
            // Posting instead of calling directly keeps the listener off the binder thread. The
            // progress value is bound now and delivered when the loop runs the task.
            mCallbackLoop.postTask(Earl.bind(ProgressStub.progress, this, progress));
        }

        public void progress(int progress) {
            ProgressListener listener = mListener;
            // A null listener is allowed; progress updates are then dropped.
            if (listener != null) {
                listener.onProgress(progress);
            }
        }
    }
}
