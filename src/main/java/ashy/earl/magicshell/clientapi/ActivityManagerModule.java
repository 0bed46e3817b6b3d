/*
 * Client-side proxy for a remote activity manager module, obtained as a lazily created singleton
 * registered under the name "activity". Each public method reads mModule once. It returns a
 * failure value (false, null or 0) after logging when the service is missing, too old for the
 * call, or the remote call throws RemoteException. ProcessObserver lets callers receive process
 * events: its binder Stub is handed to the remote side, and incoming calls are forwarded to the
 * observer either directly or posted onto the caller's MessageLoop. setupAgain and destroy attach
 * and detach the observer from its Stub around registration.
 */
package ashy.earl.magicshell.clientapi;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Method3_0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.closure.Params3;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.magicshell.module.ActivityConfig;
import ashy.earl.magicshell.module.IActivityManagerModule;
import ashy.earl.magicshell.module.IIntentReceiver;
import ashy.earl.magicshell.module.IProcessObserver;

import java.util.List;

public class ActivityManagerModule extends ClientModule<IActivityManagerModule> {
    /**
     * Subclass it and override the three empty callbacks. mStub is final, so the same binder is
     * used across register and unregister and the same instance can be registered again.
     */
    public static class ProcessObserver implements RemoteCallback {
        /**
         * Holds the observer behind its own monitor, so binder threads read it consistently while
         * register and unregister swap it.
         */
        private static final class Stub extends IProcessObserver.Stub {
            private final MessageLoop mCallerLoop;
            /**
             * Null after destory, which turns every incoming callback into a no-op.
             */
            private ProcessObserver mObserver;

            public Stub(ProcessObserver observer, MessageLoop callerLoop) {
                mObserver = observer;
                mCallerLoop = callerLoop;
            }

            synchronized private void setupAgain(ProcessObserver observer) {
                mObserver = observer;
            }

            synchronized private void destory() {
                mObserver = null;
            }

            @Override
            public void onForegroundActivitiesChanged(final int pid, final int uid, final boolean foregroundActivities) throws RemoteException {
                final ProcessObserver observer;
                // Copies the reference under the lock and calls outside it, so a slow callback
                // never blocks setupAgain or destory.
                synchronized (this) {
                    observer = mObserver;
                }
                if (observer == null) {
                    return;
                }
                // Without a loop, the callback runs on the binder thread that delivered the call.
                // With a loop, Earl.bind packs the observer, the arguments and the Method3_0
                // descriptor, and the call runs later on that loop.
                if (mCallerLoop == null) {
                    observer.onForegroundActivitiesChanged(pid, uid, foregroundActivities);
                } else {
                    mCallerLoop.postTask(Earl.bind(ProcessObserver.onForegroundActivitiesChanged, observer, pid, uid, foregroundActivities));
                }
            }

            @Override
            public void onProcessStateChanged(final int pid, final int uid, final int procState) throws RemoteException {
                final ProcessObserver observer;
                synchronized (this) {
                    observer = mObserver;
                }
                if (observer == null) {
                    return;
                }
                if (mCallerLoop == null) {
                    observer.onProcessStateChanged(pid, uid, procState);
                } else {
                    mCallerLoop.postTask(Earl.bind(ProcessObserver.onProcessStateChanged, observer, pid, uid, procState));
                }
            }

            @Override
            public void onProcessDied(final int pid, final int uid) throws RemoteException {
                final ProcessObserver observer;
                synchronized (this) {
                    observer = mObserver;
                }
                if (observer == null) {
                    return;
                }
                if (mCallerLoop == null) {
                    observer.onProcessDied(pid, uid);
                } else {
                    mCallerLoop.postTask(Earl.bind(ProcessObserver.onProcessDied, observer, pid, uid));
                }
            }
        }

        private final Stub mStub;

        /**
         * Adapter that lets Earl.bind replay the callback on a MessageLoop. It unpacks p1 to p3 as
         * pid, uid and foregroundActivities and returns null for Void.
         */
        public static final Method3_0<ProcessObserver, Void, Integer, Integer, Boolean>
                onForegroundActivitiesChanged = new Method3_0<ProcessObserver, Void, Integer, Integer, Boolean>(ProcessObserver.class, "onForegroundActivitiesChanged") {
            @Override
            public Void run(ProcessObserver target, Params3<Integer, Integer, Boolean> params) {
                target.onForegroundActivitiesChanged(params.p1, params.p2, params.p3);
                return null;
            }
        };

