/*
 * Simulates the TV around the app under Robolectric and drives it for the tests. setUp runs before
 * the app starts: it clears a package listener left by an earlier app, sets system properties,
 * opens the serial cable and grants install-time permissions. It also installs helper packages,
 * registers the MagicShell and SerialService binders, and readies TV input, Wi-Fi, media session
 * and playback. Tests write frames with pcSend and pass time with run, which steps the main looper
 * and, through manageActivities, keeps sStack and sStopped as an activity manager would. tearDown
 * ends the activities, the service and the MagicShell connection before the next test.
 */
package com.dorsazo.factorymode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.media.AudioManager;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.media.tv.ITvInputManager;
import android.media.tv.StandInTvInputManager;
import android.media.tv.TvInputInfo;
import android.os.Bundle;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import ashy.earl.common.util.Client;
import ashy.earl.common.util.PackageChangeHelper;
import ashy.earl.magicshell.MagicShellService;
import ashy.earl.magicshell.clientapi.MagicShellClient;

import com.dorsazo.factorymode.serial_service.SerialService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The TV around the app under Robolectric, for the start harness and the tests: the device
 * settings, the stand-in hosts (MagicShell, the TV input service, the media stack), the serial
 * cable to the factory PC, and the activity manager's part (starting the activities the app asks
 * for, resuming the one below when the top one finishes).
 */
public final class Host {
    /**
     * Set only when openCable makes the cable itself.
     */
    private static OutputStream sPcOut;
    /**
     * Bytes the PC has read: the reader thread appends, and tests reset or copy it, always under
     * its own lock.
     */
    private static final ByteArrayOutputStream sPcIn = new ByteArrayOutputStream();
    /**
     * Controller of the SerialService whose binder answers binds to SerialService; destroyed and
     * nulled in tearDown.
     */
    private static ServiceController<SerialService> sSerial;
    private static final ComponentName SHELL =
            new ComponentName("ashy.earl.magicshell", MagicShellService.class.getName());
    /**
     * The current MagicShell host binder; replaced by a new one each time killMagicShell runs.
     */
    private static MagicShellService.Host sShell;
    /**
     * Activities from bottom to top; top() is the last entry.
     */
    private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<>();
    /**
     * Parallel to sStack, index for index: true while that activity is stopped because an opaque
     * one covers it. Both lists grow and shrink together.
     */
    private static final List<Boolean> sStopped = new ArrayList<>();
    /** The platform's runtime (dangerous) permissions among those the app requests. */
    private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE");
    private static StandInTvInputManager sTvInputs;

    private Host() {
    }

