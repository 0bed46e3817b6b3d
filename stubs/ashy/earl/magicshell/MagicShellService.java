/*
 * Stand-in for the MagicShell host service (package ashy.earl.magicshell, a privileged service
 * on the TV that these machines lack). Its binder reports a version that passes every client gate
 * and hands out, by module name, a plain stand-in for each module the clients call: what it is
 * told is kept in memory or handed on to the Android API that Robolectric shadows. Callbacks are
 * posted, never called inline; reboot, shutdown and crash are only recorded. The package-manager
 * and runtime modules are in HostPackageModule and HostRuntimeModule beside this file.
 * Tests and the start harness make it present: its package installed and its binder registered
 * for bindService.
 */
package ashy.earl.magicshell;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.Display;

import ashy.earl.magicshell.module.ActivityConfig;
import ashy.earl.magicshell.module.IActivityManagerModule;
import ashy.earl.magicshell.module.IAlarmManagerModule;
import ashy.earl.magicshell.module.IAppWidgetManagerModule;
import ashy.earl.magicshell.module.IAudioManagerModule;
import ashy.earl.magicshell.module.IIntentReceiver;
import ashy.earl.magicshell.module.INetworkManagementEventObserver;
import ashy.earl.magicshell.module.INetworkManagementModule;
import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IPowerManagerModule;
import ashy.earl.magicshell.module.IProcessObserver;
import ashy.earl.magicshell.module.IRecoverySystemModule;
import ashy.earl.magicshell.module.IRecoverySystemProgressListener;
import ashy.earl.magicshell.module.ISerialManagerModule;
import ashy.earl.magicshell.module.ISettingsModule;
import ashy.earl.magicshell.module.ISystemPropertiesModule;
import ashy.earl.magicshell.module.IWifiManagerModule;
import ashy.earl.magicshell.module.IWindowManagerModule;
import ashy.earl.magicshell.module.ModuleConfig;
import ashy.earl.magicshell.module.SettingConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host is built once per service instance, on the first bind, and then reused, so every client of
 * that instance shares the same module objects and their in-memory state. The public helpers
 * change that state from outside: notifyProcessDied, setLinkState, putPort and kill. Module
 * callbacks go through post, which runs them later on the main looper and drops any
 * RemoteException.
 */
public class MagicShellService extends Service {
    /** At least every version gate of the clients (the highest is 79). */
    public static final int VERSION = 79;

    private IMagicShellService.Stub mBinder;

    @Override
    public IBinder onBind(Intent intent) {
        if (mBinder == null) {
            mBinder = new Host(getApplicationContext());
        }
        return mBinder;
    }

    /** The host binder: the version and one stand-in per module name. */
    public static class Host extends IMagicShellService.Stub {
        private final Map<String, IBinder> mModules = new HashMap<>();
        private volatile boolean mDead;

        public Host(Context context) {
            mModules.put(ModuleConfig.MODULE_ACTIVITY, new ActivityModule(context));
            mModules.put(ModuleConfig.MODULE_ALARM, new AlarmModule(context));
            mModules.put(ModuleConfig.MODULE_APP_WIDGET, new AppWidgetModule(context));
            mModules.put(ModuleConfig.MODULE_AUDIO, new AudioModule(context));
            mModules.put(ModuleConfig.MODULE_NETWORK_MANAGEMENT, new NetworkManagementModule());
            mModules.put(ModuleConfig.MODULE_PACKAGE, new HostPackageModule(context));
            mModules.put(ModuleConfig.MODULE_POWER, new PowerModule(context));
            mModules.put(ModuleConfig.MODULE_RECOVERY, new RecoveryModule());
            mModules.put(ModuleConfig.MODULE_RUNTIME, new HostRuntimeModule());
            mModules.put(ModuleConfig.MODULE_SERIAL, new SerialModule());
            mModules.put(ModuleConfig.MODULE_SETTINGS, new SettingsModule(context));
            mModules.put(ModuleConfig.MODULE_SYSTEM_PROPERTIES, new SystemPropertiesModule());
            mModules.put(ModuleConfig.MODULE_WIFI, new WifiModule(context));
            mModules.put(ModuleConfig.MODULE_WINDOW, new WindowModule(context));
        }

        @Override
        public int getVersion() {
            return VERSION;
        }

        @Override
        public IBinder getModule(String name) {
            return mModules.get(name);
        }

        /** The host process dies (a local binder never does by itself). */
        public void kill() {
            // Only isBinderAlive changes here. getVersion and getModule still answer after kill,
            // whereas calls on a real binder whose process has died throw DeadObjectException.
            mDead = true;
        }