        /**
         * The same replay adapter for process state changes, with p3 carrying procState.
         */
        public static final Method3_0<ProcessObserver, Void, Integer, Integer, Integer> onProcessStateChanged = new Method3_0<ProcessObserver, Void, Integer, Integer, Integer>(ProcessObserver.class, "onProcessStateChanged") {
            @Override
            public Void run(ProcessObserver target, Params3<Integer, Integer, Integer> params) {
                target.onProcessStateChanged(params.p1, params.p2, params.p3);
                return null;
            }
        };

        /**
         * Two-argument replay adapter for process death that unpacks pid and uid.
         */
        public static final Method2_0<ProcessObserver, Void, Integer, Integer> onProcessDied = new Method2_0<ProcessObserver, Void, Integer, Integer>(ProcessObserver.class, "onProcessDied") {
            @Override
            public Void run(ProcessObserver target, Params2<Integer, Integer> params) {
                target.onProcessDied(params.p1, params.p2);
                return null;
            }
        };

        /**
         * Returns the same Stub every time, so register and unregister pass the identical binder.
         */
        public
        IProcessObserver getBinder() {
            return mStub;
        }

        /**
         * Captures MessageLoop.current() of the constructing thread, so callbacks are posted back
         * to that loop.
         */
        public ProcessObserver() {
            mStub = new Stub(this, MessageLoop.current());
        }

        /**
         * Passing null delivers callbacks directly on the binder thread instead of posting them.
         */
        public ProcessObserver(MessageLoop callerLoop) {
            mStub = new Stub(this, callerLoop);
        }

        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
        }

        public void onProcessStateChanged(int pid, int uid, int procState) {
        }

        public void onProcessDied(int pid, int uid) {
        }

        @Override
        public void destroy() {
            mStub.destory();
        }

