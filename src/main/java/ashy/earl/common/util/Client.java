/*
 * Binds to a service in another package and tracks the link as a state. Connecting checks that the
 * package is installed and, if a signature was given, signed with exactly that signature, then
 * binds and enters CONNECTING with a timeout posted on the main loop. The ServiceConnection turns
 * the binder into the interface through the subclass and moves to CONNECTED; binder death or a
 * timeout leads back to DISCONNECTED, and while a connect is requested the client binds again,
 * also on any package change. mState and mService are guarded by the client's monitor, and
 * setState reports each change to the subclass, the listeners and the ConditionVariable that
 * blockUntilConnected waits on.
 */
package ashy.earl.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines a common pattern for clients of External IBinder Services.
 *
 * @param <I> The type of the proxy Interface of the desired service.
 */
public abstract class Client<I extends IInterface> {
    /**
     * Milliseconds to wait in CONNECTING for onServiceConnected before the bind is treated as
     * failed and tried again.
     */
    private static final long BIND_SERVICE_TIMEOUT = 5000;

    @SuppressWarnings("unused")
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_SERVIER_NOT_INSTALL = 4;
    public static final int STATE_SERVIER_DISABLED = 5;
    public static final int STATE_SERVIER_CANT_BIND = 6;
    public static final int STATE_SIGNATURE_ERROR = 7;

    protected final MessageLoop mMainLoop = App.getMainLoop();

    public interface ServiceListener {
        void onStateChanged(@State int state);
    }

    /**
     * Opened when setState enters CONNECTED and closed on every other state change it makes.
     */
    private final ConditionVariable mConnectCondition = new ConditionVariable(false);

    private final Intent mServiceIntent;
    @State
    private int mState = STATE_DISCONNECTED;
    private boolean mDisableLog = false;

    private ModifyList<ServiceListener> mListeners = new ModifyList<>();
    /**
     * Volatile so isConnectRequested sees the latest value from any thread; it gates every
     * automatic reconnect.
     */
    private volatile boolean mConnectRequested;
    private final String mServicePkg;
    /**
     * When null, no signature check is done.
     */
    private final Signature mCheckSignature;

    private final String mLogTag;
    private final String mLogPrefix;

    protected Client(String servicePkgName, String serviceClassName, String tag,
                     String logPrefix, Signature checkSignature) {
        mServicePkg = servicePkgName;
        mLogTag = tag;
        mLogPrefix = logPrefix;
        mServiceIntent = new Intent();
        mServiceIntent.setClassName(servicePkgName, serviceClassName);
        mCheckSignature = checkSignature;
    }

    protected Client(String servicePkgName, String serviceClassName, String tag) {
        this(servicePkgName, serviceClassName, tag, "", null);
    }

    protected Client(String servicePkgName, String serviceClassName, String tag, String logPrefix) {
        this(servicePkgName, serviceClassName, tag, logPrefix, null);
    }

    public void disableLog() {
        mDisableLog = true;
    }

    /**
     * Repeat calls are ignored. The flag is set even when the first attempt fails, so a later
     * package change, such as the service package being installed, retries the connect.
     */
    public void connectService(Context context) {
        Util.throwIfNotMainThread();
        if (mConnectRequested) {
            return;
        }
        App.appOnCreate(context.getApplicationContext());
        PackageChangeHelper.get(context).addListener(mPackageListener);
        connectServiceInner();
        mConnectRequested = true;
    }

    public void release() {
        Util.throwIfNotMainThread();
        // connectService added the listener whatever state its connect reached.
        if (mConnectRequested) {
            PackageChangeHelper.get(App.getAppContext()).removeListener(mPackageListener);
        }
        mConnectRequested = false;
        // Only these two states follow a successful bindService, so only they are unbound; the
        // pending timeout is dropped and the death link removed.
        if (mState == STATE_CONNECTING || mState == STATE_CONNECTED) {
            Context ctx = App.getAppContext();
            ctx.unbindService(mConnection);
            setState(STATE_DISCONNECTED);
            if (mTimoutTask != null) {
                mTimoutTask.cancel();
                mTimoutTask = null;
            }

            synchronized (this) {
                if (mService != null) {
                    try {
                        mService.asBinder().unlinkToDeath(mDeathRecipient, 0);
                    } catch (Throwable e) {
                        // Shut up!
                    }
                }
            }
        }
    }

