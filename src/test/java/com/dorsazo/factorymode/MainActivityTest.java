/*
 * Drives the main screen under Robolectric and holds the helpers the other screen tests import:
 * launch starts a screen and lets it settle, key sends a full press, advance moves only the main
 * looper's clock, waitUntil polls through Host.run, and frame builds a serial packet with its CRC
 * for Host.pcSend. Tests set SystemProperties before launching, because the screens read them for
 * key mode, serial mode, aging and 4k. Each test expects Host to start fresh, which TestApp
 * arranges.
 */
package com.dorsazo.factorymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorsazo.factorymode.serial_service.command.DataUtil;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.vo.RectInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** Issue 10 job 2: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts cls through Host with an explicit intent, then runs 50 ms so onCreate, onResume and
     * whatever they post have happened before the caller looks at views.
     */
    static Activity launch(Class<? extends Activity> cls) {
        Activity a = Host.launch(new Intent(RuntimeEnvironment.getApplication(), cls));
        Host.run(50);
        return a;
    }

    /** Device time only, for the screens' own timers. */
    static void advance(long ms) {
        // idleFor runs every main-looper message that falls due within ms, in time order, so a
        // chain of postDelayed steps fires exactly on its scheduled boundaries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends ACTION_DOWN and then ACTION_UP with the same code, so screens that act on either edge
     * both see it; 50 ms of Host.run then lets any screen or dialog it starts appear.
     */
    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.run(50);
    }

    /** Runs the TV until done holds, at most 3 s. */
    static void waitUntil(BooleanSupplier done) {
        // 150 rounds of 20 ms give the 3 s; the condition is checked before every round, so the
        // loop returns at once when it already holds.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Host.run(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A host frame AA LEN cmd args CRC, as the factory PC sends it. */
    static int[] frame(int... cmdAndArgs) {
        // head holds AA, LEN and the command bytes but not the CRC; LEN counts the whole frame, so
        // n command bytes give n + 4. Example: frame(0x11, 0x01) builds head AA 06 11 01, and the
        // two CRC bytes make the frame six bytes long, matching LEN.
        byte[] head = new byte[cmdAndArgs.length + 2];
        head[0] = (byte) 0xAA;
        head[1] = (byte) (cmdAndArgs.length + 4);
        for (int i = 0; i < cmdAndArgs.length; i++) {
            head[i + 2] = (byte) cmdAndArgs[i];
        }
        // The CRC covers head including AA and LEN, and only its first two bytes go into the
        // frame.
        byte[] crc = DataUtil.getCRC(head);
        int[] f = new int[head.length + 2];
        for (int i = 0; i < head.length; i++) {
            // Masking with 0xFF turns signed bytes such as (byte) 0xAA, which is -86, back into
            // 0..255 values for pcSend.
            f[i] = head[i] & 0xFF;
        }
        f[head.length] = crc[0] & 0xFF;
        f[head.length + 1] = crc[1] & 0xFF;
        return f;
    }

    static int background(Activity a, int id) {
        // Assumes the view's background is a plain ColorDrawable; any other drawable makes the
        // cast throw.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void infoLineBlinks() {
        Activity a = launch(MainActivity.class);
        TextView info = a.findViewById(R.id.info);
        advance(1000);
        String shown = info.getText().toString();
        String version = SystemProperties.get("ro.build.version.incremental");
        // An empty version would reduce this check to a search for two newlines, so it is ruled
        // out first.
        assertTrue(shown, !version.isEmpty() && shown.contains("\n" + version + "\n"));
        assertTrue(shown, shown.contains("WIFI-MAC: " + App.getWifiMac() + "\n"));
        assertTrue(shown, shown.contains("MID: " + App.getMacStatus() + " & "));
        assertTrue(shown, shown.contains(new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5").format(new Date())));
        // At 4 s the text is three spaces rather than empty, and 1.5 s later, at 5.5 s, it is
        // shown again.
        advance(3000);
        assertEquals("   ", info.getText().toString());
        advance(1500);
        assertTrue(info.getText().toString().contains("WIFI-MAC: "));
    }

    @Test
    public void infoLineBlinksOnceAfterReturnsFromTheMenu() {
        // Serial mode lets frame 0x11 01 from the PC reach the screen and put another screen in
        // front of main.
        SystemProperties.set("persist.sys.factory_serialport", "true");
        Activity main = launch(MainActivity.class);
        TextView info = main.findViewById(R.id.info);
        // Two trips away and back; each return could start another blink timer, and the count
        // below shows that only one runs.
        for (int i = 0; i < 2; i++) {
            Host.pcSend(0, frame(0x11, 0x01));
            waitUntil(() -> Host.top() != main);
            advance(2000);
            Host.top().finish();
            Host.run(50);
        }
        // One cycle from the last return: shown after 1 s, then blank, shown, blank in 8 s.
        advance(1000);
        // Samples the text every 100 ms for 8 s, 80 samples, and counts each change between blank
        // and shown; a second timer out of step with the first would push the count past 3.
        int toggles = 0;
        for (int t = 0; t < 8000; t += 100) {
            boolean blank = info.getText().toString().trim().isEmpty();
            advance(100);
            toggles += blank != info.getText().toString().trim().isEmpty() ? 1 : 0;
        }
        assertEquals(3, toggles);
    }

    @Test
    public void buttonsOpenTheirScreensAndWindowLeavesRoomForThem() {
        // mShowButtonMode is static and outlives this test, so finally puts it back even when an
        // assertion fails.
        App.mShowButtonMode = true;
        try {
            Activity main = launch(MainActivity.class);
            RectInfo r = HitvManager.getInstance().getSourceManager().getWindowRect();
            // With the buttons shown the video window is 1442 by 811 at y 138 instead of the full
            // screen checked in videoWindowFillsThePanel.
            assertEquals("0,138,1442,811", r.getX() + "," + r.getY() + "," + r.getW() + "," + r.getH());
            int[] ids = {R.id.start_aging, R.id.start_reboot_wipe, R.id.start_switch_hdmi,
                    R.id.start_usb_device, R.id.start_volume, R.id.start_wifi_test, R.id.start_screenbad};
            Class<?>[] screens = {AgingActivity.class, RebootWipeUserDataActivity.class,
                    SwitchHdmiSource.class, UsbCheckActivity.class, VolumePressureActivity.class,
                    WifiPressureActivity.class, ScreenBadSpotsCheckActivity.class};
            // ids and screens are parallel: button i must open screens[i], and finishing that
            // screen must bring main back in front before the next button is tried.
            for (int i = 0; i < ids.length; i++) {
                View button = main.findViewById(ids[i]);
                assertTrue(button.isShown());
                button.performClick();
                Host.run(50);
                assertEquals(screens[i], Host.top().getClass());
                Host.top().finish();
                Host.run(50);
                assertEquals(main, Host.top());
            }
        } finally {
            App.mShowButtonMode = false;
        }
    }

    @Test
    public void videoWindowFillsThePanel() {
        launch(MainActivity.class);
        RectInfo r = HitvManager.getInstance().getSourceManager().getWindowRect();
        assertEquals("0,0,1920,1080", r.getX() + "," + r.getY() + "," + r.getW() + "," + r.getH());
        // The property is set before a second launch, and that launch must set the window to 3840
        // by 2160.
        SystemProperties.set("persist.sys.display.4k2k", "true");
        launch(MainActivity.class);
        r = HitvManager.getInstance().getSourceManager().getWindowRect();
        assertEquals("0,0,3840,2160", r.getX() + "," + r.getY() + "," + r.getW() + "," + r.getH());
    }

    @Test
    public void serialColoursCoverTheScreenAndAreRestored() {
        SystemProperties.set("persist.sys.factory_serialport", "true");
        Activity a = launch(MainActivity.class);
        View video = a.findViewById(R.id.hdmi_layout);
        // Frame 0x28 carries red, green and blue bytes, here 12 34 56, which must become the
        // background of R.id.main while the video layout is hidden.
        Host.pcSend(0, frame(0x28, 0x12, 0x34, 0x56));
        waitUntil(() -> background(a, R.id.main) == Color.rgb(0x12, 0x34, 0x56));
        assertEquals(View.GONE, video.getVisibility());
        // 0x27 with 01 must paint white; 0x27 with 00 must show the video again and put back the
        // background_top colour.
        Host.pcSend(0, frame(0x27, 0x01));
        waitUntil(() -> background(a, R.id.main) == Color.WHITE);
        Host.pcSend(0, frame(0x27, 0x00));
        waitUntil(() -> video.getVisibility() == View.VISIBLE);
        assertEquals(a.getColor(R.color.background_top), background(a, R.id.main));
    }

    @Test
    public void agingOnEqualsAndMenu() {
        Activity main = launch(MainActivity.class);
        // EQUALS and MENU both open aging from main; each aging screen is finished before the next
        // key so that main is in front again.
        for (int code : new int[] {KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_MENU}) {
            key(main, code);
            assertEquals(AgingActivity.class, Host.top().getClass());
            Host.top().finish();
            Host.run(50);
        }
        assertEquals(main, Host.top());

        // While aging is on, every return to the main screen goes back to aging.
        SystemProperties.set("persist.sys.aging", "true");
        key(main, KeyEvent.KEYCODE_EQUALS);
        // Host.top may still be the aging screen that is being finished, so the wait also requires
        // an aging screen that is not finishing.
        Host.top().finish();
        // The main screen comes back and starts aging again, however slow the machine.
        waitUntil(() -> Host.top() instanceof AgingActivity && !Host.top().isFinishing());
    }

    @Test
    public void wipeDialogOnBackDelAndHome() {
        Activity main = launch(MainActivity.class);
        for (int code : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_HOME}) {
            // reset clears the latest dialog, so each round checks the dialog its own key opened
            // and not the one left from the round before.
            ShadowAlertDialog.reset();
            key(main, code);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.reboot_wipe_userdata), shadowOf(dialog).getMessage());
            dialog.dismiss();
            assertEquals(main, Host.top());
        }
    }

    @Test
    public void hdmiLabelsFromKeysAndSerial() {
        SystemProperties.set("persist.sys.factory_serialport", "true");
        Activity main = launch(MainActivity.class);
        TextView label = main.findViewById(R.id.txtinfo);
        // PREVIOUS, NEXT and ENVELOPE must show HDMI1, HDMI2 and HDMI3 in that order, so the
        // expected text is HDMI plus i + 1.
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_ENVELOPE};
        for (int i = 0; i < codes.length; i++) {
            key(main, codes[i]);
            assertEquals("HDMI" + (i + 1), label.getText().toString());
            assertEquals(View.VISIBLE, label.getVisibility());
        }
        advance(3000);
        assertEquals(View.GONE, label.getVisibility());
        // Serial 0x25 d3=2 asks the screen in front for HDMI2.
        Host.pcSend(0, frame(0x25, 0x02));
        waitUntil(() -> label.getVisibility() == View.VISIBLE);
        assertEquals("HDMI2", label.getText().toString());
    }

    @Test
    public void redWhilePowerIsHeldInKeyMode() {
        Activity main = launch(MainActivity.class);
        View video = main.findViewById(R.id.hdmi_layout);
        int normal = main.getColor(R.color.background_top);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER);
        // held is the same press repeated once, 500 ms later, as a long press delivers it; down on
        // its own is a short press.
        KeyEvent held = KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER);

        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(held);
        assertEquals(normal, background(main, R.id.main));
        main.dispatchKeyEvent(up);

        SystemProperties.set("persist.sys.factory_keymode", "true");
        // In key mode the first down changes nothing; only the repeat turns the background red and
        // hides the video, and up must restore both.
        main.dispatchKeyEvent(down);
        assertEquals(normal, background(main, R.id.main));
        main.dispatchKeyEvent(held);
        assertEquals(main.getColor(R.color.red), background(main, R.id.main));
        assertEquals(View.GONE, video.getVisibility());
        main.dispatchKeyEvent(up);
        assertEquals(normal, background(main, R.id.main));
        assertEquals(View.VISIBLE, video.getVisibility());
    }
}
