/*
 * Exercises Client's connection states against Robolectric's shadow package manager and
 * bindService. A matching signature connects, and a mismatched one is refused without binding. A
 * missing server waits for its PACKAGE_ADDED broadcast, and a bind that never delivers a
 * connection is retried after 5 s. resetSingleton is shared with the other tests in the package;
 * setUp uses it to clear PackageChangeHelper, which Client registers with. Tests idle the main
 * looper to deliver bind callbacks, and tearDown runs it 10 s ahead.
 */
package ashy.earl.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import ashy.earl.common.app.App;

import java.lang.reflect.Field;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientTest {
    static final String PKG = "com.example.server";
    static final ComponentName SERVICE = new ComponentName(PKG, PKG + ".Service");

    /**
     * Wraps the raw binder in an IInterface whose asBinder returns it, so a test can compare
     * c.service() with the binder it installed; states fills in order through the listener added
     * in the constructor.
     */
    static class TestClient extends Client<IInterface> {
        final List<Integer> states = new ArrayList<>();

        TestClient(Signature check) {
            // The package and class match SERVICE, which the shadow maps to a binder; check is the
            // signature the installed package must carry, and the tests that pass null connect to
            // a package installed with none.
            super(PKG, PKG + ".Service", "client", "test", check);
            addServiceListener(states::add);
        }

        @Override
        protected IInterface onServiceConnectedLocked(IBinder binder) {
            return () -> binder;
        }

        @Override
        protected void onServiceDiedLocked() {
        }

        @Override
        protected void onStateChanged(int state) {
        }
    }

    private Application mApp;

    /** Client registers with the process-wide PackageChangeHelper; each test gets a fresh one. */
    static void resetSingleton(Class<?> c) throws Exception {
        // Throws NoSuchFieldException if c declares no sSelf; passing null as the target works
        // only because the field is static.
        Field f = c.getDeclaredField("sSelf");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        App.appOnCreate(mApp);
        resetSingleton(PackageChangeHelper.class);
    }

    @After
    public void tearDown() {
        // Leaves no bind timeout pending on the shared main loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /**
     * Registers PKG as an enabled package with the given signatures; called with no arguments,
     * info.signatures is an empty array.
     */
    private void install(Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.enabled = true;
        info.signatures = signatures;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    @Test
    public void connectsToInstalledServiceWithRightSignature() {
        install(new Signature("abcd"));
        Binder binder = new Binder();
        shadowOf(mApp).setComponentNameAndServiceForBindService(SERVICE, binder);
        TestClient c = new TestClient(new Signature("abcd"));
        c.connectService(mApp);
        // connectService moves to CONNECTING at once; onServiceConnected arrives only when the
        // main looper idles.
        assertEquals(Client.STATE_CONNECTING, c.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Client.STATE_CONNECTING, Client.STATE_CONNECTED), c.states);
        // Already connected, so the wait returns true without blocking for its one unit.
        assertTrue(c.blockUntilConnected(1));
        assertEquals(binder, c.service().asBinder());

        // After release the state falls back to DISCONNECTED and the connect request is dropped.
        c.release();
        assertEquals(Client.STATE_DISCONNECTED, c.getState());
        assertFalse(c.isConnectRequested());
    }

    @Test
    public void wrongSignatureIsRefused() {
        install(new Signature("abcd"));
        TestClient c = new TestClient(new Signature("ef01"));
        c.connectService(mApp);
        // The signature check fails before any bind: SIGNATURE_ERROR is the only state reported
        // and the shadow records no connection.
        assertEquals(Arrays.asList(Client.STATE_SIGNATURE_ERROR), c.states);
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void missingServerConnectsOnceItsPackageIsAdded() {
        TestClient c = new TestClient(null);
        c.connectService(mApp);
        // With PKG absent the client stays in STATE_SERVIER_NOT_INSTALL instead of binding; the
        // later ADDED broadcast for PKG restarts the connect, giving CONNECTING then CONNECTED.
        assertEquals(Client.STATE_SERVIER_NOT_INSTALL, c.getState());

        install();
        shadowOf(mApp).setComponentNameAndServiceForBindService(SERVICE, new Binder());
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Client.STATE_SERVIER_NOT_INSTALL, Client.STATE_CONNECTING,
                Client.STATE_CONNECTED), c.states);
    }

    @Test
    public void rebindsWhenNothingConnectsWithinFiveSeconds() {
        install();
        // The connection comes back inside bindService, before CONNECTING: it is dropped, as if
        // the service never answered.
        shadowOf(mApp).setBindServiceCallsOnServiceConnectedDirectly(true);
        TestClient c = new TestClient(null);
        c.connectService(mApp);
        assertEquals(Client.STATE_CONNECTING, c.getState());
        // At 4999 ms only the first bind exists; the 5000th millisecond fires the timeout, which
        // binds again, leaving two connections and a second CONNECTING.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, shadowOf(mApp).getBoundServiceConnections().size());
        assertEquals(Arrays.asList(Client.STATE_CONNECTING, Client.STATE_CONNECTING), c.states);

        c.release();
        // Running 10 s past release shows that no bind timeout fires after it: DISCONNECTED is the
        // only new state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(Client.STATE_CONNECTING, Client.STATE_CONNECTING,
                Client.STATE_DISCONNECTED), c.states);
    }
}
