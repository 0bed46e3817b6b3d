/*
 * Checks the volume stress screen through the music stream volume, the looping tone of its
 * MediaPlayer and a sweep started by a button. untilVolume waits for each value and checks that
 * the seek bar and number follow it. Finishing the screen must restore the earlier volume and
 * release the player; being covered must restore the volume too, and the tone and sweep must
 * resume on return.
 */
package com.dorsazo.factorymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VolumePressureActivityTest {
    private final AudioManager mAudio = (AudioManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.AUDIO_SERVICE);

    private int music() {
        return mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** Runs the TV until the music volume is v; returns the ms it took. */
    private long untilVolume(Activity a, int v) {
        long start = System.currentTimeMillis();
        while (music() != v) {
            // Each wait is limited to 5 s of wall time; the seek bar and value text are checked
            // only once the volume matches.
            assertTrue("timed out waiting for volume " + v, System.currentTimeMillis() - start < 5000);
            Host.run(10);
        }
        assertEquals(v, ((SeekBar) a.findViewById(R.id.volume_seekbar)).getProgress());
        assertEquals(String.valueOf(v),
                ((TextView) a.findViewById(R.id.volume_value)).getText().toString());
        // Returns wall-clock ms, which the sweep test uses to time its steps.
        return System.currentTimeMillis() - start;
    }

    @Test
    public void toneLoopsVolumeSweepsEvery500msAndIsRestoredOnLeaving() {
        int max = mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // saved is one below max, so the first step up reaches max and the steps after it turn
        // down.
        int saved = max - 1;
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, saved, 0);
        Activity a = Host.launch(new Intent(RuntimeEnvironment.getApplication(),
                VolumePressureActivity.class));
        MediaPlayer player = ReflectionHelpers.getField(a, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        // Nothing sweeps before the button: after 500 ms the volume is still saved.
        Host.run(500);
        assertEquals(saved, music());

        a.findViewById(R.id.volume_infinite_number_detection).performClick();
        // Ticks at 0, 500, 1000, 1500 ms: up to max, turn, then down by one each.
        untilVolume(a, max);
        // Two steps down at a 500 ms pace take about 1000 ms; 900 leaves room for polling.
        long down = untilVolume(a, max - 1) + untilVolume(a, max - 2);
        assertTrue("two steps took " + down + " ms", down >= 900);

        // DEL is passed straight to onKeyDown, bypassing dispatchKeyEvent.
        a.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        Host.run(1200);
        assertTrue(a.isDestroyed());
        assertEquals(saved, music());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(ReflectionHelpers.getField(a, "mMediaPlayer"));
    }

    @Test
    public void leavingStopsTheSweepAndReturningPlaysTheToneAgain() {
        SystemProperties.set("persist.sys.factory_serialport", "true");
        // Starting at 4 means the sweep reaching 6 has taken two steps.
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Activity a = Host.launch(new Intent(RuntimeEnvironment.getApplication(),
                VolumePressureActivity.class));
        a.findViewById(R.id.volume_infinite_number_detection).performClick();
        untilVolume(a, 6);
        // The factory PC opens aging: serial 0x13 with d3=1.
        Host.pcSend(0, MainActivityTest.frame(0x13, 0x01));
        MainActivityTest.waitUntil(() -> Host.top() instanceof AgingActivity);
        // While aging covers it, the screen must have put the music volume back to 4.
        Host.run(1200);
        assertEquals(4, music());

        Host.top().finish();
        Host.run(50);
        // Back in front, the same screen must have a player again, playing and looping.
        MediaPlayer player = ReflectionHelpers.getField(a, "mMediaPlayer");
        assertTrue(player != null && player.isPlaying() && player.isLooping());
        // The sweep goes on from where it stopped.
        MainActivityTest.waitUntil(() -> music() > 6);
    }
}
