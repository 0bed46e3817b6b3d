/*
 * Checks the TV demo screen: it tunes the input named by the tv_current_inputid system setting,
 * tunes again when the input-change broadcast arrives, keeps a single channel observer however
 * often it tunes, retunes on the main thread after a failed connection and removes the observer
 * once finished.
 */
package com.dorsazo.factorymode;

import static com.dorsazo.factorymode.MainActivityTest.launch;
import static com.dorsazo.factorymode.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Issue 11 job 11: the TV demo screen. */
@RunWith(RobolectricTestRunner.class)
public class MyDemoActivityTest {
    private static boolean tunedTo(String input) {
        // An input counts as tuned when the channel Host's TV input side last received equals the
        // passthrough channel URI built for that input.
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
        // The setting is written before launch, so the first tune must pick hdmi1.
        Settings.System.putString(cr, "tv_current_inputid", hdmi1);
        MyDemoActivity a = (MyDemoActivity) launch(MyDemoActivity.class);
        waitUntil(() -> tunedTo(hdmi1));

        // The setting is changed first; the broadcast that follows tells the screen to read it
        // again.
        Settings.System.putString(cr, "tv_current_inputid", hdmi2);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("droidlogic.tv.action.OTP_INPUT_SOURCE_CHANGED"));
        waitUntil(() -> tunedTo(hdmi2));
        // One channel observer however often it tunes, gone with the screen.
        assertEquals(1, shadowOf(cr).getContentObservers(TvContract.Channels.CONTENT_URI).size());

        // A failed connection retunes on the main thread, where the id and URI are written.
        List<Thread> tuners = new ArrayList<>();
        // Replaces the screen's private tvView through reflection with one that only records the
        // thread each tune runs on.
        ReflectionHelpers.setField(a, "tvView", new TvView(a) {
            @Override
            public void tune(String inputId, Uri channelUri) {
                tuners.add(Thread.currentThread());
            }
        });
        // The callback is invoked from the test thread, and the single recorded thread must equal
        // that thread.
        a.new TvViewInputCallback().onConnectionFailed(hdmi2);
        waitUntil(() -> !tuners.isEmpty());
        assertEquals(List.of(Thread.currentThread()), tuners);

        a.finish();
        Host.run(50);
        assertEquals(0, shadowOf(cr).getContentObservers(TvContract.Channels.CONTENT_URI).size());
    }
}