    public boolean isConnectRequested() {
        return mConnectRequested;
    }


    public boolean blockUntilConnected(long timeout) {
        return mConnectCondition.block(timeout);
    }

    /**
     * Unknown values show their number, for example 9 gives unknow-9.
     */
    public static String stateToString(int state) {
        switch (state) {
            case STATE_DISCONNECTED:
                return "disconnected";
            case STATE_CONNECTING:
                return "connecting";
            case STATE_CONNECTED:
                return "connected";
            case STATE_SERVIER_NOT_INSTALL:
                return "server-not-install";
            case STATE_SERVIER_DISABLED:
                return "server-disabled";
            case STATE_SERVIER_CANT_BIND:
                return "server-cant-bind";
            case STATE_SIGNATURE_ERROR:
                return "signature-error";
            default:
                return "unknow-" + state;
        }
    }

    // Called from binder thread!
    protected void onServiceDiedBinderThread() {
        // Override this method if necessary!
    }

    // Skip the check of STATE_CONNECTED
    protected synchronized I service() {
        // Null before the first connection and after the binder has died.
        return mService;
    }

    /**
     * Both onServiceDisconnected and the posted death task end here. The checks let only one of
     * them make the change: nothing happens without a service, while connecting, or while the
     * binder still answers. The first call that finds a dead binder clears mService, so the second
     * returns early.
     */
    private void serviceDied() {
        synchronized (this) {
            if (mService == null) {
                return;
            }
            if (mState == STATE_CONNECTING) {
                return;
            }

            if (mService.asBinder().isBinderAlive()) {
                return;
            }

            mService = null;
            onServiceDiedLocked();
        }
        // The state change and the reconnect run after the lock is released.
        setState(STATE_DISCONNECTED);
        reconnectServerIfNeed();
    }

    /**
     * Equal states are ignored, so listeners only hear real changes; notifications run on the
     * calling thread after the new state is stored.
     */
    private void setState(int state) {
        synchronized (this) {
            if (mState == state) {
                return;
            }

            if (!mDisableLog && L.loggable(mLogTag, Log.DEBUG)) {
                L.d(mLogTag, "%s~ state changed: %s -> %s", mLogPrefix,
                        stateToString(mState),
                        stateToString(state));
            }
            mState = state;
        }
        if (state == STATE_CONNECTED) {
            mConnectCondition.open();
        } else {
            mConnectCondition.close();
        }
        onStateChanged(state);
        for (ServiceListener l : mListeners) {
            l.onStateChanged(state);
        }
    }

    @State
    public synchronized int getState() {
        return mState;
    }

    /**
     * Does nothing after release or while a bind is live or pending, so package events and
     * repeated death events cannot start a second bind.
     */
    private void reconnectServerIfNeed() {
        if (!mConnectRequested) {
            return;
        }
        if (mState == STATE_CONNECTED || mState == STATE_CONNECTING) {
            return;
        }
        connectServiceInner();
    }

    /**
     * Each failure sets its own state and posts no timeout, so only a later package change or
     * death event retries it; a failed bindService is split into disabled and other bind failures.
     */
    private void connectServiceInner() {
        if (!isServerInstalled()) {
            setState(STATE_SERVIER_NOT_INSTALL);
            return;
        }

        if (!isServerSignatureOk()) {
            setState(STATE_SIGNATURE_ERROR);
            return;
        }

        boolean rst = App.getAppContext().bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        if (!rst) {
            if (isServerDisabled()) {
                setState(STATE_SERVIER_DISABLED);
                return;
            }
            setState(STATE_SERVIER_CANT_BIND);
            return;
        }
        setState(STATE_CONNECTING);

        // Any earlier timeout is canceled first, so at most one is pending; a rebind 2000 ms into
        // an attempt restarts the full 5000 ms wait.
        if (mTimoutTask != null) {
            mTimoutTask.cancel();
        }
        mTimoutTask = Earl.bind(didConnectServiceTimeout, this).task();
        mMainLoop.postTaskDelayed(mTimoutTask, BIND_SERVICE_TIMEOUT);
    }

