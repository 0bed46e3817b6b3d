/*
 * Checks that package broadcasts reach PackageChangeHelper listeners only when the listener's
 * reason mask matches, carrying the package from the URI, the uid and the boolean extras. It also
 * checks that NetworkChangeHelper reports losing the active network, and finding it again on a
 * delayed recheck that needs no broadcast. Each test starts from an Application set up by
 * App.appOnCreate, with both helper singletons cleared, so receivers and listeners from earlier
 * tests cannot leak in. Broadcasts are delivered on the paused main looper, so every send idles it
 * before asserting.
 */
package ashy.earl.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import ashy.earl.common.app.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChangeHelperTest {
    /**
     * Collects every ExtraInfo it is handed, in arrival order; the reason given to the constructor
     * is the mask PackageListener uses to decide which events reach this recorder.
     */
    static class Recorder extends PackageChangeHelper.PackageListener {
        final List<PackageChangeHelper.ExtraInfo> got = new ArrayList<>();

        Recorder(int reason) {
            super(reason);
        }

        @Override
        protected void onPackageChagned(PackageChangeHelper.ExtraInfo info) {
            got.add(info);
        }
    }

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        App.appOnCreate(mApp);
        // Clearing the singletons makes get() build new helpers registered with this test's
        // Application rather than an earlier one.
        ClientTest.resetSingleton(PackageChangeHelper.class);
        ClientTest.resetSingleton(NetworkChangeHelper.class);
    }

    @After
    public void tearDown() {
        // Running a minute ahead drains delayed posts such as the 30 s network recheck, so none
        // fires into the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    /**
     * Builds a package: URI for pkg, adds the optional extra set to true, and always adds uid
     * 10042, which the tests then expect in ExtraInfo.uid; idle() delivers the broadcast before
     * returning.
     */
    private void send(String action, String pkg, String extra) {
        Intent i = new Intent(action, Uri.parse("package:" + pkg));
        if (extra != null) i.putExtra(extra, true);
        i.putExtra(Intent.EXTRA_UID, 10042);
        mApp.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packageEventsReachListenersByReasonMask() {
        PackageChangeHelper helper = PackageChangeHelper.get(mApp);
        Recorder added = new Recorder(PackageChangeHelper.REASON_ADDED);
        Recorder removed = new Recorder(PackageChangeHelper.REASON_REMOVED);
        helper.addListener(added);
        helper.addListener(removed);

        // EXTRA_REPLACING makes isReplacing true; only the REASON_ADDED listener is called, so
        // removed stays empty.
        send(Intent.ACTION_PACKAGE_ADDED, "com.x", Intent.EXTRA_REPLACING);
        assertEquals(1, added.got.size());
        assertEquals("com.x", added.got.get(0).pkgName);
        assertEquals(10042, added.got.get(0).uid);
        assertTrue(added.got.get(0).isReplacing());
        assertTrue(removed.got.isEmpty());

        send(Intent.ACTION_PACKAGE_REMOVED, "com.y", Intent.EXTRA_DATA_REMOVED);
        assertEquals(1, removed.got.size());
        assertTrue(removed.got.get(0).isDataRemoved());
        assertFalse(removed.got.get(0).isReplacing());

        // After removeListener the REMOVED broadcast reaches no one: removed keeps its single
        // record while added grows to 2, and with no extra, isReplacing reads false.
        helper.removeListener(removed);
        send(Intent.ACTION_PACKAGE_REMOVED, "com.y", null);
        send(Intent.ACTION_PACKAGE_ADDED, "com.z", null);
        assertEquals(1, removed.got.size());
        assertEquals(2, added.got.size());
        assertFalse(added.got.get(1).isReplacing());
    }

    @Test
    public void changedAndFullyRemovedCarryTheirExtras() {
        // REASON_ALL accepts every kind of event, so both broadcasts arrive in the order they were
        // sent.
        Recorder all = new Recorder(PackageChangeHelper.REASON_ALL);
        PackageChangeHelper.get(mApp).addListener(all);

        // Built by hand instead of with send because it carries a String[] extra and no uid.
        Intent changed = new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.c"));
        changed.putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, new String[]{"com.c.A"});
        changed.putExtra(Intent.EXTRA_DONT_KILL_APP, true);
        mApp.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        send(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.f", null);

        assertEquals(2, all.got.size());
        assertEquals(PackageChangeHelper.REASON_CHANGED, all.got.get(0).reason);
        assertArrayEquals(new String[]{"com.c.A"}, all.got.get(0).changeList);
        assertTrue(all.got.get(0).isDontKillApp());
        assertEquals(PackageChangeHelper.REASON_FULLY_REMOVED, all.got.get(1).reason);
        // FULLY_REMOVED reports isDataRemoved as true even though this broadcast set no
        // EXTRA_DATA_REMOVED extra.
        assertTrue(all.got.get(1).isDataRemoved());
    }

    @Test
    public void networkLossAndSilentReturnAreReported() {
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        NetworkChangeHelper helper = NetworkChangeHelper.get();
        // Robolectric's ConnectivityManager starts with an active network, so the helper sees one
        // before any change; lastName holds its name for the loss event.
        assertTrue(helper.hasActiveNetwork());
        String lastName = helper.getNetworkName();
        List<List<Object>> events = new ArrayList<>();
        helper.addNetworkListener((on, type, name) -> events.add(Arrays.asList(on, type, name)));

        // With no active network, notifySelfNetworkCheck makes the helper check without a
        // broadcast; exactly one event arrives: false, a null type and the last known name.
        shadowOf(cm).setActiveNetworkInfo(null);
        helper.notifySelfNetworkCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList(false, null, lastName)), events);
        assertFalse(helper.hasActiveNetwork());

        // No broadcast when the network comes back: the recheck 30 s after the loss finds it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // 29 999 ms is one short of the 30 s recheck, so only the loss is recorded; the next
        // millisecond fires the recheck, whose event carries the wifi type name and extra info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_999));
        assertEquals(1, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList(true, wifi.getTypeName(), wifi.getExtraInfo()), events.get(1));
        assertTrue(helper.hasActiveNetwork());
    }
}
