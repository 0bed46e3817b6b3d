/*
 * Tests the factory menu screen that a serial frame opens, and the shorter menu dialog reached
 * from the main screen. open writes a 0x11 frame through Host.pcSend and waits until Host's
 * activity stack shows FactoryMenuActivity. rows renders each list row through its adapter to read
 * the name and value texts, and select walks the selection with D-pad keys. ModeSetting is a
 * singleton shared by all tests, so tests that change its colour temperature or gains save them
 * first and put them back in finally.
 */
package com.dorsazo.factorymode;

import static com.dorsazo.factorymode.MainActivityTest.frame;
import static com.dorsazo.factorymode.MainActivityTest.key;
import static com.dorsazo.factorymode.MainActivityTest.launch;
import static com.dorsazo.factorymode.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.factorymode.bluetooth.BluetoothActivity;
import com.dorsazo.factorymode.serial_service.FactoryDialog;
import com.dorsazo.factorymode.serial_service.FactoryMenuActivity;
import com.dorsazo.factorymode.serial_service.FactoryMenuDialog;
import com.dorsazo.factorymode.serial_service.command.ModeSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Issue 11 jobs 1 and 2: the factory menu screen and the menu dialog. */
@RunWith(RobolectricTestRunner.class)
public class FactoryMenuTest {
    /**
     * Indexed by the colour temperature value 0 to 2; the tests wrap the index with i % 3.
     */
    private static final String[] TEMPERATURES = {"normal", "WARM", "COLD"};

    @Before
    public void serialMode() {
        // Every test starts with the serial-port property true and the serial number that row 6
        // shows.
        SystemProperties.set("persist.sys.factory_serialport", "true");
        SystemProperties.set("persist.sys.serialno", "SN12345");
    }

    /** The factory PC opens the menu: serial 0x11 with d3=1. */
    private static FactoryMenuActivity open() {
        // With 0 ms pcSend returns after one short run step; waitUntil does the real waiting.
        Host.pcSend(0, frame(0x11, 0x01));
        waitUntil(() -> Host.top() instanceof FactoryMenuActivity);
        return (FactoryMenuActivity) Host.top();
    }

    /** Each row as "name=value", the way the list draws it. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build each row anew, so every call reads the
            // adapter's current values, including rows not laid out on screen.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.menu_name)).getText() + "="
                    + ((TextView) row.findViewById(R.id.menu_value)).getText());
        }
        return rows;
    }

    private static String row(ListView list, int i) {
        return rows(list).get(i);
    }

    /** Moves the selection with the remote's up and down keys. */
    private static void select(Activity a, ListView list, int position) {
        // At most 40 presses, so an unreachable row ends the loop and the assert below fails
        // instead of the test hanging.
        for (int i = 0; i < 40 && list.getSelectedItemPosition() != position; i++) {
            key(a, list.getSelectedItemPosition() < position ? KeyEvent.KEYCODE_DPAD_DOWN
                    : KeyEvent.KEYCODE_DPAD_UP);
        }
        assertEquals(position, list.getSelectedItemPosition());
    }

    @Test
    public void menuFromSerialShowsValuesAndClosesOn26DelAndBack() {
        FactoryMenuActivity menu = open();
        ListView list = menu.findViewById(R.id.list);
        // Expected values come from ModeSetting as it stands, since earlier tests may have left it
        // at any temperature.
        int temp = ModeSetting.getInstance().getColorTemperature();
        int red = ModeSetting.getInstance().getRGBgain(1);
        List<String> rows = rows(list);
        assertEquals(16, rows.size());
        assertEquals("Factory hotkey=ON", rows.get(1));
        assertEquals("Aging Mode =OFF", rows.get(2));
        assertEquals("Version=" + App.getSystemVersion(), rows.get(3));
        assertEquals("=SN12345", rows.get(6));
        assertEquals("Color=" + TEMPERATURES[temp], rows.get(8));
        // Off the normal temperature the gain rows show the stored value less 128, e.g. a stored
        // red of 140 shows as 12 under WARM, and the offset rows show 0 instead of 128.
        assertEquals("R gain=" + (temp == 0 ? red : red - 128), rows.get(9));
        assertEquals("R offset=" + (temp == 0 ? "128" : "0"), rows.get(12));
        assertEquals("Bluetooth=\u70b9\u51fb\u8fdb\u5165\u67e5\u770b", rows.get(15));
        // Only the start of the text is compared, because the line goes on after the date.
        String today = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5").format(new Date());
        assertTrue(((TextView) menu.findViewById(R.id.date)).getText().toString().startsWith("Date:" + today));

        // A frame with d3 = 0 closes the menu; a null top means no activity is left on Host's
        // stack.
        Host.pcSend(0, frame(0x11, 0x00));
        waitUntil(() -> Host.top() == null);
        // Each key gets a freshly opened menu, since the one before has already finished.
        for (int code : new int[] {KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_BACK}) {
            key(open(), code);
            assertEquals(null, Host.top());
        }
    }