    private static final Method0_0<Client, Void> didConnectServiceTimeout = new Method0_0<Client, Void>(Client.class, "didConnectServiceTimeout") {
        @Override
        public Void run(Client target, Params0 params) {
            target.didConnectServiceTimeout();
            return null;
        }
    };

    /**
     * Runs on the main loop 5000 ms after a successful bind; if onServiceConnected has not moved
     * the state on by then, it drops to DISCONNECTED and, while a connect is requested, binds
     * again.
     */
    private void didConnectServiceTimeout() {
        mTimoutTask = null;

        if (mState != STATE_CONNECTING) {
            return;
        }
        mState = STATE_DISCONNECTED;

        if (L.loggable(mLogTag, Log.DEBUG)) {
            L.d(mLogTag, "%s~ didConnectServiceTimeout, may be reconnect...", mLogPrefix);
        }

        reconnectServerIfNeed();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Callbacks that arrive in any state other than CONNECTING, for example after release
            // or a timeout, are ignored.
            synchronized (Client.this) {
                if (mState != STATE_CONNECTING) {
                    return;
                }

                // A RemoteException from the subclass or from linkToDeath resets the state to
                // DISCONNECTED and tries a new bind at once.
                try {
                    mService = onServiceConnectedLocked(service);
                    service.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    mService = null;
                    mState = STATE_DISCONNECTED;
                    reconnectServerIfNeed();
                    return;
                }
                setState(STATE_CONNECTED);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceDied();
        }
    };

    // Package change flags to listen for
    private PackageChangeHelper.PackageListener mPackageListener =
            new PackageChangeHelper.PackageListener(PackageChangeHelper.REASON_ALL) {
                // Reacts to every package change, not only the service package's;
                // reconnectServerIfNeed filters out the calls that need no bind.
                @Override
                protected void onPackageChagned(PackageChangeHelper.ExtraInfo changedPkg) {
                    reconnectServerIfNeed();
                }
            };

    private static final Method0_0<Client, Void> serviceDied = new Method0_0<Client, Void>(Client.class, "serviceDied") {
        @Override
        public Void run(Client target, Params0 params) {
            target.serviceDied();
            return null;
        }
    };

    /**
     * Runs on a binder thread: the subclass hook is called there, and the state change is posted
     * to the main loop through serviceDied.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            onServiceDiedBinderThread();
            mMainLoop.postTask(Earl.bind(serviceDied, Client.this).task());
        }
    };

    public void addServiceListener(ServiceListener l) {
        Util.throwIfNotMainThread();
        mListeners.add(l);
    }

    public void removeServiceListener(ServiceListener l) {
        Util.throwIfNotMainThread();
        mListeners.remove(l);
    }

    /**
     * Checks only that connectService was called, not that the service is connected.
     */
    protected void throwIfNotRequestConnectService(String methodName) {
        if (!mConnectRequested) {
            throw new IllegalAccessError(methodName + " before connect service!");
        }
    }

    private Task mTimoutTask;

    public PackageInfo getServerInfo(int packageInfoFlag) {
        PackageManager pm = App.getAppContext().getPackageManager();
        try {
            return pm.getPackageInfo(mServicePkg, packageInfoFlag);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isServerInstalled() {
        PackageInfo info = getServerInfo(0);
        return (info != null);
    }

    /**
     * Only a package with exactly one signature equal to mCheckSignature passes; a package with
     * two signatures fails even if one of them matches.
     */
    public boolean isServerSignatureOk() {
        if (mCheckSignature == null) {
            // No check need!
            return true;
        }
        PackageInfo info = getServerInfo(PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null || info.signatures.length != 1) {
            return false;
        }

        return (mCheckSignature.equals(info.signatures[0]));
    }

    /**
     * A missing package counts as not disabled; connectServiceInner asks only after bindService
     * fails.
     */
    public boolean isServerDisabled() {
        PackageManager pm = App.getAppContext().getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(mServicePkg, 0);
            return !appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Called when the backing service has allocated the interface with the given binder. */
    protected abstract I onServiceConnectedLocked(IBinder binder) throws RemoteException;

    /** Called when the backing service has been lost. */
    protected abstract void onServiceDiedLocked();

    /** Called when the state has been changed. */
    protected abstract void onStateChanged(@State int state);

    /**
     * Written under the client's monitor in onServiceConnected and serviceDied.
     */
    private I mService;
}