        @Override
        public void setupAgain() {
            mStub.setupAgain(this);
        }
    }

    /**
     * volatile, so the unlocked first check in get sees a fully constructed instance.
     */
    private static volatile ActivityManagerModule sSelf;

    /**
     * Once the instance exists, the fast path skips locking. The synchronized second check ensures
     * only one instance is created when threads race.
     */
    public static ActivityManagerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (ActivityManagerModule.class) {
            if (sSelf == null) {
                sSelf = new ActivityManagerModule();
            }
        }
        return sSelf;
    }

    private ActivityManagerModule() {
        super("activity");
    }

    @Override
    protected IActivityManagerModule asInterfaceLocked(IBinder binder) {
        return IActivityManagerModule.Stub.asInterface(binder);
    }

    public boolean forceStopPackageAsUser(String packageName, int userId) {
        // Read once, so the null check and the call use the same reference even if mModule changes
        // in between.
        final IActivityManagerModule module = mModule;
        if (module == null) {
            logError("forceStopPackageAsUser", "service not available!", null);
            return false;
        }
        try {
            return module.forceStopPackageAsUser(packageName, userId);
        } catch (RemoteException e) {
            logError("forceStopPackageAsUser", null, e);
            return false;
        }
    }

    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        final IActivityManagerModule module = mModule;
        if (module == null) {
            logError("getRunningTasks", "service not available!", null);
            return null;
        }
        try {
            Bundle bundle = module.getRunningTasks(maxNum);
            if (bundle == null) {
                return null;
            }
            // Sets the class loader used to unmarshal the RunningTaskInfo entries before reading
            // the list stored under "running-task-list". Returns null for a missing service, a
            // null bundle or a remote failure.
            bundle.setClassLoader(ActivityManager.RunningTaskInfo.class.getClassLoader());
            return bundle.getParcelableArrayList("running-task-list");
        } catch (RemoteException e) {
            logError("getRunningTasks", null, e);
            return null;
        }
    }

    public boolean registerProcessObserver(ProcessObserver observer) {
        // Uses ActivityConfig.DEFAULT_OBSERVER_FLAG as the flag.
        return registerProcessObserver(observer, ActivityConfig.DEFAULT_OBSERVER_FLAG);
    }

    public boolean registerProcessObserver(ProcessObserver observer, int flag) {
        final IActivityManagerModule module = mModule;
        if (module == null) {
            logError("registerProcessObserver", "service not available!", null);
            return false;
        }
        try {
            // Reattaches first, so an observer detached by an earlier unregister or failure
            // delivers events again.
            observer.setupAgain();
            // Servers at version 17 or later receive the flag through registerProcessObserver2.
            // Older ones get the call without it, so the flag is dropped.
            if (MagicShellClient.get().getVersion() >= 17) {
                return module.registerProcessObserver2(observer.getBinder(), flag);
            }
            return module.registerProcessObserver(observer.getBinder());
        } catch (RemoteException e) {
            logError("registerProcessObserver", null, e);
            // Detaches on failure, so a stub the server may not hold stays silent.
            observer.destroy();
            return false;
        }
    }

    public boolean unregisterProcessObserver(ProcessObserver observer) {
        final IActivityManagerModule module = mModule;
        if (module == null) {
            logError("unregisterProcessObserver", "service not available!", null);
            return false;
        }
        try {
            // Detached before the remote call, so no further callbacks reach the observer even if
            // unregistering fails.
            observer.destroy();
            return module.unregisterProcessObserver(observer.getBinder());
        } catch (RemoteException e) {
            logError("unregisterProcessObserver", null, e);
        }
        return false;
    }

    public boolean clearApplicationUserData(String packageName, PackageManagerModule.PackageDataObserver observer, int userId) {
        final IActivityManagerModule module = mModule;
        if (module == null) {
            logError("clearApplicationUserData", "service not available!", null);
            return false;
        }
        // Requires module version 9; this check runs only after the service check succeeds.
        if (!checkModuleVersion("clearApplicationUserData", 9)) {
            return false;
        }
        try {
            // Follows the same attach-then-call, detach-on-failure pattern as
            // registerProcessObserver.
            observer.setupAgain();
            return module.clearApplicationUserData(packageName, observer.getBinder(), userId);
        } catch (RemoteException e) {
            logError("clearApplicationUserData", null, e);
            observer.destroy();
        }
        return false;
    }

    public Configuration getConfiguration() {
        final IActivityManagerModule module = mModule;
        if (module == null) {
            logError("getConfiguration", "service not available!", null);
            return null;
        }
        // Requires module version 11.
        if (!checkModuleVersion("getConfiguration", 11)) {
            return null;
        }
        try {
            return module.getConfiguration();
        } catch (RemoteException e) {
            logError("getConfiguration", null, e);
        }
        return null;
    }

    public boolean updateConfiguration(Configuration values) {
        final IActivityManagerModule module = mModule;
        if (module == null) {
            logError("updateConfiguration", "service not available!", null);
            return false;
        }
        // Requires module version 33, whereas getConfiguration and updatePersistentConfiguration
        // need only 11.
        if (!checkModuleVersion("updateConfiguration", 33)) {
            return false;
        }
        try {
            return module.updateConfiguration(values);
        } catch (RemoteException e) {
            logError("updateConfiguration", null, e);
        }
        return false;
    }

    public boolean updatePersistentConfiguration(Configuration configuration) {
        final IActivityManagerModule module = mModule;
        if (module == null) {
            logError("updatePersistentConfiguration", "service not available!", null);
            return false;
        }
        if (!checkModuleVersion("updatePersistentConfiguration", 11)) {
            return false;
        }
        try {
            return module.updatePersistentConfiguration(configuration);
        } catch (RemoteException e) {
            logError("updatePersistentConfiguration", null, e);
        }
        return false;
    }

    /**
     * Private helper that forwards every broadcast argument to broadcastIntent, with null as the
     * first argument, gated on module version 44. It returns 0 when the service is missing, too
     * old, or the call fails, so 0 cannot be told apart from a remote result of 0.
     */
    private int broadcastCommon(Intent intent, String resolvedType, IIntentReceiver resultTo,
                                int resultCode, String resultData, Bundle map, String[] requiredPermissions,
                                int appOp, Bundle options, boolean serialized,
                                boolean sticky, int userId
    ) {
        final IActivityManagerModule module = mModule;
        if (module == null) {
            logError("broadcastCommon", "service not available!", null);
            return 0;
        }
        if (!checkModuleVersion("broadcastCommon", 44)) {
            return 0;
        }
        try {
            return module.broadcastIntent(null, intent, resolvedType, resultTo, resultCode, resultData, map, requiredPermissions, appOp, options, serialized, sticky, userId);
        } catch (RemoteException e) {
            logError("broadcastCommon", null, e);
        }
        return 0;
    }
}