    @Test
    public void leftAndRightChangeTheSelectedSetting() {
        FactoryMenuActivity menu = open();
        ListView list = menu.findViewById(R.id.list);
        ModeSetting ms = ModeSetting.getInstance();
        int temp = ms.getColorTemperature();
        // Temperature 0 first, so the gain rows show the raw stored values used in the checks
        // below.
        ms.SetColorTemperature(0, 1);
        // Saved before any key changes them, for the finally block.
        int[] gains = {ms.getRGBgain(1), ms.getRGBgain(2), ms.getRGBgain(3)};
        try {
            select(menu, list, 1);
            key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
            // Right on the hotkey row writes false and left writes true again, leaving the
            // property as @Before set it.
            assertEquals("false", SystemProperties.get("persist.sys.factory_serialport"));
            assertEquals("Factory hotkey=OFF", row(list, 1));
            key(menu, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("true", SystemProperties.get("persist.sys.factory_serialport"));

            select(menu, list, 2);
            key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals("Aging Mode =ON", row(list, 2));
            key(menu, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("false", SystemProperties.get("persist.sys.aging"));

            select(menu, list, 4);
            key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
            // Row 4 is checked only through the toast the key raises.
            assertEquals("\u4e0a\u7535\u6a21\u5f0f\u4e3a\uff1a\u4e0a\u7535\u81ea\u52a8\u5f00\u673a\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\uff01",
                    ShadowToast.getTextOfLatestToast());

            select(menu, list, 8);
            // Three right presses from normal give WARM, COLD and then normal again; the left
            // presses that follow wrap from normal to COLD and come back down to normal.
            for (int i = 1; i <= 3; i++) {
                key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
                assertEquals("Color=" + TEMPERATURES[i % 3], row(list, 8));
            }
            for (int i = 2; i >= 0; i--) {
                key(menu, KeyEvent.KEYCODE_DPAD_LEFT);
                assertEquals("Color=" + TEMPERATURES[i], row(list, 8));
            }

            // Red at 255 tests both ends: right wraps to 0, left from 0 wraps to 255, and another
            // left gives 254.
            ms.gainSetting(1, 255, 0, 0);
            select(menu, list, 9);
            key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals("R gain=0", row(list, 9));
            key(menu, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("R gain=255", row(list, 9));
            key(menu, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("R gain=254", row(list, 9));
            select(menu, list, 10);
            key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
            // Green and blue start from the values saved above, so one press moves each by exactly
            // 1.
            assertEquals("G gain=" + (gains[1] + 1), row(list, 10));
            select(menu, list, 11);
            key(menu, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("B gain=" + (gains[2] - 1), row(list, 11));
        } finally {
            // Each call restores one channel, passing its saved gain in that channel's position
            // and 0 in the others.
            ms.gainSetting(1, gains[0], 0, 0);
            ms.gainSetting(2, 0, gains[1], 0);
            ms.gainSetting(3, 0, 0, gains[2]);
            ms.SetColorTemperature(temp, 1);
        }
    }

    @Test
    public void bluetoothItemEnablesBluetoothAndOpensItsScreen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is off first, so the enabled check proves the menu item turned it on.
        shadowOf(adapter).setEnabled(false);
        FactoryMenuActivity menu = open();
        ListView list = menu.findViewById(R.id.list);
        select(menu, list, 15);
        // Center on row 15 enables the adapter and starts BluetoothActivity, which then sits on
        // top of Host's stack.
        key(menu, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(adapter.isEnabled());
        assertEquals(BluetoothActivity.class, Host.top().getClass());
    }

    @Test
    public void refreshesAfterAction1000() {
        ModeSetting ms = ModeSetting.getInstance();
        int temp = ms.getColorTemperature();
        // Start at normal so the later change to COLD shows in the row.
        ms.SetColorTemperature(0, 1);
        try {
            ListView list = open().findViewById(R.id.list);
            assertEquals("Color=normal", row(list, 8));
            // Serial 0x31 d3=2 sets the cold temperature, then sends action 1000.
            Host.pcSend(0, frame(0x31, 0x02));
            waitUntil(() -> ms.getColorTemperature() == 2);
            // Right after the setting changes the row still shows normal; only the later action
            // 1000 redraws it, which the next wait checks.
            assertEquals("Color=normal", row(list, 8));
            waitUntil(() -> row(list, 8).equals("Color=COLD"));
        } finally {
            ms.SetColorTemperature(temp, 1);
        }
    }

    @Test
    public void menuDialogOnKey1AndFactoryDialogShowTheShortList() {
        Activity main = launch(MainActivity.class);
        key(main, KeyEvent.KEYCODE_1);
        // Key 1 on the main screen shows the dialog; getLatestDialog picks the last one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FactoryMenuDialog && dialog.isShowing());
        List<String> rows = rows(dialog.findViewById(R.id.list));
        // Seven rows and no colour or gain rows; the same list is expected from FactoryDialog
        // below.
        assertEquals(Arrays.asList("White Balance =", "Factory hotkey=OFF", "Aging Mode =OFF",
                "Version=" + App.getSystemVersion(), "Power on Mode =", "Factory Reset =OFF",
                "=SN12345"), rows);
        dialog.dismiss();

        // FactoryDialog is built and shown directly with the DialogRight style, not through a key.
        new FactoryDialog(main, R.style.DialogRight).show();
        Dialog other = ShadowDialog.getLatestDialog();
        assertTrue(other instanceof FactoryDialog && other.isShowing());
        assertEquals(rows, rows(other.findViewById(R.id.list)));
    }
}
