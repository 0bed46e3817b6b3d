/*
 * Checks that a click on the switch_hdmi_source button writes hdmiauto to the setting_input_source
 * system setting at once, with no looper run between click and read.
 */
package com.dorsazo.factorymode;

import static com.dorsazo.factorymode.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 11 job 5: HDMI auto. */
@RunWith(RobolectricTestRunner.class)
public class SwitchHdmiSourceTest {
    @Test
    public void buttonSetsInputSourceToHdmiAuto() {
        launch(SwitchHdmiSource.class).findViewById(R.id.switch_hdmi_source).performClick();
        assertEquals("hdmiauto", Settings.System.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "setting_input_source"));
    }
}
