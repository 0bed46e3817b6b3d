/*
 * Calls the Kotlin extensions from Java as static functions of their file classes: fullscreen,
 * database transactions, URI and JSON conversion, RemoteCallbackList broadcasting, view bitmaps
 * and clicks, and toasts. Java lambdas stand in for Kotlin function types, so each returns a
 * value, Unit.INSTANCE or null. sneakyThrow lets a lambda throw a checked RemoteException that the
 * functional interface does not declare. callback() builds a minimal IInterface backed by a new
 * Binder, ready to register in a RemoteCallbackList.
 */
package ashy.earl.ktx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import ashy.earl.ktx.app.ActivityKt;
import ashy.earl.ktx.database.sqlite.SQLiteDatabaseKt;
import ashy.earl.ktx.net.UriKt;
import ashy.earl.ktx.org.json.JSONArrayKt;
import ashy.earl.ktx.os.FileKt;
import ashy.earl.ktx.os.RemoteCallbackListKt;
import ashy.earl.ktx.view.ViewKt;
import ashy.earl.ktx.widget.ToastKt;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * startNewTask, start and systemService have reified type parameters: only Kotlin callers can
 * inline them, so they are not reachable from these Java tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KtxTest {
    @SuppressWarnings("unchecked")
    static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }

    /**
     * Each call creates its own Binder, so every callback registered is a separate entry in the
     * list.
     */
    static IInterface callback() {
        IBinder binder = new Binder();
        return () -> binder;
    }

    @Test
    public void fullscreenSetsImmersiveFlags() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityKt.fullscreen(activity);
        // Masking with the three flags checks that all are set, whatever other visibility flags
        // are also present.
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
    }

    @Test
    public void transactionCommitsOrRollsBack() {
        // Passing null to create opens an in-memory database that closes with db.close().
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (v INTEGER)");
        // When the block returns normally, its value, 42, comes back and its insert is kept; when
        // it throws, the exception propagates and its insert is rolled back, leaving one row in t.
        int result = SQLiteDatabaseKt.transaction(db, true, d -> {
            d.execSQL("INSERT INTO t VALUES (?)", new Object[]{1});
            return 42;
        });
        assertEquals(42, result);
        try {
            SQLiteDatabaseKt.transaction(db, false, d -> {
                d.execSQL("INSERT INTO t VALUES (?)", new Object[]{2});
                throw new IllegalStateException("abort");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "t"));
        db.close();
    }

    @Test
    public void urisAndJsonObjectList() throws Exception {
        assertEquals("1", UriKt.toUri("http://host/p?q=1").getQueryParameter("q"));
        assertEquals("file:///data/x.txt", FileKt.toUri(new File("/data/x.txt")).toString());
        // The mapper receives only the object elements: 2 and "s" are skipped, so the result is
        // [1, 3].
        JSONArray array = new JSONArray("[{\"a\":1}, 2, \"s\", {\"a\":3}]");
        assertEquals(Arrays.asList(1, 3), JSONArrayKt.toList(array, j -> j.optInt("a")));
    }

    @Test
    public void remoteCallbacksAllRunDespiteRemoteException() {
        RemoteCallbackList<IInterface> list = new RemoteCallbackList<>();
        IInterface dead = callback();
        list.register(dead, "cookie-dead");
        // Registered without a cookie, so callWithCookie passes null for this entry.
        list.register(callback());   // no cookie
        Set<Object> called = new HashSet<>();
        // A RemoteException from one callback does not stop the others: both are invoked, so
        // called holds 2.
        RemoteCallbackListKt.call(list, cb -> {
            called.add(cb);
            if (cb == dead) sneakyThrow(new RemoteException("gone"));
            return null;
        });
        assertEquals(2, called.size());

        Set<Object> cookies = new HashSet<>();
        RemoteCallbackListKt.callWithCookie(list, (cb, cookie) -> {
            cookies.add(cookie);
            if (cb == dead) sneakyThrow(new RemoteException("gone"));
            return null;
        });
        assertEquals(new HashSet<>(Arrays.asList("cookie-dead", null)), cookies);
    }

    @Test
    public void throwingCallbackStillFinishesBroadcast() {
        RemoteCallbackList<IInterface> list = new RemoteCallbackList<>();
        list.register(callback(), "cookie");
        // Exceptions other than RemoteException propagate out of both call and callWithCookie.
        try {
            RemoteCallbackListKt.call(list, cb -> {
                throw new ArithmeticException("bug");
            });
            fail();
        } catch (ArithmeticException expected) {
        }
        try {
            RemoteCallbackListKt.callWithCookie(list, (cb, cookie) -> {
                throw new ArithmeticException("bug");
            });
            fail();
        } catch (ArithmeticException expected) {
        }
        // beginBroadcast throws while a broadcast is still open, so getting 1 here shows both
        // failed calls still finished theirs.
        assertEquals(1, list.beginBroadcast());
        list.finishBroadcast();
    }

    @Test
    public void viewBitmapNeedsLayoutAndClickRunsAction() {
        View view = new View(RuntimeEnvironment.getApplication());
        try {
            // A view that is not laid out has no size and toBitmap rejects it with
            // IllegalStateException; after layout to 20 by 10 the bitmap has that size and the
            // config requested.
            ViewKt.toBitmap(view, Bitmap.Config.ARGB_8888);
            fail();
        } catch (IllegalStateException expected) {
        }
        view.layout(0, 0, 20, 10);
        Bitmap bitmap = ViewKt.toBitmap(view, Bitmap.Config.RGB_565);
        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());
        assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());

        int[] clicks = {0};
        // The Kotlin parameter is a function returning Unit, so the Java lambda must return
        // Unit.INSTANCE.
        ViewKt.onClick(view, v -> {
            clicks[0]++;
            return Unit.INSTANCE;
        });
        view.performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void toastShowsTextOrResource() {
        Application app = RuntimeEnvironment.getApplication();
        // The text overload returns the Toast it showed; the resource overload resolves the string
        // id; both count as shown toasts.
        Toast toast = ToastKt.toast(app, "hi", Toast.LENGTH_LONG);
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        ToastKt.toast(app, android.R.string.ok, Toast.LENGTH_SHORT);
        assertEquals(app.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
