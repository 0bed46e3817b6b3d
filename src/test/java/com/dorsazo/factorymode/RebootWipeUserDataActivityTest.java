/*
 * Covers the factory reset screen: one button opens a confirmation dialog. Cancel must change
 * nothing; confirm clears the user data of three packages, turns factory mode off, sets the input
 * source setting, shows a toast and, 2 s later, runs a power-off command, which the test counts in
 * Host's record of stub commands.
 */
package com.dorsazo.factorymode;

import static com.dorsazo.factorymode.MainActivityTest.advance;
import static com.dorsazo.factorymode.MainActivityTest.launch;
import static com.dorsazo.factorymode.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Issue 11 job 4: factory reset. */
@RunWith(RobolectricTestRunner.class)
public class RebootWipeUserDataActivityTest {

    private static int powerOffs() throws IOException {
        // Counts "reboot -p" in the command log; split with limit -1 keeps trailing empty strings,
        // so a match at the very end still counts: "x reboot -p" splits into two parts, giving 1.
        return Host.stubCommands().split("reboot -p", -1).length - 1;
    }

    private static AlertDialog askAndAnswer(Activity a, int button) {
        a.findViewById(R.id.rebootWipeUserData).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Clicks the requested button, then runs 50 ms so the dialog's handlers have run before
        // the caller checks anything.
        dialog.getButton(button).performClick();
        Host.run(50);
        return dialog;
    }

    @Test
    public void cancelDoesNothingConfirmWipesAndPowersOff2sLater() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        List<String> cleared = ((ShadowApplicationPackageManager) Shadow.extract(
                RuntimeEnvironment.getApplication().getPackageManager())).getClearedApplicationUserDataPackages();
        int before = powerOffs();
        Activity a = launch(RebootWipeUserDataActivity.class);

        // Cancel only closes the dialog; every value checked below must still be in its starting
        // state.
        assertFalse(askAndAnswer(a, DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertTrue(cleared.isEmpty());
        assertEquals("true", SystemProperties.get("persist.sys.factorymode"));
        assertNull(Settings.System.getString(cr, "setting_input_source"));
        assertNull(ShadowToast.getLatestToast());

        askAndAnswer(a, DialogInterface.BUTTON_POSITIVE);
        // The three packages must be cleared in exactly this order.
        assertEquals(Arrays.asList("com.dorsazo.launch", "com.dorsazo.server", "com.dorsazo.player"), cleared);
        assertEquals("false", SystemProperties.get("persist.sys.factorymode"));
        assertEquals("SHOWTOP", Settings.System.getString(cr, "setting_input_source"));
        assertEquals("\u590d\u4f4d\u6210\u529f\u5566\uff01", ShadowToast.getTextOfLatestToast());
        // At 1.9 s of device time, plus a real 300 ms sleep for work off the main thread, no
        // power-off may have run yet; the next 100 ms reaches 2 s, and then it must appear.
        advance(1900);
        Thread.sleep(300);
        assertEquals(before, powerOffs());
        advance(100);
        waitUntil(() -> {
            try {
                return powerOffs() == before + 1;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("0", SystemProperties.get("persist.sys.debug"));
    }
}
