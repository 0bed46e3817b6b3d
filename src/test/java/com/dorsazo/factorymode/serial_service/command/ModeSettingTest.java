/*
 * Robolectric tests of ModeSetting against the SystemControlManager singleton. Values are set
 * through ModeSetting and read from the panel or back through ModeSetting's getters. After each
 * test, the RGB gains are reset and the colour temperature captured when the test object was built
 * is put back.
 */
package com.dorsazo.factorymode.serial_service.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.droidlogic.app.SystemControlManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ModeSettingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ModeSetting mMode = ModeSetting.getInstance();
    private final SystemControlManager mPanel = SystemControlManager.getInstance();
    /**
     * Captured at construction, before the test method runs, so restore() can return the panel to
     * it.
     */
    private final int mTemperature = mMode.getColorTemperature();

    @After
    public void restore() {
        // The panel keeps its values for the whole run: put back what the tests changed.
        mMode.resetRGB();
        mMode.SetColorTemperature(mTemperature, 1);
    }

    @Test
    public void saturationHueSharpnessAndLogoReachThePanel() throws Exception {
        mMode.SetSaturation(61);
        mMode.SetHue(42);
        mMode.SetSharpness(7);
        assertEquals(61, mPanel.GetSaturation());
        assertEquals(42, mPanel.GetHue());
        assertEquals(7, mPanel.GetSharpness());

        File logo = tmp.newFile("logo.bmp");
        // An empty temporary file is enough for the logo update to report true and set the panel's
        // logo path to that file.
        assertTrue(mMode.updataLogoBmp(logo.getPath()));
        assertEquals(logo.getPath(), mPanel.getLogoPath());
    }

    @Test
    public void rgbGainsReadBackForTheCurrentColourTemperature() {
        mMode.SetColorTemperature(0, 1);
        // The first argument picks the channel (1 red, 2 green, 3 blue) and the value is taken
        // from the matching position; getRGBgain(4) is outside these and reads 0.
        mMode.gainSetting(1, 140, 0, 0);
        mMode.gainSetting(2, 0, 150, 0);
        mMode.gainSetting(3, 0, 0, 160);
        assertEquals(140, mMode.getRGBgain(1));
        assertEquals(150, mMode.getRGBgain(2));
        assertEquals(160, mMode.getRGBgain(3));
        assertEquals(0, mMode.getRGBgain(4));

        // Mode 2 selects colour temperature 2; its gains are its own.
        mMode.valueSetting(0, 2, 1, 100, 110, 120);
        assertEquals(2, mMode.getColorTemperature());
        assertEquals(100, mMode.getRGBgain(1));
        assertEquals(110, mMode.getRGBgain(2));
        assertEquals(120, mMode.getRGBgain(3));

        // Switching back to temperature 0 shows 140 again, so each temperature keeps its own
        // gains.
        mMode.SetColorTemperature(0, 1);
        assertEquals(140, mMode.getRGBgain(1));
    }

    @Test
    public void hdcpKeyWriteFailsWithoutItsKeyFile() {
        // This machine has no /vendor/etc/HDCPKEY*.bin: both writes report failure.
        assertFalse(mMode.writeHdcpRX14Key());
        assertFalse(mMode.writeHdcpRX22Key());
    }
}
