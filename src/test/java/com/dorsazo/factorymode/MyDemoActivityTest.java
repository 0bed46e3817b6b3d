package com.dorsazo.factorymode;

import static com.dorsazo.factorymode.MainActivityTest.launch;
import static com.dorsazo.factorymode.MainActivityTest.waitUntil;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 11 job 11: the TV demo screen. */
@RunWith(RobolectricTestRunner.class)
public class MyDemoActivityTest {
    private static boolean tunedTo(String input) {
        return TvContract.buildChannelUriForPassthroughInput(input)
                .equals(Host.tvInputs().getTunedChannel(input));
    }

    @Test
    public void tunesTheCurrentInputAndRetunesWhenItChanges() {
        String hdmi1 = "com.droidlogic.tvinput/.services.Hdmi1InputService/HW5";
        String hdmi2 = "com.droidlogic.tvinput/.services.Hdmi2InputService/HW6";
        Host.addTvInput(hdmi1, TvInputInfo.TYPE_HDMI);
        Host.addTvInput(hdmi2, TvInputInfo.TYPE_HDMI);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putString(cr, "tv_current_inputid", hdmi1);
        launch(MyDemoActivity.class);
        waitUntil(() -> tunedTo(hdmi1));

        Settings.System.putString(cr, "tv_current_inputid", hdmi2);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("droidlogic.tv.action.OTP_INPUT_SOURCE_CHANGED"));
        waitUntil(() -> tunedTo(hdmi2));
    }
}