        @Override
        public boolean isBinderAlive() {
            return !mDead;
        }
    }

    /** A callback to a client binder. */
    interface Call {
        void run() throws RemoteException;
    }

    /** Posts a callback to the main looper, as a binder call would arrive later. */
    static void post(final Call call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    call.run();
                } catch (RemoteException e) {
                    // The client is gone.
                }
            }
        });
    }

    /**
     * Hands a call to the Robolectric shadow of an object (for members only the shadow has);
     * returns the result.
     */
    static Object callShadow(Object target, String method, Class<?>[] types, Object... args) {
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, target);
            return shadow.getClass().getMethod(method, types).invoke(shadow, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no shadow for " + method, e);
        }
    }

    /** "activity": force-stop, running tasks, process observers, configuration, clear data. */
    public static class ActivityModule extends IActivityManagerModule.Stub {
        private final Context mContext;
        private final ActivityManager mAm;
        /** Observers and the events they asked for. */
        private final Map<IProcessObserver, Integer> mObservers = Collections.synchronizedMap(new LinkedHashMap<>());
        private final Configuration mConfig;

        ActivityModule(Context context) {
            mContext = context;
            mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            mConfig = new Configuration(context.getResources().getConfiguration());
        }

        @Override
        public boolean forceStopPackageAsUser(String packageName, int userId) {
            int uid;
            try {
                uid = mContext.getPackageManager().getApplicationInfo(packageName, 0).uid;
            } catch (Exception e) {
                return false;
            }
            mAm.forceStopPackageAsUser(packageName, userId);
            notifyProcessDied(0, uid);
            return true;
        }

        @Override
        public Bundle getRunningTasks(int maxNum) {
            Bundle bundle = new Bundle();
            List<ActivityManager.RunningTaskInfo> tasks = mAm.getRunningTasks(maxNum);
            bundle.putParcelableArrayList("running-task-list",
                    new ArrayList<>(tasks.subList(0, Math.min(maxNum, tasks.size()))));
            return bundle;
        }

        @Override
        public boolean registerProcessObserver2(IProcessObserver observer, int flag) {
            mObservers.put(observer, flag);
            return true;
        }

        @Override
        public boolean registerProcessObserver(IProcessObserver observer) {
            return registerProcessObserver2(observer, ActivityConfig.DEFAULT_OBSERVER_FLAG);
        }

        @Override
        public boolean unregisterProcessObserver(IProcessObserver observer) {
            return mObservers.remove(observer) != null;
        }

        /** Sends an event to the observers that asked for it. */
        private void send(int event, final ObserverCall call) {
            List<IProcessObserver> targets = new ArrayList<>();
            synchronized (mObservers) {
                for (Map.Entry<IProcessObserver, Integer> e : mObservers.entrySet()) {
                    if ((e.getValue() & event) != 0) targets.add(e.getKey());
                }
            }
            for (final IProcessObserver o : targets) {
                post(() -> call.run(o));
            }
        }

        interface ObserverCall {
            void run(IProcessObserver o) throws RemoteException;
        }

        public void notifyForegroundActivitiesChanged(int pid, int uid, boolean foreground) {
            send(ActivityConfig.OBSERVER_ACTIVITY_CHANGE, o -> o.onForegroundActivitiesChanged(pid, uid, foreground));
        }

        public void notifyProcessStateChanged(int pid, int uid, int procState) {
            send(ActivityConfig.OBSERVER_PROCESS_CHANGE, o -> o.onProcessStateChanged(pid, uid, procState));
        }

        public void notifyProcessDied(int pid, int uid) {
            send(ActivityConfig.OBSERVER_PROCESS_DIED, o -> o.onProcessDied(pid, uid));
        }

        @Override
        public boolean clearApplicationUserData(String packageName, IPackageDataObserver observer, int userId) {
            return HostPackageModule.clearData(mContext, packageName, observer);
        }

        @Override
        public Configuration getConfiguration() {
            synchronized (mConfig) {
                return new Configuration(mConfig);
            }
        }

        @Override
        public boolean updateConfiguration(Configuration values) {
            synchronized (mConfig) {
                mConfig.updateFrom(values);
            }
            return true;
        }

        @Override
        public boolean updatePersistentConfiguration(Configuration values) {
            return updateConfiguration(values);
        }

        @Override
        public int broadcastIntent(IBinder caller, Intent intent, String resolvedType, IIntentReceiver resultTo,
                int resultCode, String resultData, Bundle map, String[] requiredPermissions, int appOp,
                Bundle options, boolean serialized, boolean sticky, int userId) {
            mContext.sendBroadcast(intent);
            return ActivityManager.BROADCAST_SUCCESS;
        }
    }

    /** "alarm": wall-clock time and time zone. */
    public static class AlarmModule extends IAlarmManagerModule.Stub {
        private final AlarmManager mAlarm;

        AlarmModule(Context context) {
            mAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        @Override
        public boolean setTime(long millis) {
            return SystemClock.setCurrentTimeMillis(millis);
        }

        @Override
        public boolean setTimeZone(String timeZone) {
            mAlarm.setTimeZone(timeZone);
            return true;
        }
    }

    /** "app-widget": binds a widget id to a provider without asking the user. */
    public static class AppWidgetModule extends IAppWidgetManagerModule.Stub {
        private final AppWidgetManager mWidgets;

        AppWidgetModule(Context context) {
            mWidgets = AppWidgetManager.getInstance(context);
        }

        @Override
        public boolean bindAppWidgetId(String callingPackage, int appWidgetId, int providerProfileId,
                ComponentName provider, Bundle options) {
            for (AppWidgetProviderInfo info : mWidgets.getInstalledProviders()) {
                if (info.provider.equals(provider)) {
                    mWidgets.bindAppWidgetId(appWidgetId, provider, options);
                    return true;
                }
            }
            return false;
        }
    }

    /** "audio": the audio mode. */
    public static class AudioModule extends IAudioManagerModule.Stub {
        private final AudioManager mAudio;

        AudioModule(Context context) {
            mAudio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public boolean setMode(int mode, String callingPackage) {
            mAudio.setMode(mode);
            return true;
        }
    }

    /** "network-management": interface up/down and link state in memory, and their events. */
    public static class NetworkManagementModule extends INetworkManagementModule.Stub {
        private final List<INetworkManagementEventObserver> mObservers = new ArrayList<>();
        private final Map<String, Boolean> mUp = new HashMap<>();
        private final Map<String, Boolean> mLink = new HashMap<>();

        @Override
        public synchronized void registerObserver(INetworkManagementEventObserver observer, int clientVersion) {
            if (!mObservers.contains(observer)) mObservers.add(observer);
        }

        @Override
        public synchronized void unregisterObserver(INetworkManagementEventObserver observer) {
            mObservers.remove(observer);
        }

        @Override
        public synchronized boolean getEnableState(String iface) {
            return Boolean.TRUE.equals(mUp.get(iface));
        }

        @Override
        public synchronized boolean getLinkState(String iface) {
            return Boolean.TRUE.equals(mLink.get(iface));
        }

        @Override
        public boolean setInterfaceUp(String iface) {
            return setUp(iface, true);
        }

        @Override
        public boolean setInterfaceDown(String iface) {
            return setUp(iface, false);
        }

        private synchronized boolean setUp(final String iface, final boolean up) {
            mUp.put(iface, up);
            for (final INetworkManagementEventObserver o : mObservers) {
                post(() -> o.interfaceStatusChanged(iface, up));
            }
            return true;
        }

        /** A cable plugged in or pulled: the link state changes and the observers are told. */
        public synchronized void setLinkState(final String iface, final boolean up) {
            mLink.put(iface, up);
            for (final INetworkManagementEventObserver o : mObservers) {
                post(() -> o.interfaceLinkStateChanged(iface, up));
            }
        }
    }

    /** "power": reboot, shutdown and crash are recorded only; sleep and wake. */
    public static class PowerModule extends IPowerManagerModule.Stub {
        private final PowerManager mPower;
        /** What was asked, e.g. "reboot recovery", "shutdown", "crash boom". */
        public final List<String> records = Collections.synchronizedList(new ArrayList<>());

        PowerModule(Context context) {
            mPower = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        @Override
        public boolean reboot(boolean isForce, String mode, boolean isOnlyArmCore) {
            records.add("reboot " + mode);
            return true;
        }

        @Override
        public boolean shutdown(boolean confirm, boolean wait) {
            records.add("shutdown");
            return true;
        }

        @Override
        public boolean crash(String message) {
            records.add("crash " + message);
            return true;
        }

        @Override
        public boolean gotoSleep(long time, int reason, int flags) {
            callShadow(mPower, "setIsInteractive", new Class<?>[]{boolean.class}, false);
            return true;
        }

        @Override
        public boolean wakeUp(long time, String details, String opPackageName) {
            callShadow(mPower, "setIsInteractive", new Class<?>[]{boolean.class}, true);
            return true;
        }
    }

    /** "recovery": every request is recorded; processing reports its progress. */
    public static class RecoveryModule extends IRecoverySystemModule.Stub {
        /** e.g. "wipe reason", "install /data/ota.zip [processed]", "schedule /data/ota.zip", "cancel". */
        public final List<String> records = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void rebootWipeUserData(boolean shutdown, String reason) {
            records.add("wipe " + reason);
        }

        @Override
        public void installPackage(String path) {
            records.add("install " + path);
        }

        @Override
        public void installPackage2(String path, String[] options) {
            records.add("install " + path + " " + Arrays.toString(options));
        }

        @Override
        public boolean processPackage(String path, final IRecoverySystemProgressListener listener) {
            records.add("process " + path);
            if (listener != null) {
                for (int i = 0; i <= 100; i += 25) {
                    final int progress = i;
                    post(() -> listener.onProgress(progress));
                }
            }
            return true;
        }

        @Override
        public boolean scheduleUpdateOnBoot(String path) {
            records.add("schedule " + path);
            return true;
        }

        @Override
        public boolean cancelScheduledUpdate() {
            records.add("cancel");
            return true;
        }
    }

    /** "serial": ports by name, each backed by a file the test names (a pty or a plain file). */
    public static class SerialModule extends ISerialManagerModule.Stub {
        private final Map<String, File> mPorts = new LinkedHashMap<>();

        public synchronized void putPort(String name, File device) {
            mPorts.put(name, device);
        }

        @Override
        public synchronized String[] getSerialPorts() {
            return mPorts.keySet().toArray(new String[0]);
        }

        @Override
        public synchronized ParcelFileDescriptor openSerialPort(String name) {
            File device = mPorts.get(name);
            if (device == null) return null;
            try {
                return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }

    /** "settings": System, Secure or Global settings by SettingConfig table. */
    public static class SettingsModule extends ISettingsModule.Stub {
        private final Context mContext;

        SettingsModule(Context context) {
            mContext = context;
        }

        @Override
        public boolean put(int table, String key, String value) {
            switch (table) {
                case SettingConfig.TABLE_SYSTEM:
                    return Settings.System.putString(mContext.getContentResolver(), key, value);
                case SettingConfig.TABLE_SECURE:
                    return Settings.Secure.putString(mContext.getContentResolver(), key, value);
                case SettingConfig.TABLE_GLOBAL:
                    return Settings.Global.putString(mContext.getContentResolver(), key, value);
                default:
                    return false;
            }
        }
    }

    /** "system-properties". */
    public static class SystemPropertiesModule extends ISystemPropertiesModule.Stub {
        @Override
        public boolean set(String key, String value) {
            SystemProperties.set(key, value);
            return true;
        }
    }

    /** "wifi": networks and connection info through WifiManager; the hotspot state in memory. */
    public static class WifiModule extends IWifiManagerModule.Stub {
        private final WifiManager mWifi;
        private int mApState = WifiManager.WIFI_AP_STATE_DISABLED;

        WifiModule(Context context) {
            mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        @Override
        public List<WifiConfiguration> getPrivilegedConfiguredNetworks() {
            return mWifi.getConfiguredNetworks();
        }

        @Override
        public boolean removeNetwork(int netId) {
            return mWifi.removeNetwork(netId);
        }

        @Override
        public WifiInfo getConnectionInfo() {
            return mWifi.getConnectionInfo();
        }

        @Override
        public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
            return mWifi.setWifiApConfiguration(wifiConfig);
        }

        @Override
        public synchronized boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
            if (wifiConfig != null) mWifi.setWifiApConfiguration(wifiConfig);
            mApState = enabled ? WifiManager.WIFI_AP_STATE_ENABLED : WifiManager.WIFI_AP_STATE_DISABLED;
            return true;
        }

        @Override
        public WifiConfiguration getWifiApConfiguration() {
            return mWifi.getWifiApConfiguration();
        }

        @Override
        public synchronized int getWifiApEnabledState() {
            return mApState;
        }
    }

    /** "window": rotation lock in Settings.System; the frozen rotation, else the default display's. */
    public static class WindowModule extends IWindowManagerModule.Stub {
        private final Context mContext;

        WindowModule(Context context) {
            mContext = context;
        }

        @Override
        public boolean freezeRotation(int rotation) {
            int frozen = rotation >= 0 ? rotation : getRotation();
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            return Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, frozen);
        }

        @Override
        public boolean thawRotation() {
            return Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        }

        @Override
        public int getRotation() {
            DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            int rotation = dm.getDisplay(Display.DEFAULT_DISPLAY).getRotation();
            ContentResolver cr = mContext.getContentResolver();
            return Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1) == 0
                    ? Settings.System.getInt(cr, Settings.System.USER_ROTATION, rotation) : rotation;
        }
    }
}
