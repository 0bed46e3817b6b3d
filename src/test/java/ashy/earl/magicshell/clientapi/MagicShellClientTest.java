/*
 * Tests MagicShellClient against the host connection set up when the app starts. Before the main
 * looper runs, the client is CONNECTING, module calls fail with false or -1, and runWhenReady
 * tasks wait in a queue. After idling it is CONNECTED, queued tasks run, and the app holds its
 * runtime permissions. After Host.killMagicShell, processes started through the host end with -1,
 * the version drops to 0 and calls fail until the next idle rebinds. bounded keeps a blocking wait
 * from hanging the test.
 */
package ashy.earl.magicshell.clientapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import ashy.earl.common.util.Client;
import ashy.earl.magicshell.module.SettingConfig;

import com.dorsazo.factorymode.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's connection to the MagicShell host, under TestApp: App.onCreate has asked for it. */
@RunWith(RobolectricTestRunner.class)
public class MagicShellClientTest {
    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a blocking call on a thread of its own, waiting at most 5 s for its result. */
    static <T> T bounded(Callable<T> call) throws Exception {
        FutureTask<T> result = new FutureTask<>(call);
        Thread t = new Thread(result);
        // A daemon thread cannot keep the JVM alive if the call never returns; get then throws
        // TimeoutException after 5 s and the test fails instead of hanging.
        t.setDaemon(true);
        t.start();
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsToTheBoundHostAndRunsReadyTasksThen() {
        MagicShellClient client = MagicShellClient.get();
        assertEquals(Client.STATE_CONNECTING, client.getState());
        // Before the host answers, calls fail: no module binder, no version for the gates.
        assertFalse(SettingsModule.get().put(SettingConfig.TABLE_SYSTEM, "setting_input_source", "x"));
        assertEquals(-1, WindowManagerModule.get().getRotation());

        List<String> ran = new ArrayList<>();
        // Not yet connected, so the task is queued; it runs once connected, when getVersion
        // already returns 79.
        MagicShellClient.runWhenReady(() -> ran.add("queued, version " + client.getVersion()));
        assertTrue(ran.isEmpty());

        idleMain();
        assertEquals(Client.STATE_CONNECTED, client.getState());
        assertEquals(Arrays.asList("queued, version 79"), ran);
        // Once connected, runWhenReady runs the task before returning, so it is in the list right
        // after the call.
        MagicShellClient.runWhenReady(() -> ran.add("at once"));
        assertEquals(Arrays.asList("queued, version 79", "at once"), ran);
    }

    @Test
    public void appGrantsItselfItsRuntimePermissionsOnceReady() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String[] runtime = {permission.WRITE_EXTERNAL_STORAGE, permission.ACCESS_FINE_LOCATION,
                permission.ACCESS_COARSE_LOCATION, permission.READ_PHONE_STATE,
                permission.READ_EXTERNAL_STORAGE};
        // None of the five is granted before the looper runs; the grant comes only after
        // connecting.
        for (String p : runtime) {
            assertEquals(p, PackageManager.PERMISSION_DENIED, pm.checkPermission(p, app.getPackageName()));
        }
        idleMain();
        for (String p : runtime) {
            assertEquals(p, PackageManager.PERMISSION_GRANTED, pm.checkPermission(p, app.getPackageName()));
        }
    }

    @Test
    public void losingTheHostEndsItsProcessesAndFailsCallsUntilItIsBack() throws Exception {
        idleMain();
        // exec needs the connection made by the idle above; left alone, sleep 2 ends in 2 s,
        // inside the 5 s bound.
        Process sleep = RuntimeModule.get().exec(new String[] {"sleep", "2"});

        Host.killMagicShell();
        // Losing the host ends the process early, and waitFor returns -1 rather than the exit code
        // of sleep itself.
        assertEquals(-1, (int) bounded(sleep::waitFor));
        sleep.destroy();
        // A version of 0 means no host, so the calls below fail just as they did before the first
        // connection.
        assertEquals(0, MagicShellClient.get().getVersion());
        assertFalse(SettingsModule.get().put(SettingConfig.TABLE_SYSTEM, "setting_input_source", "x"));
        assertEquals(-1, WindowManagerModule.get().getRotation());

        // The client binds the restarted host.
        idleMain();
        assertEquals(Client.STATE_CONNECTED, MagicShellClient.get().getState());
        assertTrue(SettingsModule.get().put(SettingConfig.TABLE_SYSTEM, "setting_input_source", "x"));
        assertEquals(0, WindowManagerModule.get().getRotation());
    }
}
