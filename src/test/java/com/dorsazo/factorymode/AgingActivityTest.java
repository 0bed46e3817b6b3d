/*
 * Drives the aging screen through its colour cycle and running clock, then checks its serial
 * handling: a time query answered with a CRC-terminated frame, and a close command that removes
 * the screen. Time is simulated with advance, frames are built with frame, and they are sent with
 * Host.pcSend.
 */
package com.dorsazo.factorymode;

import static com.dorsazo.factorymode.MainActivityTest.advance;
import static com.dorsazo.factorymode.MainActivityTest.background;
import static com.dorsazo.factorymode.MainActivityTest.frame;
import static com.dorsazo.factorymode.MainActivityTest.launch;
import static com.dorsazo.factorymode.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemProperties;
import android.widget.TextView;

import com.dorsazo.factorymode.serial_service.command.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 11 job 3: the aging screen. */
@RunWith(RobolectricTestRunner.class)
public class AgingActivityTest {

    /**
     * Renders bytes as uppercase hex, two digits each; %02X on a byte gives its unsigned value, so
     * (byte) 0xAB becomes "AB".
     */
    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    @Test
    public void coloursStepTimeRunsAndSerialReadsTimeAndCloses() {
        // Set before launch so the property is already in place when the activity starts.
        SystemProperties.set("persist.sys.factory_serialport", "true");
        Activity aging = launch(AgingActivity.class);
        // The background changes every 5 seconds through white, red, green, blue and black; the
        // sixth check finds white again, showing that the cycle repeats.
        for (int colour : new int[] {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE}) {
            assertEquals(colour, background(aging, R.id.main));
            advance(5000);
        }
        // Adding the 30 seconds of the colour loop, about 2 h 3 min 30 s have passed; only hours
        // and minutes are checked, since the seconds depend on when the clock started.
        advance((2 * 3600 + 3 * 60) * 1000);
        String time = ((TextView) aging.findViewById(R.id.aging_time)).getText().toString();
        assertTrue(time, time.startsWith("Aging time 02:03:"));

        // 0x7A: the time via action 84, minutes then hours.
        byte[] reply = {(byte) 0xAB, 0x07, 0x7B, 0x03, 0x02};
        String got = hex(Host.pcSend(1500, frame(0x7A)));
        // endsWith checks that the reply frame and its DataUtil.getCRC bytes end what was
        // received, leaving any earlier bytes unchecked.
        assertTrue(got, got.endsWith(hex(reply) + hex(DataUtil.getCRC(reply))));
        // 0x13 d3=0: action 26 closes the screen.
        Host.pcSend(0, frame(0x13, 0x00));
        // Closing shows as no activity left on top.
        waitUntil(() -> Host.top() == null);
    }
}
