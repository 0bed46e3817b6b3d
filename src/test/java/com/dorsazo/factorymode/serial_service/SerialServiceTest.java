/*
 * Robolectric test of the serial protocol as the factory PC sees it. Each test launches
 * MainActivity, turns serial mode on where needed, sends frames through Host and compares the
 * exact bytes that come back. frame and reply build PC frames (AA LEN cmd args CRC) and TV replies
 * (AB LEN cmd payload CRC) with a local CRC-16. exchange asserts the ACK plus any reply byte for
 * byte, so a missing, extra or out-of-order byte fails. Other checks read state through the panel
 * and TV manager singletons, system properties, settings and Robolectric shadows.
 */
package com.dorsazo.factorymode.serial_service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;

import com.dorsazo.factorymode.AgingActivity;
import com.dorsazo.factorymode.App;
import com.dorsazo.factorymode.Host;
import com.dorsazo.factorymode.MainActivity;
import com.dorsazo.factorymode.ScreenBadSpotsCheckActivity;
import com.droidlogic.app.SystemControlManager;
import com.droidlogic.app.SystemControlManager.SignalFmt;
import com.droidlogic.app.SystemControlManager.SourceInput;
import com.droidlogic.app.SystemControlManager.TransFmt;
import com.droidlogic.app.SystemControlManager.color_temperature;
import com.droidlogic.app.tv.TvControlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.Deflater;

