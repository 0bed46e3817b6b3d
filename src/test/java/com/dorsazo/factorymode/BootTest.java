/*
 * Checks what the app has set up once Robolectric has started it in factory mode, then what the
 * main screen adds. The single test reads Wi-Fi, the serial log, the system volume, a debug
 * property and the serial version frame. It then steps the main looper's clock to watch the Wi-Fi
 * level follow two scan results, and finally opens MainActivity through Host. appConnections
 * counts only connections declared inside App, so bindings made by other classes leave the count
 * alone.
 */
package com.dorsazo.factorymode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/** The app process starts on a TV in factory mode (App.onCreate, then the main screen). */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void bootInFactoryModeStartsWifiSerialAndVersion() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Host.setUp leaves Wi-Fi off, so enabled here means the app turned it on.
        assertTrue(wifi.isWifiEnabled());
        assertEquals(1, appConnections());
        // Built from the serialport.device property, so the expected log line matches whichever
        // device path the cable got.
        String port = "openSerialPort: " + System.getProperty("serialport.device") + " (115200)";
        assertTrue(ShadowLog.getLogsForTag("SerialPortManager").stream()
                .anyMatch(l -> l.msg.equals(port)));
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals("1", SystemProperties.get("persist.sys.debug"));
        // AB LEN 58 "V20240615" (the CRC is added when sent).
        byte[] version = {(byte) 0xAB, 14, 0x58, 'V', '2', '0', '2', '4', '0', '6', '1', '5'};
        assertArrayEquals(version, App.getSystemSerialVersion());

        // The Wi-Fi level of the (blank-named) network: first read 5 s after boot, then every 7 s.
        ScanResult ap = new ScanResult();
        ap.SSID = "";
        ap.level = -55;
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        // idleFor moves the looper's clock without real waiting; with the level at -55 the first
        // read gives 3, and the change to -85 read 7 s later gives 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, App.getWIFI_level());
        ap.level = -85;
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, App.getWIFI_level());

        // The main screen's startSerial finds the serial side started and binds nothing more.
        Host.launch(new Intent(mApp, MainActivity.class));
        // The main screen gets 100 ms to start and call startSerial before the count is taken.
        Host.run(100);
        assertEquals(1, appConnections());
    }

    /** Service connections the App class holds (SerialService's). */
    private int appConnections() {
        int n = 0;
        for (ServiceConnection c : shadowOf(mApp).getBoundServiceConnections()) {
            // getEnclosingClass is App only for connection classes declared within App, so a
            // connection from any other class adds 0.
            n += c.getClass().getEnclosingClass() == App.class ? 1 : 0;
        }
        return n;
    }
}