    /** What the TV has in place before the app starts. */
    static void setUp(Application app) {
        // Static fields survive from test to test in one run, so the listener of the previous
        // test's app is dropped by reflection.
        try {
            // A new app process: no package listener of an earlier app (its receivers ended with it).
            Field helper = PackageChangeHelper.class.getDeclaredField("sSelf");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        android.os.SystemProperties.set("persist.sys.factorymode", "true");
        // The TV's firmware build, which Robolectric's build.prop lacks.
        android.os.SystemProperties.set("ro.build.version.incremental", "V20240615");
        // The cable comes before the app starts, since openCable sets the serialport.device
        // property the app's serial port is opened with.
        openCable();

        // A freshly installed app holds its install-time permissions, not its runtime ones.
        PackageInfo self = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // Every requested permission outside RUNTIME_PERMISSIONS gets the granted flag; e.g.
        // READ_PHONE_STATE stays ungranted, so TvPackageManager reports it denied.
        for (int i = 0; i < self.requestedPermissions.length; i++) {
            if (!RUNTIME_PERMISSIONS.contains(self.requestedPermissions[i])) {
                self.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }

        // The MagicShell host, and the TV's apps whose data a factory reset clears.
        for (String pkg : new String[] {SHELL.getPackageName(), "com.dorsazo.launch", "com.dorsazo.server",
                "com.dorsazo.player"}) {
            // Only the package name is filled in; these packages just have to be known to the
            // package manager.
            PackageInfo installed = new PackageInfo();
            installed.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        startMagicShell(app);

        // Created once per test; its binder is registered for the explicit SerialService intent,
        // so the app's bind reaches this instance.
        sSerial = Robolectric.buildService(SerialService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SerialService.class),
                new ComponentName(app, SerialService.class), sSerial.get().onBind(new Intent()));

        sTvInputs = new StandInTvInputManager();
        // Registered as the TV_INPUT_SERVICE binder, so the platform's TvInputManager calls land
        // in sTvInputs.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
                sTvInputs);
        // The TV's Wi-Fi is off until the app turns it on; a scan answers with a list, empty
        // until a scan finds networks.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Off here, so BootTest's enabled check shows the app switched it on.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setScanResults(new ArrayList<>());
        // Robolectric's MediaSessionManager talks to an empty proxy; the TV's session service
        // hands volume adjustments (mute too) on to the audio service.
        ReflectionHelpers.setField(app.getSystemService(MediaSessionManager.class), "mService",
                new SessionService());
        // A TV's media stack plays any file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * Starts the MagicShell host service. It is bound by its intent: setComponentNameAndService-
     * ForBindService sets the one default binder of every bind, which SerialService's replaces.
     */
    private static void startMagicShell(Application app) {
        // onBind's result is cast to MagicShellService.Host, so tests can reach it through
        // magicShell and killMagicShell can kill it.
        MagicShellService service = Robolectric.buildService(MagicShellService.class).create().get();
        sShell = (MagicShellService.Host) service.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(SHELL), SHELL, sShell);
    }

    /** The running MagicShell host, whose module stand-ins tests reach with getModule(name). */
    public static MagicShellService.Host magicShell() {
        return sShell;
    }

    /**
     * The MagicShell host process dies: its binder is dead, the connections to it are told, and
     * the system has a new host ready for the next bind.
     */
    public static void killMagicShell() {
        Application app = RuntimeEnvironment.getApplication();
        // The old host is killed and a new one registered before any connection is told, so a
        // reconnect from onServiceDisconnected binds the new host.
        sShell.kill();
        startMagicShell(app);
        // Iterates a copy of the list, since the disconnect callbacks may bind or unbind while the
        // loop runs; only connections declared inside Client are told.
        for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            if (c.getClass().getEnclosingClass() == Client.class) {
                c.onServiceDisconnected(SHELL);
            }
        }
    }

    /** The media session service's volume adjustments. */
    private static class SessionService extends ISessionManager.Default {
        @Override
        public void dispatchAdjustVolume(String pkg, String opPkg, int stream, int delta, int flags) {
            // The delta goes on unchanged, so mute and unmute reach AudioManager the same way as
            // volume steps.
            Context context = RuntimeEnvironment.getApplication();
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .adjustStreamVolume(stream, delta, flags);
        }
    }