/**
 * The factory PC drives the TV over the serial cable (SerialService's protocol), with the main
 * screen up as on the TV. Expected CRCs come from the tiny CRC-16/CCITT-FALSE below.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialServiceTest {
    /**
     * The TV's acknowledgement: AB, length 5, command 0x0A and its CRC; every accepted frame gets
     * exactly one, ahead of any reply.
     */
    private static final int[] ACK = {0xAB, 0x05, 0x0A, 0xDF, 0x4E};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SystemControlManager mPanel = SystemControlManager.getInstance();
    private final TvControlManager mTv = TvControlManager.getInstance();

    @Before
    public void setUp() {
        // MainActivity is up before any frame arrives, and the 200 ms run lets its posted startup
        // work finish.
        Host.launch(new Intent(mApp, MainActivity.class));
        Host.run(200);
    }

    @After
    public void restoreAppState() {
        // Puts back the App values these commands change (IR code, key-test result, gamma CRC, MAC
        // status), so each test starts from the same state.
        App.setIR_code(new byte[] {0x00, 0x00});
        App.setfactory_keyTest((byte) -1);
        App.setmGammaCrc(null);
        App.setMacStatus(false);
    }

    @Test
    public void serialModeGatesCommandsAndEveryFrameIsAckedOnce() {
        // Off: every command but 0x10 is refused, without an ACK.
        exchange(frame(0x57));
        // 0x10 with 1 is the one command accepted while the mode is off; it is ACKed and stores
        // the mode in persist.sys.factory_serialport.
        exchange(frame(0x10, 0x01), ACK);
        assertEquals("true", SystemProperties.get("persist.sys.factory_serialport"));
        // A damaged frame is dropped without an ACK.
        exchange(new int[] {0xAA, 0x05, 0x57, 0x63, 0x27});
        // With the mode on, 0x57 yields the ACK and then a 0x58 reply carrying an ASCII version
        // string.
        exchange(frame(0x57), ACK, reply(0x58, ascii("V20240615")));
        // Switching the mode off is itself ACKed; the last 0x57 then shows the gate is closed
        // again, with nothing sent back.
        exchange(frame(0x10, 0x00), ACK);
        assertEquals("false", SystemProperties.get("persist.sys.factory_serialport"));
        exchange(frame(0x57));
    }

    @Test
    public void menuAgingAndBadPixelScreensOpenAndClose() {
        serialModeOn();
        // 0x11, 0x13 and 0x29 each open their screen with argument 1 and bring MainActivity back
        // with 0.
        exchange(frame(0x11, 0x01), ACK);
        awaitTop(FactoryMenuActivity.class);
        exchange(frame(0x11, 0x00), ACK);
        awaitTop(MainActivity.class);
        exchange(frame(0x13, 0x01), ACK);
        awaitTop(AgingActivity.class);
        // Advancing the looper by 12 minutes makes the aging time read 12 min, 0 h, which the
        // reply below sends as 0x12 0x00.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(12));
        // Aging time: minutes, hours, their decimal digits sent as hex digits.
        exchange(frame(0x7A), ACK, reply(0x7B, 0x12, 0x00));
        exchange(frame(0x13, 0x00), ACK);
        awaitTop(MainActivity.class);
        exchange(frame(0x29, 0x01), ACK);
        awaitTop(ScreenBadSpotsCheckActivity.class);
        exchange(frame(0x29, 0x00), ACK);
        awaitTop(MainActivity.class);
    }

    @Test
    public void keysAreInjectedAndKeyAndIrTestsReported() throws Exception {
        serialModeOn();
        // Remembers how much Host.stubCommands() already holds, so the wait below only searches
        // lines added by this command.
        int logged = Host.stubCommands().length();
        // The argument 0x04 must become KEYCODE_4 on the input keyevent line, so the digit is
        // mapped to its key code rather than used as a raw code.
        exchange(frame(0x2A, 0x04), ACK);
        awaitStubCommand(logged, "input keyevent " + KeyEvent.KEYCODE_4);
        // Before any key press the key-test query replies 0xFF, the byte form of the -1
        // restoreAppState writes back; after POWER it replies 0x00.
        exchange(frame(0x76), ACK, reply(0x77, 0xFF));
        key(KeyEvent.KEYCODE_POWER);
        exchange(frame(0x76), ACK, reply(0x77, 0x00));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // After DPAD_CENTER the IR query echoes 0x5C with the two code bytes 00 0B. After a key
        // with no IR code, the reply has an empty payload and LEN 5.
        exchange(frame(0x5C), ACK, reply(0x5C, 0x00, 0x0B));
        key(KeyEvent.KEYCODE_DPAD_UP); // a key without an IR code
        exchange(frame(0x5C), ACK, reply(0x5C));
    }

    @Test
    public void pictureSettingsReachThePanel() {
        serialModeOn();
        // The colour-temperature argument is not copied straight through: 0x02 gives panel value
        // 2, 0x03 gives 1, and 0x01 (below) gives 0.
        exchange(frame(0x31, 0x02), ACK);
        assertEquals(2, mPanel.GetColorTemperature());
        exchange(frame(0x31, 0x03), ACK);
        assertEquals(1, mPanel.GetColorTemperature());
        // Brightness, contrast and backlight are stored as sent and read back unchanged.
        exchange(frame(0x32, 70), ACK);
        exchange(frame(0x33, 60), ACK);
        exchange(frame(0x36, 90), ACK);
        assertEquals(70, mPanel.GetBrightness());
        assertEquals(60, mPanel.GetContrast());
        assertEquals(90, mPanel.GetBacklight());
        // Warm and cold take signed gains around 128, normal takes them as they are.
        exchange(frame(0x40, 0x0A), ACK);
        exchange(frame(0x41, 0xF6), ACK);
        assertEquals(Arrays.asList(138, 118), whiteBalance(1, false).subList(0, 2));
        exchange(frame(0x31, 0x01), ACK);
        assertEquals(0, mPanel.GetColorTemperature());
        // At normal temperature (0) the 200 is stored for blue as it is, with no 128 offset.
        exchange(frame(0x42, 200), ACK);
        assertEquals(200, (int) whiteBalance(0, false).get(2));
        // RGB assignment: channel, mode (2 cold), 1 gains, R G B.
        exchange(frame(0x4D, 0x00, 0x02, 0x01, 0x05, 0xFB, 0x00), ACK);
        assertEquals(2, mPanel.GetColorTemperature());
        assertEquals(Arrays.asList(133, 123, 128), whiteBalance(2, false));
        // Mode 1 normal, 2 offsets.
        exchange(frame(0x4D, 0x00, 0x01, 0x02, 10, 20, 30), ACK);
        assertEquals(0, mPanel.GetColorTemperature());
        assertEquals(Arrays.asList(10, 20, 30), whiteBalance(0, true));
        // Reset: gamma file reset, every gain back to 128, normal temperature.
        exchange(frame(0x31, 0x03), ACK);
        // The temperature is first moved off normal, so the reset's return to 0 can be observed.
        exchange(frame(0x9F, 0x09), ACK);
        assertEquals(0, mPanel.GetColorTemperature());
        for (int t = 0; t < 3; t++) {
            assertEquals(Arrays.asList(128, 128, 128), whiteBalance(t, false));
        }
        // The reset must leave 1 as the newest entry in the TV manager's auto-gamma control list.
        List<Integer> gamma = mTv.getAutoGammaFileControls();
        assertEquals(1, (int) gamma.get(gamma.size() - 1));
    }

    @Test
    public void mediaVolumeAndMute() {
        serialModeOn();
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // 0x60 sets the music stream volume directly; 0x67 mutes with 1 and unmutes with 0.
        exchange(frame(0x60, 9), ACK);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        exchange(frame(0x67, 0x01), ACK);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        exchange(frame(0x67, 0x00), ACK);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void macSnAndDeviceCodeWrittenAndQueried() {
        serialModeOn();
        // Counted before the commands below, so the final check sees only the gamma controls they
        // add.
        int gammaCommands = mTv.getAutoGammaFileControls().size();
        // The MAC status query replies 0x00 before a MAC is written and 0x01 after.
        exchange(frame(0xB4, 0x00), ACK, reply(0xB5, 0x00));
        // A type byte 0x00 is followed by six MAC bytes, which are stored as colon-separated
        // upper-case hex.
        exchange(frame(0xB3, 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E), ACK);
        assertEquals("00:1A:2B:3C:4D:5E", SystemProperties.get("persist.sys.eth0_address"));
        assertEquals("MAC", App.getMacStatus());
        exchange(frame(0xB4, 0x00), ACK, reply(0xB5, 0x01));
        // Reading back type 0x00 returns the type byte and then the same six MAC bytes.
        exchange(frame(0xBE, 0x00), ACK, reply(0xBF, 0x00, 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E));
        // Device code: CRC-32 of the 6 MAC bytes (zlib.crc32 gives 0x08D457F0), high byte first.
        exchange(frame(0xDB, 0x00), ACK, reply(0xDC, 0x00, 0x08, 0xD4, 0x57, 0xF0));
        // The SN follows the command byte as raw ASCII with no length field; only the frame's LEN
        // bounds it, here 10 + 4 = 14.
        exchange(frame(join(new int[] {0x71}, ascii("SN2024ABC"))), ACK);
        assertEquals("SN2024ABC", SystemProperties.get("persist.sys.serialno"));
        // The SN goes back padded with zeros to 26 bytes.
        int[] sn = join(new int[] {0x03}, ascii("SN2024ABC"), new int[17]);
        exchange(frame(0xBE, 0x03), ACK, reply(0xBF, sn));
        List<Integer> gamma = mTv.getAutoGammaFileControls();
        // The commands since the count add exactly 3 and then 4 to the gamma control list.
        assertEquals(Arrays.asList(3, 4), gamma.subList(gammaCommands, gamma.size()));
    }

    @Test
    public void clockSetAndQueried() {
        serialModeOn();
        // 2024-06-15 10:20:30, the year from 2000 and the month from 0.
        exchange(frame(0x90, 24, 5, 15, 10, 20, 30), ACK);
        Calendar set = Calendar.getInstance();
        set.set(2024, Calendar.JUNE, 15, 10, 20, 30);
        // Robolectric's system clock, which SystemClock.setCurrentTimeMillis moves (up time too).
        assertTrue(Math.abs(SystemClock.uptimeMillis() - set.getTimeInMillis()) < 5000);
        // The query's Calendar reads the JVM's clock under Robolectric, not the one set above.
        byte[] got = send(frame(0x91), ACK.length + 11);
        // Offset 8 skips the 5 ACK bytes and the reply's three header bytes; the next six bytes
        // are the time fields.
        int[] t = toInts(Arrays.copyOfRange(got, 8, 14));
        Calendar sent = Calendar.getInstance();
        sent.set(2000 + t[0], t[1], t[2], t[3], t[4], t[5]);
        assertTrue(Math.abs(System.currentTimeMillis() - sent.getTimeInMillis()) < 5000);
        // The reply carries command 0x90, the set command, not 0x91, and the whole response is
        // rebuilt from the fields read and compared byte for byte.
        assertEquals(hex(join(ACK, reply(0x90, t))), hex(got));
    }

    @Test
    public void statusQueriesBluetoothAndPowerLed() throws Exception {
        serialModeOn();
        UsbManager usb = (UsbManager) mApp.getSystemService(Context.USB_SERVICE);
        // Two devices are attached, matching the 0x02 in the 0x1E reply.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002"), true);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003"), true);
        exchange(frame(0x1E), ACK, reply(0x1F, 0x02, 0x00));

        // The level of the network with the (blank) SSID, polled every 7 s.
        ScanResult ap = new ScanResult();
        ap.SSID = "";
        ap.level = -60;
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        // Advancing 7 s lets the poll read the -60 dBm level, which sub-query 0x02 reports as
        // 0x03.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        exchange(frame(0x97, 0x02), ACK, reply(0x98, 0x02, 0x03));

        // Sub-query 0x12 follows 0x9F 0x04: it reads 0 before, 1 after 0x9F 0x04 0x01, and 0 again
        // after 0x9F 0x04 0x00.
        exchange(frame(0x97, 0x12), ACK, reply(0x98, 0x12, 0x00));
        exchange(frame(0x9F, 0x04, 0x01), ACK);
        exchange(frame(0x97, 0x12), ACK, reply(0x98, 0x12, 0x01));
        exchange(frame(0x9F, 0x04, 0x00), ACK);
        exchange(frame(0x97, 0x12), ACK, reply(0x98, 0x12, 0x00));

        // 0xB0 reports the secure setting setting_eth0_status, which reads 0 while unset.
        exchange(frame(0xB0), ACK, reply(0xB1, 0x00));
        Settings.Secure.putInt(mApp.getContentResolver(), "setting_eth0_status", 1);
        exchange(frame(0xB0), ACK, reply(0xB1, 0x01));

        // Power LED: byte 5 is on/off; with negative polarity (default) the GPIO level is inverted.
        exchange(frame(0x9F, 0x06, 0x00, 0x01), ACK);
        assertArrayEquals(new int[] {0, 2}, mTv.getGPIO("led"));
        SystemProperties.set("persist.sys.led_positive_polarity", "true");
        exchange(frame(0x9F, 0x06, 0x00, 0x01), ACK);
        assertArrayEquals(new int[] {1, 2}, mTv.getGPIO("led"));
    }

    @Test
    public void gammaUploadIsAppliedAndReadBack() throws Exception {
        serialModeOn();
        // 0xEA reports 0x00 before any gamma upload and 0x01 after one.
        exchange(frame(0xEA), ACK, reply(0xEB, 0x00));
        StringBuilder json = new StringBuilder("{\"gamma\":[");
        // Spreads 64 values over 0..1023 as i*i*37 mod 1024; for example, i = 2 gives 148.
        for (int i = 0; i < 64; i++) {
            json.append(i == 0 ? "" : ",").append(i * i * 37 % 1024);
        }
        int[] zlib = toInts(deflate(json.append("]}").toString().getBytes("UTF-8")));
        // LEN counts the whole frame: AA, FE, two LEN bytes, two extra bytes, the zlib data and
        // two CRC bytes, hence the zlib length + 8.
        int len = zlib.length + 8;
        // AA FE LEN(16 bit) two bytes the TV does not read, zlib data, CRC; ACKed once applied.
        exchange(withCrc(join(new int[] {0xAA, 0xFE, len >> 8, len & 0xFF, 0xEC, 0x02}, zlib)),
                ACK);
        List<Integer> gamma = mTv.getAutoGammaFileControls();
        // Applying the upload leaves 2 as the newest gamma control.
        assertEquals(2, (int) gamma.get(gamma.size() - 1));
        exchange(frame(0xEA), ACK, reply(0xEB, 0x01));
        // 0xEC asks for the stored data back; the same zlib bytes return under an AB header with
        // the same LEN, with ED 02 in place of EC 02.
        exchange(frame(0xEC), ACK,
                withCrc(join(new int[] {0xAB, 0xFE, len >> 8, len & 0xFF, 0xED, 0x02}, zlib)));
    }

    @Test
    public void factoryResetClearsAppsLeavesFactoryModeAndPowersOff() throws Exception {
        serialModeOn();
        int logged = Host.stubCommands().length();
        // Expects exactly these three packages cleared, in this order, factory mode switched off
        // and the input source setting written.
        exchange(frame(0x19, 0x01), ACK);
        ShadowApplicationPackageManager pm = Shadow.extract(mApp.getPackageManager());
        assertEquals(Arrays.asList("com.dorsazo.launch", "com.dorsazo.server",
                "com.dorsazo.player"), pm.getClearedApplicationUserDataPackages());
        assertEquals("false", SystemProperties.get("persist.sys.factorymode"));
        assertEquals("SHOWTOP",
                Settings.System.getString(mApp.getContentResolver(), "setting_input_source"));
        assertEquals("\u590d\u4f4d\u6210\u529f\u5566\uff01", ShadowToast.getTextOfLatestToast());
        Host.run(2000);
        awaitStubCommand(logged, "reboot -p");
        // By the time reboot -p is recorded, persist.sys.debug must also read "0".
        assertEquals("0", SystemProperties.get("persist.sys.debug"));
    }

    // --- the TV's side ---

    private void serialModeOn() {
        // Every test except the gating one starts here, since other commands are refused until
        // this frame is ACKed.
        exchange(frame(0x10, 0x01), ACK);
    }

    /**
     * Polls in 20 ms looper steps for up to 5 s of wall time. It then asserts the exact class, so
     * a subclass on top would end the loop but still fail.
     */
    private static void awaitTop(Class<? extends Activity> screen) {
        for (long end = System.currentTimeMillis() + 5000;
                !screen.isInstance(Host.top()) && System.currentTimeMillis() < end; ) {
            Host.run(20);
        }
        assertEquals(screen, Host.top().getClass());
    }

    private static void key(int code) {
        // Down then up form one press; the 50 ms run lets whatever the press posted run before the
        // next query.
        Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.run(50);
    }

    /** Waits (at most 5 s) for the stand-in reboot/input to record the line after offset from. */
    private static void awaitStubCommand(int from, String line) throws Exception {
        // Only text after offset from is searched, so a line left by an earlier command cannot
        // satisfy the wait.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !Host.stubCommands().substring(from).contains(line); ) {
            Host.run(20);
        }
        String recorded = Host.stubCommands().substring(from);
        assertTrue(recorded, recorded.contains(line));
    }

    /** The panel's R, G, B gains (or offsets) at a colour temperature, for the current source. */
    private List<Integer> whiteBalance(int temperature, boolean offsets) {
        // The current source info gives source, signal format and transfer format; SignalFmt is
        // looked up with valueOf, while the other two index values() by ordinal.
        int[] s = mPanel.GetCurrentSourceInfo();
        SourceInput in = SourceInput.values()[s[0]];
        SignalFmt fmt = SignalFmt.valueOf(s[1]);
        TransFmt tr = TransFmt.values()[s[2]];
        // Indexes by ordinal, so 0, 1 and 2 line up with the temperature numbers
        // GetColorTemperature returns in these tests.
        color_temperature t = color_temperature.values()[temperature];
        return offsets
                ? Arrays.asList(mPanel.FactoryWhiteBalanceGetRedOffset(in, fmt, tr, t),
                        mPanel.FactoryWhiteBalanceGetGreenOffset(in, fmt, tr, t),
                        mPanel.FactoryWhiteBalanceGetBlueOffset(in, fmt, tr, t))
                : Arrays.asList(mPanel.FactoryWhiteBalanceGetRedGain(in, fmt, tr, t),
                        mPanel.FactoryWhiteBalanceGetGreenGain(in, fmt, tr, t),
                        mPanel.FactoryWhiteBalanceGetBlueGain(in, fmt, tr, t));
    }

    private static UsbDevice usbDevice(String name) {
        // IDs and strings are fixed, so only the name differs between the two devices added above.
        return new UsbDevice.Builder(name, 0x0781, 0x5567, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[0], "", false, false, false, false, false).build(
                new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    // --- the factory PC's side ---

    /** A PC frame AA LEN cmd args CRC. */
    private static int[] frame(int... cmdAndArgs) {
        // LEN covers the whole frame (2 header bytes, command and args, 2 CRC bytes), so
        // frame(0x10, 0x01) has LEN 6.
        return withCrc(join(new int[] {0xAA, cmdAndArgs.length + 4}, cmdAndArgs));
    }

    /** A TV reply AB LEN cmd payload CRC. */
    private static int[] reply(int cmd, int... payload) {
        // LEN is payload + 5 (AB, LEN, command, 2 CRC bytes), so reply(0x0A) has LEN 5, the same
        // as ACK.
        return withCrc(join(new int[] {0xAB, payload.length + 5, cmd}, payload));
    }

    /** Appends the CRC-16/CCITT-FALSE (poly 1021, init FFFF) of the bytes, high byte first. */
    private static int[] withCrc(int... bytes) {
        int crc = 0xFFFF;
        for (int b : bytes) {
            // Works MSB first with no reflection and no final XOR: each byte goes into the top
            // eight bits, then eight shift-and-XOR steps follow.
            crc ^= b << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // The int shifts carry bits above bit 15, so the value is cut back to 16 bits after
            // every byte.
            crc &= 0xFFFF;
        }
        return join(bytes, new int[] {crc >> 8, crc & 0xFF});
    }

    /** The PC sends the frame and checks that exactly the given replies come back. */
    private static void exchange(int[] frame, int[]... replies) {
        // With no replies, want is empty and the check demands that nothing comes back at all.
        int[] want = join(replies);
        assertEquals(hex(frame) + " ->", hex(want), hex(send(frame, want.length)));
    }

    /** Sends; waits for n bytes (at most 5 s), then a little longer for anything more. */
    private static byte[] send(int[] frame, int n) {
        // The first result is taken as the bytes received so far; the loop re-reads pcReceived
        // until n bytes arrive or 5 s of wall time pass.
        byte[] got = Host.pcSend(50, frame);
        for (long end = System.currentTimeMillis() + 5000;
                got.length < n && System.currentTimeMillis() < end; ) {
            Host.run(20);
            got = Host.pcReceived();
        }
        // Runs 200 ms more to catch any surplus bytes, or 500 ms when nothing is expected, since
        // only that wait can reveal an unwanted reply.
        Host.run(n == 0 ? 500 : 200);
        return Host.pcReceived();
    }

    private static int[] join(int[]... parts) {
        int[] out = new int[0];
        for (int[] p : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + p.length);
            System.arraycopy(p, 0, out, at, p.length);
        }
        return out;
    }

    private static int[] ascii(String s) {
        // Uses the platform default charset; the ASCII text here encodes the same under any
        // ASCII-compatible default.
        return toInts(s.getBytes());
    }

    private static int[] toInts(byte[] bytes) {
        int[] out = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masks so negative bytes come out as 0..255, for example (byte) 0xFB becomes 251.
            out[i] = bytes[i] & 0xFF;
        }
        return out;
    }

    private static byte[] deflate(byte[] data) {
        // A default Deflater writes the zlib format with header and checksum; the loop drains 256
        // bytes at a time until finished() is true.
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        return out.toByteArray();
    }

    private static String hex(int[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) {
            // The mask lets frames and converted byte arrays print alike; space-separated
            // upper-case pairs keep failure messages readable.
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    private static String hex(byte[] bytes) {
        return hex(toInts(bytes));
    }
}
