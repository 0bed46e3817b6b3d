/*
 * Checks the bad-pixel screen, which shows one of nine pattern drawables on R.id.cotent: arrow and
 * channel keys step through them with wrap-around, digit keys jump straight to one, a held power
 * key in key mode shows red until release, and certain keys close the screen.
 */
package com.dorsazo.factorymode;

import static com.dorsazo.factorymode.MainActivityTest.key;
import static com.dorsazo.factorymode.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 11 job 9: the bad-pixel check. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBadSpotsCheckActivityTest {
    /**
     * Index n is the pattern for digit n; pattern 0 is the one shown at launch.
     */
    private static final int[] PATTERNS = {R.drawable.factory_test0, R.drawable.factory_test1,
            R.drawable.factory_test2, R.drawable.factory_test3, R.drawable.factory_test4,
            R.drawable.factory_test5, R.drawable.factory_test6, R.drawable.factory_test7,
            R.drawable.factory_test8};

    private static void assertPattern(Activity a, int n) {
        Drawable bg = a.findViewById(R.id.cotent).getBackground();
        // Compares by the resource id the background drawable was created from, read through its
        // shadow, not by pixels.
        assertEquals("pattern " + n, PATTERNS[n], shadowOf(bg).getCreatedFromResId());
    }

    @Test
    public void patternsStepWithWrapAndDigitsPick() {
        Activity a = launch(ScreenBadSpotsCheckActivity.class);
        assertPattern(a, 0);
        // From 0, LEFT wraps to 8 and RIGHT from 8 wraps back to 0; the channel keys step the same
        // way.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertPattern(a, 8);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertPattern(a, 0);
        key(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertPattern(a, 1);
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertPattern(a, 0);
        // KEYCODE_0 to KEYCODE_8 are consecutive, so KEYCODE_0 + n is digit n; counting down from
        // 8 makes every press change the pattern.
        for (int n = 8; n >= 0; n--) {
            key(a, KeyEvent.KEYCODE_0 + n);
            assertPattern(a, n);
        }
    }

    @Test
    public void redWhilePowerIsHeldInKeyMode() {
        Activity a = launch(ScreenBadSpotsCheckActivity.class);
        // Moves to pattern 1 first, so the restore after release can be told apart from a reset to
        // 0.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER);
        KeyEvent held = KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1);
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(held);
        assertPattern(a, 1);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER));

        SystemProperties.set("persist.sys.factory_keymode", "true");
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(held);
        assertEquals(a.getColor(R.color.red),
                ((ColorDrawable) a.findViewById(R.id.cotent).getBackground()).getColor());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER));
        assertPattern(a, 1);
    }

    @Test
    public void closedBy194And2004AndDel() {
        for (int code : new int[] {194, 2004, KeyEvent.KEYCODE_DEL}) {
            key(launch(ScreenBadSpotsCheckActivity.class), code);
            // A null top means the screen finished and left nothing in front.
            assertNull(Host.top());
        }
    }
}
