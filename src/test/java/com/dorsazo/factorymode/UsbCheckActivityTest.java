/*
 * Checks the USB screen against storage volumes faked through StorageManager's shadow, with a
 * temporary folder as the stick's path. plugIn decides which volumes exist, mount and unmount
 * broadcasts make the screen look again, and rows and button read back what it shows. Crashes on
 * any thread are collected by a default handler, and that list must stay empty.
 */
package com.dorsazo.factorymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorsazo.factorymode.custom.FileEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UsbCheckActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because the handler runs on whichever thread crashed, while the test reads the
     * list on its own thread.
     */
    private final List<Throwable> mCrashes = Collections.synchronizedList(new ArrayList<>());
    private Thread.UncaughtExceptionHandler mOldHandler;
    private File mUsb;

    @Before
    public void setUp() throws Exception {
        // A crash on the screen's worker thread kills the app on a TV.
        mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is swapped in before each test and put back in tearDown, so one test's
        // crashes are never collected by another.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> mCrashes.add(e));
        mUsb = tmp.newFolder("0CE0-2AA2");
        new File(mUsb, "Movies").mkdir();
        // Of these five entries only Movies, clip.MP4 and photo.jpg are expected as rows: the text
        // file and the dot-file are left out, and an upper-case extension still counts.
        new File(mUsb, "clip.MP4").createNewFile();
        new File(mUsb, "photo.jpg").createNewFile();
        new File(mUsb, "notes.txt").createNewFile();
        new File(mUsb, ".hidden.jpg").createNewFile();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mOldHandler);
    }

    private void plugIn(boolean usb, File... others) {
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_SERVICE);
        // Volumes are rebuilt from scratch on every call, so plugIn(false) after plugIn(true) also
        // removes the stick.
        shadowOf(sm).resetStorageVolumeList();
        UserHandle owner = Process.myUserHandle();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("emulated",
                new File("/storage/emulated/0"), "Internal storage", owner, "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        if (usb) {
            // The stick is registered before any others, so it is the first removable volume in
            // the list.
            shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:8,1", mUsb,
                    "SanDisk USB", owner, "mounted").setIsRemovable(true).build());
        }
        for (File other : others) {
            shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:8,17", other,
                    "KINGSTON", owner, "mounted").setIsRemovable(true).build());
        }
    }

    private static void until(BooleanSupplier cond) {
        // The limit is 5 s of wall time, not device time; each round runs Host for 20 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.run(20);
        }
    }

    private static List<String> rows(Activity a) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.usb_device_listview)).getAdapter();
        List<String> names = new ArrayList<>();
        // A null adapter, as before any scan has finished, gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((FileEntity) adapter.getItem(i)).getName());
        }
        // Sorting makes the result independent of the adapter's order; String order puts capitals
        // first, so Movies comes before clip.MP4 and photo.jpg, as in USB_ROWS.
        Collections.sort(names);
        return names;
    }

    private static String button(Activity a) {
        return ((Button) a.findViewById(R.id.usb_device_button)).getText().toString();
    }

    private static final List<String> USB_ROWS = List.of("Movies", "clip.MP4", "photo.jpg");

    @Test
    public void showsFirstUsbVolumeWithItsFoldersVideosAndPictures() throws Exception {
        // A second stick after the first: button and list both show the first.
        File other = tmp.newFolder("4A21-9F3C");
        new File(other, "Kingston").mkdir();
        // The second stick has a folder of its own, and it must not appear among the rows.
        plugIn(true, other);
        Activity a = Host.launch(new Intent(RuntimeEnvironment.getApplication(),
                UsbCheckActivity.class));

        assertEquals("SanDisk USB :" + mUsb.getPath(), button(a));
        // Paths are case-sensitive: the button draws its text as set.
        assertNull(((Button) a.findViewById(R.id.usb_device_button)).getTransformationMethod());
        // The wait also ends on the first crash, so a crash fails the next assert with its stack
        // instead of a time-out.
        until(() -> !rows(a).isEmpty() || !mCrashes.isEmpty());
        assertEquals(List.of(), mCrashes);
        assertEquals(USB_ROWS, rows(a));
    }

    @Test
    public void mountSeenAfterAReturnAndLeavingDoesNotCrash() {
        plugIn(false);
        Activity a = Host.launch(new Intent(RuntimeEnvironment.getApplication(),
                UsbCheckActivity.class));
        // EQUALS opens aging over the USB screen; the mount only happens after the return, so the
        // screen must still react once it is back in front.
        MainActivityTest.key(a, KeyEvent.KEYCODE_EQUALS);
        assertEquals(AgingActivity.class, Host.top().getClass());
        Host.top().finish();
        Host.run(50);
        plugIn(true);
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mUsb)));
        until(() -> rows(a).size() == 3);
        assertEquals("SanDisk USB :" + mUsb.getPath(), button(a));
        // DEL leaves the screen, which must be destroyed right after the key.
        MainActivityTest.key(a, KeyEvent.KEYCODE_DEL);
        assertTrue(a.isDestroyed());
    }

    @Test
    public void noDeviceThenMountAndUnmountBroadcasts() throws Exception {
        plugIn(false);
        Activity a = Host.launch(new Intent(RuntimeEnvironment.getApplication(),
                UsbCheckActivity.class));
        // 300 ms lets the first scan, with no stick present, finish.
        Host.run(300);
        assertEquals(a.getString(R.string.no_usb_device), button(a));
        assertEquals(List.of(), rows(a));
        assertEquals(List.of(), mCrashes);

        plugIn(true);
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mUsb)));
        until(() -> rows(a).size() == 3);
        assertEquals("SanDisk USB :" + mUsb.getPath(), button(a));
        assertEquals(USB_ROWS, rows(a));
        // The button rescans the volumes.
        File added = new File(mUsb, "new.jpg");
        assertTrue(added.createNewFile());
        a.findViewById(R.id.usb_device_button).performClick();
        // The scan thread leaves the shown list alone; its result comes through the main thread.
        Thread.sleep(300);
        assertEquals(USB_ROWS, rows(a));
        // new.jpg becomes the fourth row once the main thread runs, and it is deleted afterwards
        // so the stick folder is back to its setUp state.
        until(() -> rows(a).size() == 4);
        assertTrue(rows(a).contains("new.jpg"));
        assertTrue(added.delete());

        // Removing the volume and broadcasting the unmount must empty the list and show
        // no_usb_device again.
        plugIn(false);
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mUsb)));
        until(() -> rows(a).isEmpty() || !mCrashes.isEmpty());
        assertEquals(a.getString(R.string.no_usb_device), button(a));
        assertEquals(List.of(), mCrashes);
    }
}