    static void tearDown() {
        // The app's main loop outlives the test, but not its looper's messages: a wake-up still
        // pending would hold back the next test's delayed tasks, whose clock starts over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Goes from top to bottom, skipping activities already destroyed, so no lifecycle call
        // runs twice.
        for (int i = sStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = sStack.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        sStack.clear();
        sStopped.clear();
        // Null when setUp never built the service or it was already destroyed.
        if (sSerial != null) {
            sSerial.destroy();
            sSerial = null;
        }
        // Under the lock, since the reader thread may still be appending.
        synchronized (sPcIn) {
            sPcIn.reset();
        }
        // The app's process ends: its MagicShell connection goes, so the next test's app binds
        // its own host.
        killMagicShell();
        // killMagicShell has told the app's connections the host is gone; the client's singleton
        // is released after that.
        MagicShellClient.get().release();
    }

    /**
     * The TV's package manager (registered in robolectric.properties): a package holds a
     * permission it requests only when granted. Robolectric's own reports the app's package as
     * holding all of them.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class TvPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int checkPermission(String permName, String pkgName) {
            // Falls back to Robolectric's answer for a package without a record or without both
            // permission arrays.
            PackageInfo info = getInternalMutablePackageInfo(pkgName);
            if (info == null || info.requestedPermissions == null
                    || info.requestedPermissionsFlags == null) {
                return super.checkPermission(permName, pkgName);
            }
            // Granted only when the permission is both requested and flagged; a permission the
            // package never requested is denied.
            for (int i = 0; i < info.requestedPermissions.length; i++) {
                if (permName.equals(info.requestedPermissions[i])
                        && (info.requestedPermissionsFlags[i]
                                & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    return PackageManager.PERMISSION_GRANTED;
                }
            }
            return PackageManager.PERMISSION_DENIED;
        }
    }

    /** The TV's permission checks for the app's own process agree with its package manager. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class TvContext extends ShadowContextImpl {
        @RealObject
        private Context mContext;

        @Implementation
        @Override
        protected int checkPermission(String permission, int pid, int uid) {
            String pkg = mContext.getPackageName();
            // Only checks for this process's uid with a known package go to the package manager;
            // any other uid keeps Robolectric's answer.
            if (uid != android.os.Process.myUid() || pkg == null) {
                return super.checkPermission(permission, pid, uid);
            }
            return mContext.getPackageManager().checkPermission(permission, pkg);
        }
    }

    /**
     * The serial cable: a pty pair made by socat, the TV's end named by the Java system property
     * serialport.device. When the start command names a device, the factory PC is on its other end.
     */
    private static void openCable() {
        // A device given by the start command is used as is, and no PC end is opened here.
        if (System.getProperty("serialport.device") != null) {
            return;
        }
        try {
            File dir = new File("target/cable");
            dir.mkdirs();
            File tv = new File(dir, "tv");
            File pc = new File(dir, "pc");
            // Old links are deleted so the wait below ends only once this socat has made new ones.
            tv.delete();
            pc.delete();
            // raw with echo=0 passes every byte unchanged and sends none back, so frames arrive as
            // written.
            Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tv,
                    "pty,raw,echo=0,link=" + pc).redirectErrorStream(true).start();
            // The shutdown hook ends socat when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
            // Up to 100 polls of 50 ms, 5 s in all; if the links never appear, opening them below
            // throws and becomes the IllegalStateException.
            for (int i = 0; i < 100 && !(tv.exists() && pc.exists()); i++) {
                Thread.sleep(50);
            }
            sPcOut = new FileOutputStream(pc);
            InputStream in = new FileInputStream(pc);
            // Copies everything arriving at the PC end into sPcIn until end of stream or an error;
            // as a daemon it doesn't keep the JVM alive.
            Thread reader = new Thread(() -> {
                byte[] buf = new byte[4096];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        synchronized (sPcIn) {
                            sPcIn.write(buf, 0, n);
                        }
                    }
                } catch (IOException ignored) {
                }
            }, "factory-pc");
            reader.setDaemon(true);
            reader.start();
            // Set last, once the PC end is open and being read, so the app finds a working device
            // when it opens the port.
            System.setProperty("serialport.device", tv.getAbsolutePath());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("no serial cable (socat)", e);
        }
    }

    /** The factory PC sends a frame, then the TV runs for ms; returns what reached the PC. */
    public static byte[] pcSend(long ms, int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // Each int keeps its low 8 bits, e.g. 0xAB becomes the byte -85.
            bytes[i] = (byte) frame[i];
        }
        // Reset before writing so the returned bytes hold only what came after this frame.
        synchronized (sPcIn) {
            sPcIn.reset();
        }
        try {
            sPcOut.write(bytes);
            sPcOut.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // run always makes at least one 10 ms step, so ms = 0 still gives one step.
        run(ms);
        return pcReceived();
    }

    /** What reached the PC since its last send. */
    public static byte[] pcReceived() {
        synchronized (sPcIn) {
            return sPcIn.toByteArray();
        }
    }

    /** Starts an activity as the launcher does. */
    public static Activity launch(Intent intent) {
        // Drops one pending start intent before starting this one.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return start(intent);
    }

    /** The activity in front. */
    public static Activity top() {
        // Null when no activity is open.
        return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1).get();
    }

    /** Runs the TV for ms of real and device time: the main looper, activity starts and finishes. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even ms = 0 gives one step; e.g. run(100) makes about 10 steps. Each step
        // is a 10 ms real sleep for the serial and reader threads and a 10 ms advance of the
        // looper clock.
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the run ends early.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            manageActivities();
        } while (System.currentTimeMillis() < end);
    }

    private static void manageActivities() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every pending start, including those made by activities started in this loop.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // An intent without a component (a permission request) goes to the system's own
            // screens, which this TV does not draw.
            if (next.getComponent() != null) {
                start(next);
            }
        }
        // Finishing activities come off the top one by one; the one beneath is restarted first if
        // it was stopped, then resumed. The loop repeats if that one is finishing too.
        while (!sStack.isEmpty() && top().isFinishing()) {
            sStack.remove(sStack.size() - 1).pause().stop().destroy();
            sStopped.remove(sStopped.size() - 1);
            if (!sStack.isEmpty()) {
                int i = sStack.size() - 1;
                if (sStopped.get(i)) {
                    sStack.get(i).restart();
                    sStopped.set(i, false);
                }
                sStack.get(i).resume();
            }
        }
        // Runs what the lifecycle calls posted for now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            // The activity class is loaded by name, so it must be on the test classpath; callers
            // pass only intents with a component.
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The current top is paused before the new activity is created, in the platform's order.
        if (!sStack.isEmpty()) {
            sStack.get(sStack.size() - 1).pause();
        }
        // setup() takes the new activity through create, start and resume until it is visible.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        // A translucent newcomer leaves the one below started, so when it finishes only a resume
        // is needed; an opaque one stops it and marks it in sStopped.
        if (!sStack.isEmpty() && !isTranslucent(c.get())) {
            sStack.get(sStack.size() - 1).stop();
            sStopped.set(sStopped.size() - 1, true);
        }
        sStack.add(c);
        sStopped.add(false);
        return c.get();
    }

    private static boolean isTranslucent(Activity a) {
        TypedArray t = a.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsTranslucent});
        // False when the theme doesn't set windowIsTranslucent.
        boolean translucent = t.getBoolean(0, false);
        t.recycle();
        return translucent;
    }

    /** Writes what the screen in front shows to a PNG. */
    public static File screenshot(Activity a, File png) throws IOException {
        View v = a.getWindow().getDecorView();
        // At least 1 x 1, since createBitmap rejects a zero size, which a view not yet laid out
        // has.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // png must have a parent directory; it is made if missing.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** The TV input service. */
    public static StandInTvInputManager tvInputs() {
        return sTvInputs;
    }

    /** A hardware input (an HDMI port) appears, as the TV's input service lists it. */
    public static void addTvInput(String id, int type) {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.droidlogic.tvinput";
        service.serviceInfo.name = "com.droidlogic.tvinput.services.HdmiInputService";
        service.serviceInfo.applicationInfo = new ApplicationInfo();
        try {
            // The hidden TvInputInfo constructor is found by its exact parameter list; if the
            // platform's differs, the lookup fails and becomes an IllegalStateException.
            Constructor<TvInputInfo> c = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class,
                    String.class, int.class, boolean.class, CharSequence.class, int.class, Icon.class,
                    Icon.class, Icon.class, String.class, boolean.class, boolean.class, int.class,
                    HdmiDeviceInfo.class, boolean.class, int.class, String.class, Bundle.class);
            c.setAccessible(true);
            // id fills both the String and the CharSequence parameter, and type the int after it;
            // everything else is zero, false or null.
            sTvInputs.addTvInput(c.newInstance(service, id, type, true, id, 0, null, null, null, null,
                    false, false, 0, null, false, 0, null, null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lines the stand-in reboot and input commands recorded. */
    public static String stubCommands() throws IOException {
        // The directory comes from STUB_LOG_DIR, else target; a missing log reads as an empty
        // string.
        File log = new File(System.getenv().getOrDefault("STUB_LOG_DIR", "target"),
                "stub-commands.log");
        return log.exists() ? new String(java.nio.file.Files.readAllBytes(log.toPath())) : "";
    }
}
