/*
 * Exercises each client-side module by calling it as the app would, then checks the effect either
 * in Robolectric's shadowed Android services or in what the host-side MagicShellService module
 * recorded, reached through Host. Observer callbacks append to the shared mEvents list in delivery
 * order. Many results arrive through the main looper, so tests call idleMain after an asynchronous
 * call and before checking mEvents. Some tests first prepare system state, such as installing
 * TOOL, adding resolve infos, tasks or a display rotation, so that a module call has something to
 * act on.
 */
package ashy.earl.magicshell.clientapi;

import static ashy.earl.magicshell.clientapi.MagicShellClientTest.bounded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;

import ashy.earl.magicshell.MagicShellService;
import ashy.earl.magicshell.module.ModuleConfig;
import ashy.earl.magicshell.module.SettingConfig;

import com.dorsazo.factorymode.Host;
import com.dorsazo.factorymode.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

/** Each MagicShell module's job, called as the app calls it, through the stand-in host and back. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
    private static final String TOOL = "com.example.tool";
    /**
     * Robolectric's application for this test; its package manager, services and content resolver
     * are where most effects are checked.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Callback log shared by every observer a test builds; entries are compared as a whole list,
     * and JUnit's new instance per test starts it empty.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void connect() {
        // Runs main-looper work queued during startup before any test calls a module.
        idleMain();
    }

    private static void idleMain() {
        // Runs the tasks already due on the main looper without moving its clock, which is how
        // posted module callbacks reach mEvents; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fetches the host-side module registered under a ModuleConfig name; the unchecked cast takes
     * its type from the assignment, so a wrong name fails with ClassCastException where the result
     * is stored.
     */
    @SuppressWarnings("unchecked")
    private static <T> T hostModule(String name) {
        return (T) Host.magicShell().getModule(name);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Copies in 256-byte chunks until read reports end of stream (-1); the bytes are decoded
        // with the platform charset, which is enough for the ASCII shell output compared here.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString();
    }

    /** Another app on the TV. */
    private void installTool() {
        // Registers only a PackageInfo, with no apk, so TOOL counts as installed for the package
        // manager without any code or components.
        PackageInfo tool = new PackageInfo();
        tool.packageName = TOOL;
        shadowOf(mApp.getPackageManager()).installPackage(tool);
    }

    @Test
    public void settingsAndSystemPropertiesAreWritten() {
        // Each write is checked twice: once by the module's boolean result and once by the value
        // read back through the platform API.
        assertTrue(SettingsModule.get().put(SettingConfig.TABLE_SYSTEM, "setting_input_source", "hdmiauto"));
        assertEquals("hdmiauto", Settings.System.getString(mApp.getContentResolver(), "setting_input_source"));
        assertTrue(SystemPropertiesModule.get().set("persist.sys.factorymode", "false"));
        assertEquals("false", SystemProperties.get("persist.sys.factorymode"));
    }

    @Test
    public void packageModuleRevokesAndGrantsRuntimePermissions() {
        PackageManager pm = mApp.getPackageManager();
        String pkg = mApp.getPackageName();
        // Revoking first proves the module changes state: checkPermission must flip from denied to
        // granted for this app's own package in user 0.
        assertTrue(PackageManagerModule.get().revokeRuntimePermission(pkg, permission.READ_PHONE_STATE, 0));
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(permission.READ_PHONE_STATE, pkg));
        assertTrue(PackageManagerModule.get().grantRuntimePermission(pkg, permission.READ_PHONE_STATE, 0));
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(permission.READ_PHONE_STATE, pkg));
    }

    @Test
    public void packageModuleInstallsSizesClearsAndDeletesAnApp() throws Exception {
        PackageManager pm = mApp.getPackageManager();
        // An apk of the tool that requests the camera, packaged by aapt as the build packages the app.
        File manifest = new File(mApp.getCacheDir(), "AndroidManifest.xml");
        // The manifest holds only the package name and one permission request, so the later CAMERA
        // grant targets a permission the package actually requests.
        try (OutputStream out = new FileOutputStream(manifest)) {
            out.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + TOOL
                    + "\"><uses-permission android:name=\"" + permission.CAMERA + "\"/></manifest>").getBytes());
        }
        File apk = new File(mApp.getCacheDir(), "tool.apk");
        // Builds the apk with the aapt found on PATH, against framework resources at that fixed
        // path; a non-zero exit fails here, before any module call.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).start().waitFor());
        PackageManagerModule module = PackageManagerModule.get();
        // Both observers are used for two calls each, so their entries in mEvents show each call's
        // outcome in order.
        PackageManagerModule.PackageDataObserver cleared = new PackageManagerModule.PackageDataObserver() {
            @Override
            public void onRemoveCompleted(String pkg, boolean succeeded) {
                mEvents.add("cleared " + pkg + " " + succeeded);
            }
        };
        PackageManagerModule.PackageDeleteObserver deleted = new PackageManagerModule.PackageDeleteObserver() {
            @Override
            public void onPackageDeleted(String pkg, int returnCode, String msg) {
                mEvents.add("deleted " + pkg + " " + returnCode);
            }
        };

        assertTrue(module.installPackage(Uri.fromFile(apk), new PackageManagerModule.PackageInstallObserver() {
            @Override
            public void onPackageInstalled(String pkg, int returnCode, String msg, Bundle extras) {
                mEvents.add("installed " + pkg + " " + returnCode);
            }
        }, 0, null, 0));
        // Installation reports back through the main looper, so the package and the callback are
        // checked only after idling.
        idleMain();
        assertNotNull(pm.getPackageInfo(TOOL, 0));
        assertTrue(module.grantRuntimePermission(TOOL, permission.CAMERA, 0));
        // mkdirs makes a.db a directory in this app's files dir; clearing this app's own data must
        // remove it, which assertFalse(data.exists()) checks later.
        File data = new File(mApp.getFilesDir(), "a.db");
        assertTrue(data.mkdirs());
        assertTrue(module.getPackageSizeInfo(TOOL, new PackageManagerModule.PackageStatsObserver() {
            @Override
            public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                mEvents.add("size " + stats.packageName + " " + succeeded);
            }
        }));
        assertTrue(module.clearApplicationUserData(mApp.getPackageName(), cleared, 0));
        // An unknown package returns false yet still calls the observer with succeeded false, as
        // the expected event list shows.
        assertFalse(module.clearApplicationUserData("com.example.none", cleared, 0));
        assertTrue(module.setBlockUninstallForUser(TOOL, true, 0));
        // While uninstall is blocked the call itself still returns true; the refusal arrives only
        // in the callback as DELETE_FAILED_OWNER_BLOCKED, and the package stays installed.
        assertTrue(module.deletePackage(TOOL, deleted, 0, 0));
        idleMain();
        assertFalse(data.exists());
        assertNotNull(pm.getPackageInfo(TOOL, 0));
        assertTrue(module.setBlockUninstallForUser(TOOL, false, 0));
        assertTrue(module.deletePackage(TOOL, deleted, 0, 0));
        idleMain();
        // Install and delete both report 1 on success; the list pins the order of every callback,
        // including the blocked delete before the successful one.
        assertEquals(Arrays.asList("installed " + TOOL + " 1", "size " + TOOL + " true",
                "cleared " + mApp.getPackageName() + " true", "cleared com.example.none false",
                "deleted " + TOOL + " " + PackageManager.DELETE_FAILED_OWNER_BLOCKED, "deleted " + TOOL + " 1"), mEvents);
        // Once deleted, TOOL is unknown to the package manager, which throws
        // NameNotFoundException.
        try {
            pm.getPackageInfo(TOOL, 0);
            fail("still installed");
        } catch (PackageManager.NameNotFoundException expected) {
        }
    }

    @Test
    public void packageModuleSetsPreferredAndDefaultHomeActivities() {
        PackageManager pm = mApp.getPackageManager();
        ComponentName launcher = new ComponentName("com.tv.launcher", "com.tv.launcher.Home");
        ComponentName ours = new ComponentName(mApp, MainActivity.class);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Both the launcher and MainActivity resolve ACTION_MAIN with CATEGORY_HOME, giving the
        // helper two home candidates.
        for (ComponentName c : new ComponentName[] {launcher, ours}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = c.getPackageName();
            ri.activityInfo.name = c.getClassName();
            shadowOf(pm).addResolveInfoForIntent(home, ri);
        }
        IntentFilter oldHome = new IntentFilter(Intent.ACTION_MAIN);
        oldHome.addCategory(Intent.CATEGORY_HOME);
        oldHome.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        // Before the helper runs, the launcher is preferred for home and also for ACTION_VIEW.
        assertTrue(PackageManagerModule.get().addPreferredActivity(oldHome, 0, null, launcher, 0));
        assertTrue(PackageManagerModule.get().addPreferredActivity(video, 0, null, launcher, 0));
        assertTrue(PackageManagerModule.get().helperSetDefaultHome(mApp, MainActivity.class));

        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> names = new ArrayList<>();
        // filters is not cleared between the two queries, so this call fills index 0 and the next
        // one appends at index 1.
        pm.getPreferredActivities(filters, names, mApp.getPackageName());
        // This package now has exactly one preferred activity, MainActivity, and its filter is a
        // home filter.
        assertEquals(Collections.singletonList(ours), names);
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
        names.clear();
        pm.getPreferredActivities(filters, names, launcher.getPackageName());
        // The launcher keeps one preference, and because index 1 lacks CATEGORY_HOME it must be
        // the ACTION_VIEW one: the helper removed only the old home preference.
        assertEquals(Collections.singletonList(launcher), names);
        assertFalse(filters.get(1).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void packageModuleKeepsUninstallBlockEnabledAndHiddenStates() {
        installTool();
        PackageManagerModule module = PackageManagerModule.get();
        ComponentName activity = new ComponentName(mApp, MainActivity.class);
        // Each setter is checked by the module's own getter for user 0; the component setting
        // targets this app's MainActivity, and the others target the installed TOOL.
        assertTrue(module.setBlockUninstallForUser(TOOL, true, 0));
        assertTrue(module.getBlockUninstallForUser(TOOL, 0));
        assertTrue(module.setApplicationEnabledSetting(TOOL, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0, 0, null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, module.getApplicationEnabledSetting(TOOL, 0));
        assertTrue(module.setComponentEnabledSetting(activity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0, 0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, module.getComponentEnabledSetting(activity, 0));
        assertTrue(module.setApplicationHiddenSetting(TOOL, true, 0));
        assertTrue(module.getApplicationHiddenSetting(TOOL, 0));
    }

    @Test
    public void activityModuleForceStopsAndReportsTheEventsAskedFor() {
        installTool();
        ActivityManagerModule am = ActivityManagerModule.get();
        ActivityManagerModule.ProcessObserver observer = new ActivityManagerModule.ProcessObserver() {
            @Override
            public void onForegroundActivitiesChanged(int pid, int uid, boolean foreground) {
                mEvents.add("foreground " + pid + " " + foreground);
            }

            @Override
            public void onProcessStateChanged(int pid, int uid, int procState) {
                mEvents.add("state " + pid);
            }

            @Override
            public void onProcessDied(int pid, int uid) {
                mEvents.add("died " + pid);
            }
        };
        // The host module lets the test raise process events as the system would.
        MagicShellService.ActivityModule host = hostModule(ModuleConfig.MODULE_ACTIVITY);
        // The default events: foreground activities and deaths, not process states.
        assertTrue(am.registerProcessObserver(observer));
        host.notifyForegroundActivitiesChanged(42, 1000, true);
        // This process-state change is dropped, because state events were not requested at
        // registration.
        host.notifyProcessStateChanged(42, 1000, 2);
        assertTrue(am.forceStopPackageAsUser(TOOL, 0));
        // An unknown package is refused and yields no event, so only one death reaches the
        // observer.
        assertFalse(am.forceStopPackageAsUser("com.example.none", 0));
        idleMain();
        // The force stop of TOOL shows up as a death with pid 0 once the main looper has run.
        assertEquals(Arrays.asList("foreground 42 true", "died 0"), mEvents);
        ActivityManager system = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(system).isPackageForceStoppedAsUser(TOOL, 0));

        assertTrue(am.unregisterProcessObserver(observer));
        // After unregistering, a death raised by the host adds nothing, so the log stays at two
        // entries.
        host.notifyProcessDied(43, 1000);
        idleMain();
        assertEquals(2, mEvents.size());
    }

    @Test
    public void activityModuleListsTasksUpdatesConfigurationAndClearsData() {
        installTool();
        ActivityManagerModule am = ActivityManagerModule.get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(mApp, MainActivity.class);
        ActivityManager system = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // Two tasks, the first with MainActivity on top and the second blank, so that a limit
        // below the count can be seen.
        shadowOf(system).setTasks(Arrays.asList(task, new ActivityManager.RunningTaskInfo()));
        assertEquals(task.topActivity, am.getRunningTasks(5).get(0).topActivity);
        // getRunningTasks caps the list at its argument: asking for 1 of the 2 tasks returns one.
        assertEquals(1, am.getRunningTasks(1).size());

        // The returned Configuration is changed and sent back; a later getConfiguration must show
        // the new font scale exactly, hence a delta of 0.
        Configuration config = am.getConfiguration();
        config.fontScale = 1.3f;
        assertTrue(am.updateConfiguration(config));
        assertEquals(1.3f, am.getConfiguration().fontScale, 0f);

        // The activity module takes PackageManagerModule's data observer, and its callback also
        // arrives only after the main looper idles.
        assertTrue(am.clearApplicationUserData(TOOL, new PackageManagerModule.PackageDataObserver() {
            @Override
            public void onRemoveCompleted(String pkg, boolean succeeded) {
                mEvents.add("cleared " + pkg + " " + succeeded);
            }
        }, 0));
        idleMain();
        assertEquals(Collections.singletonList("cleared " + TOOL + " true"), mEvents);
    }

    @Test
    public void alarmAudioAndWidgetModulesDoTheirJobs() {
        long y2030 = 1893456000000L;
        // setTime sets the clock read by ShadowSystem.currentTimeMillis, and setTimeZone sets the
        // JVM's default zone.
        assertTrue(AlarmManagerModule.get().setTime(y2030));
        assertEquals(y2030, ShadowSystem.currentTimeMillis());
        assertTrue(AlarmManagerModule.get().setTimeZone("Asia/Shanghai"));
        assertEquals("Asia/Shanghai", TimeZone.getDefault().getID());

        assertTrue(AudioManagerModule.get().setMode(AudioManager.MODE_IN_COMMUNICATION));
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        ComponentName provider = new ComponentName(mApp, "com.dorsazo.factorymode.ClockWidget");
        // Binding fails while no provider with that component is installed; after
        // addInstalledProvider the same call succeeds and id 7 is listed for the provider.
        assertFalse(AppWidgetManagerModule.get().bindAppWidgetId(7, provider));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        shadowOf(AppWidgetManager.getInstance(mApp)).addInstalledProvider(info);
        assertTrue(AppWidgetManagerModule.get().bindAppWidgetId(7, provider));
        assertArrayEquals(new int[] {7}, AppWidgetManager.getInstance(mApp).getAppWidgetIds(provider));
    }

    @Test
    public void networkModuleSetsInterfacesAndReportsTheirEvents() {
        NetworkManagementModule nm = NetworkManagementModule.get();
        // Extending SimpleNetworkManagementListener lets the test override just the status and
        // link callbacks.
        NetworkManagementModule.NetworkManagementListener listener =
                new NetworkManagementModule.SimpleNetworkManagementListener() {
                    @Override
                    public void interfaceStatusChanged(String iface, boolean up) {
                        mEvents.add("status " + iface + " " + up);
                    }

                    @Override
                    public void interfaceLinkStateChanged(String iface, boolean up) {
                        mEvents.add("link " + iface + " " + up);
                    }
                };
        assertTrue(nm.addListener(listener));
        // The finally block removes the listener even when an assertion fails, so it does not stay
        // registered after this test.
        try {
            // Setting eth0 up is reported as a status event; the link event comes only when the
            // host raises it.
            assertTrue(nm.setInterfaceState("eth0", true));
            assertTrue(nm.getEnableState("eth0"));
            MagicShellService.NetworkManagementModule host = hostModule(ModuleConfig.MODULE_NETWORK_MANAGEMENT);
            host.setLinkState("eth0", true);
            idleMain();
            assertTrue(nm.getLinkState("eth0"));
            assertEquals(Arrays.asList("status eth0 true", "link eth0 true"), mEvents);

            // A restarted host gets the observer again.
            Host.killMagicShell();
            // After the kill the host module is fetched again, so the link change below comes from
            // the restarted host.
            idleMain();
            host = hostModule(ModuleConfig.MODULE_NETWORK_MANAGEMENT);
            host.setLinkState("eth0", false);
            idleMain();
            // The listener added before the restart receives this event, so it must be the last
            // entry in the log.
            assertEquals("link eth0 false", mEvents.get(mEvents.size() - 1));
        } finally {
            nm.removeListener(listener);
        }
    }

    @Test
    public void powerModuleRebootsShutsDownCrashesSleepsAndWakes() {
        PowerManagerModule power = PowerManagerModule.get();
        // Reboot, shutdown and crash are not carried out; the host records each call as text, and
        // the reboot record carries its reason.
        assertTrue(power.reboot(false, "recovery", false));
        assertTrue(power.shutdown(false, false));
        assertTrue(power.crash("boom"));
        MagicShellService.PowerModule host = hostModule(ModuleConfig.MODULE_POWER);
        assertEquals(Arrays.asList("reboot recovery", "shutdown", "crash boom"), host.records);

        PowerManager pm = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
        // Sleep and wake act on the platform PowerManager, whose isInteractive flips to false and
        // back.
        assertTrue(power.goToSleep(0, 0, 0));
        assertFalse(pm.isInteractive());
        assertTrue(power.wakeUp(0, "factory", mApp.getPackageName()));
        assertTrue(pm.isInteractive());
    }

    @Test
    public void recoveryModuleWipesInstallsProcessesAndSchedulesUpdates() {
        RecoverySystemModule recovery = RecoverySystemModule.get();
        File ota = new File("/data/ota/update.zip");
        List<Integer> progress = new ArrayList<>();
        // Every accepted recovery call adds one record to the host module, and the records are
        // checked together at the end in call order.
        assertTrue(recovery.rebootWipeUserData(false, "factory reset"));
        assertTrue(recovery.installPackage(ota));
        assertTrue(recovery.installPackageLowReboot(ota));
        // The boolean overload is recorded with a bracketed tag, true as [processed] and false as
        // [], while installPackageLowReboot gets [low-level-reboot].
        assertTrue(recovery.installPackage(ota, true));
        assertTrue(recovery.installPackage(ota, false));
        assertTrue(recovery.processPackage(ota, progress::add));
        // Only packages under /data/ are processed.
        assertFalse(recovery.processPackage(new File("/sdcard/update.zip"), progress::add));
        assertTrue(recovery.scheduleUpdateOnBoot(ota));
        assertTrue(recovery.cancelScheduledUpdate());
        // Progress and records are read after idling the main looper, so queued deliveries have
        // run.
        idleMain();

        // The accepted package reports progress in steps of 25 from 0 to 100; the rejected one
        // adds neither progress nor a process record.
        assertEquals(Arrays.asList(0, 25, 50, 75, 100), progress);
        MagicShellService.RecoveryModule host = hostModule(ModuleConfig.MODULE_RECOVERY);
        assertEquals(Arrays.asList("wipe factory reset", "install " + ota,
                "install " + ota + " [low-level-reboot]", "install " + ota + " [processed]",
                "install " + ota + " []",
                "process " + ota, "schedule " + ota, "cancel"), host.records);
    }

    @Test
    public void runtimeModuleRunsCommandsWithInputOutputExitCodeAndKill() throws Exception {
        RuntimeModule runtime = RuntimeModule.get();
        // stdout and stderr come back as separate streams, and the shell's exit 3 is seen both by
        // waitFor and by exitValue.
        Process sh = runtime.exec(new String[] {"/system/bin/sh", "-c", "echo hi; echo oops >&2; exit 3"});
        assertEquals("hi\n", bounded(() -> read(sh.getInputStream())));
        assertEquals("oops\n", bounded(() -> read(sh.getErrorStream())));
        assertEquals(3, (int) bounded(sh::waitFor));
        assertEquals(3, sh.exitValue());

        Process cat = runtime.exec("cat");
        cat.getOutputStream().write("abc\n".getBytes());
        // Closing stdin gives cat end of input; without it cat would never exit and the read would
        // never reach end of stream.
        cat.getOutputStream().close();
        assertEquals("abc\n", bounded(() -> read(cat.getInputStream())));
        assertEquals(0, (int) bounded(cat::waitFor));

        Process sleep = runtime.exec("sleep 30");
        sleep.destroy();
        // destroy kills the process, and 137 is 128 plus signal 9, the status reported for a
        // SIGKILL.
        assertEquals(137, (int) bounded(sleep::waitFor));

        // helperSimpleShell returns the command's standard output as a string.
        assertEquals("hi\n", bounded(() -> runtime.helperSimpleShell("echo hi")));
        // Much stderr while stdout is still open.
        assertEquals("done\n", bounded(() -> runtime.helperSimpleShell("head -c 100000 /dev/zero >&2", "echo done")));
        // A command the host cannot start fails the call: no process, as without the service.
        assertNull(runtime.exec(new String[] {"pwd"}, null, new File("/no/such/dir")));
    }

    @Test
    public void serialModuleListsAndOpensPorts() throws Exception {
        MagicShellService.SerialModule host = hostModule(ModuleConfig.MODULE_SERIAL);
        // Registers a temporary file as the port ttyS1, so the module lists exactly that name and
        // can open it.
        host.putPort("ttyS1", File.createTempFile("ttyS1", null));
        SerialManagerModule serial = SerialManagerModule.get();
        assertArrayEquals(new String[] {"ttyS1"}, serial.getSerialPorts());
        assertEquals("ttyS1", serial.openSerialPort("ttyS1", 115200).getName());
        try {
            // A name the host does not know is reported as an IOException, not as a null port.
            serial.openSerialPort("ttyS9", 115200);
            fail("opened a missing port");
        } catch (IOException expected) {
        }
    }

    @Test
    public void wifiModuleManagesNetworksConnectionAndHotspot() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration line = new WifiConfiguration();
        // The configured SSID keeps the quotes the platform uses for UTF-8 names; the connection
        // info is built from raw bytes, and getSSID adds the quotes back.
        line.SSID = "\"FactoryLine\"";
        int id = wifi.addNetwork(line);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("FactoryLine".getBytes()).build());
        WifiManagerModule module = WifiManagerModule.get();

        assertEquals("\"FactoryLine\"", module.getPrivilegedConfiguredNetworks().get(0).SSID);
        assertEquals("\"FactoryLine\"", module.getConnectionInfo().getSSID());
        // removeNetwork takes the id that addNetwork returned, and afterwards the privileged list
        // is empty.
        assertTrue(module.removeNetwork(id));
        assertTrue(module.getPrivilegedConfiguredNetworks().isEmpty());

        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "FactoryAP";
        // The hotspot configuration round-trips unquoted, and enabling then disabling moves
        // getWifiApState between the ENABLED and DISABLED constants.
        assertTrue(module.setWifiApConfiguration(ap));
        assertEquals("FactoryAP", module.getWifiApConfiguration().SSID);
        assertTrue(module.setWifiApEnabled(null, true));
        assertEquals(WifiManagerModule.WIFI_AP_STATE_ENABLED, module.getWifiApState());
        assertTrue(module.setWifiApEnabled(null, false));
        assertEquals(WifiManagerModule.WIFI_AP_STATE_DISABLED, module.getWifiApState());
    }

    @Test
    public void windowModuleFreezesAndThawsRotationAndReadsIt() throws Exception {
        WindowManagerModule window = WindowManagerModule.get();
        ContentResolver cr = mApp.getContentResolver();
        Display display = ((DisplayManager) mApp.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        // The display is set to 270 so that the frozen and thawed readings can be told apart.
        shadowOf(display).setRotation(Surface.ROTATION_270);
        // Freezing turns off accelerometer rotation and stores 90 as the user rotation; while
        // frozen, getRotation reports that 90, not the display's 270.
        assertTrue(window.freezeRotation(Surface.ROTATION_90));
        assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Surface.ROTATION_90, Settings.System.getInt(cr, Settings.System.USER_ROTATION));
        assertEquals(Surface.ROTATION_90, window.getRotation());
        assertTrue(window.thawRotation());
        // Thawing turns accelerometer rotation back on, and getRotation follows the display again,
        // giving 270.
        assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Surface.ROTATION_270, window.getRotation());
    }
}
