/*
 * Robolectric test that drives WifiPressureActivity from start to finish. It turns Wi-Fi off,
 * seeds the shadow WifiManager with scan results, launches the screen and reads back the rendered
 * list rows. It then swaps the scan results to catch the periodic refresh. It finishes by sending
 * serial frames through Host.pcSend and checking the list's visibility and the root view's
 * background colour. The helpers build scan results, flatten adapter rows into "ssid level"
 * strings and append a CRC from DataUtil to each frame.
 */
package com.dorsazo.factorymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.factorymode.serial_service.command.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiPressureActivityTest {
    /**
     * The application's WifiManager, the same one the activity reads, so the shadow's scan results
     * and enabled state are what the screen sees.
     */
    private final WifiManager mWifi = (WifiManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.WIFI_SERVICE);

    /**
     * Sets only the three fields the list filters and ranks on: name, level in dBm and capability
     * flags.
     */
    private static ScanResult net(String ssid, int rssi, String capabilities) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = rssi;
        r.capabilities = capabilities;
        return r;
    }

    /** The rows the list shows, "ssid level". */
    private static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.wifi_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter with no recycled view, so the text
            // reflects the adapter's current data.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.wifi_ssid)).getText() + " "
                    + ((TextView) row.findViewById(R.id.wifi_level)).getText());
        }
        return rows;
    }

    /** The factory PC sends a frame; its CRC is appended. */
    private static void pcSend(int... body) {
        // Ints are narrowed to bytes only for the CRC computation; the frame itself stays an int
        // array for Host.pcSend.
        byte[] b = new byte[body.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) body[i];
        }
        byte[] crc = DataUtil.getCRC(b);
        int[] frame = Arrays.copyOf(body, body.length + 2);
        // Java bytes are signed, so the CRC bytes are masked back to 0..255 before they are
        // appended, in the order DataUtil returns them.
        frame[body.length] = crc[0] & 0xFF;
        frame[body.length + 1] = crc[1] & 0xFF;
        Host.pcSend(500, frame);
    }

    private static int background(Activity a) {
        // Assumes the root view's background is a ColorDrawable; any other drawable type would
        // throw ClassCastException here.
        return ((ColorDrawable) a.findViewById(R.id.main).getBackground()).getColor();
    }

    @Test
    public void switchesWifiOnListsNetworksRefreshesEvery5sAndSerialColoursCoverTheList() {
        // Wi-Fi starts disabled, so the assertion after launch shows that the activity itself
        // switches it on.
        mWifi.setWifiEnabled(false);
        String wpa = "[WPA2-PSK-CCMP][ESS]";
        // Covers each filtering case: a duplicate SSID at a weaker level, an open network, an
        // empty SSID, an IBSS (ad-hoc) entry, and levels from -40 down to -105 dBm.
        shadowOf(mWifi).setScanResults(new ArrayList<>(List.of(
                net("Lab", -45, wpa), net("Office", -60, wpa), net("Lab", -72, wpa),
                net("Guest", -75, "[ESS]"), net("Cellar", -85, wpa), net("Far", -105, wpa),
                net("", -40, "[ESS]"), net("Printer", -50, "[IBSS]"))));

        Activity a = Host.launch(new Intent(RuntimeEnvironment.getApplication(),
                WifiPressureActivity.class));
        // Taken right after launch, so the refresh delay is measured from the moment the screen
        // came up.
        long shown = SystemClock.uptimeMillis();
        Host.run(100);
        // The expected levels run from 4 at -45 dBm down to 0 at -105 dBm, and "Lab" appears once,
        // at its stronger -45.
        assertTrue(mWifi.isWifiEnabled());
        // One row per named network, its strongest signal, strongest first; no hidden or ad-hoc.
        assertEquals(List.of("Lab 4", "Office 3", "Guest 2", "Cellar 1", "Far 0"), rows(a));

        // The new results shrink the row count from 5 to 2, which is how the loop below detects
        // the refresh.
        shadowOf(mWifi).setScanResults(new ArrayList<>(List.of(
                net("Office", -40, wpa), net("Lab", -90, wpa))));
        ListView wifiList = a.findViewById(R.id.wifi_list);
        // Polls in 50 ms steps and fails once 6 s pass with no change; the refresh time must then
        // land within 100 ms of 5 s.
        while (wifiList.getAdapter().getCount() == 5) {
            assertTrue("no refresh", SystemClock.uptimeMillis() - shown < 6000);
            Host.run(50);
        }
        long refreshed = SystemClock.uptimeMillis() - shown;
        assertTrue("refreshed after " + refreshed + " ms", refreshed >= 4900 && refreshed <= 5100);
        // Office at -40 now ranks first at level 4 and Lab at -90 drops to 1, so the rows are
        // rebuilt from the new results rather than merged with the old ones.
        assertEquals(List.of("Office 4", "Lab 1"), rows(a));

        View list = a.findViewById(R.id.wifi);
        pcSend(0xAA, 0x06, 0x10, 0x01); // factory serial mode on
        // Command 0x28 is expected to hide the list and fill the background with the three
        // following bytes as R, G and B.
        pcSend(0xAA, 0x08, 0x28, 0x10, 0x20, 0x30);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(Color.rgb(0x10, 0x20, 0x30), background(a));
        // Command 0x27 with 0 brings the list back on the theme's background_top colour; with 1 it
        // hides the list and paints the background white.
        pcSend(0xAA, 0x06, 0x27, 0x00);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(a.getColor(R.color.background_top), background(a));
        pcSend(0xAA, 0x06, 0x27, 0x01);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(a.getColor(R.color.white), background(a));
    }
}
