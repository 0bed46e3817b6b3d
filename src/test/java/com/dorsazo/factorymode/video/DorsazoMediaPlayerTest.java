/*
 * Robolectric tests of DorsazoMediaPlayer's callbacks, duration and position for a file source, a
 * looping assets source and missing sources. Each player comes from player(), which records
 * onPrepared, onPlayEnd and onError in mEvents and mErrors. Playback is driven by idling the main
 * looper with play(), and the asserted positions rely on the player moving with that simulated
 * clock rather than with real time.
 */
package com.dorsazo.factorymode.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DorsazoMediaPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mEvents = new ArrayList<>();
    private final List<Exception> mErrors = new ArrayList<>();

    private DorsazoMediaPlayer player(String source, boolean loop) {
        DorsazoMediaPlayer p = DorsazoMediaPlayer.Factory.newCompatiblePlayer(source);
        p.setDataSource(source);
        p.setLooping(loop);
        p.setOnPlayListener(new DorsazoMediaPlayer.SimplePlayListener() {
            @Override
            public void onPrepared(DorsazoMediaPlayer mp) {
                mEvents.add("prepared");
            }

            @Override
            public void onPlayEnd(DorsazoMediaPlayer mp) {
                mEvents.add("end");
            }

            @Override
            public void onError(DorsazoMediaPlayer mp, Exception e) {
                mEvents.add("error");
                mErrors.add(e);
            }
        });
        return p;
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsFileToItsEndWithPositionAndDuration() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        Files.write(clip.toPath(), new byte[100_000]);
        DorsazoMediaPlayer p = player(clip.getPath(), false);
        assertEquals(-1, p.getDuration());

        // start comes before prepare here. The position of 400 after 400 ms shows that playback
        // began as soon as preparing finished, so an early start is kept rather than dropped.
        p.start();
        p.prepare(DorsazoMediaPlayer.TRACK_AUDIO, null, mContext);
        play(400);
        assertEquals(List.of("prepared"), mEvents);
        assertEquals(1000, p.getDuration());
        assertEquals(400, p.getPlayPos());
        // 700 more ms bring the clock to 1100, past the 1000 ms duration. End fires once, and the
        // position stays at the duration instead of running on to 1100.
        play(700);
        assertEquals(List.of("prepared", "end"), mEvents);
        assertEquals(1000, p.getPlayPos());
        p.stopAndRelease();
    }

    @Test
    public void loopsAnAssetsSourceOnItsSurfaceWithoutEnding() {
        DorsazoMediaPlayer p = player(DorsazoMediaPlayer.START_ASSETS + "test_music.mp3", true);
        p.prepare(DorsazoMediaPlayer.TRACK_AUDIO_AND_VIDEO,
                new Surface(new SurfaceTexture(false)), mContext);
        p.start();
        play(100);
        assertEquals(List.of("prepared"), mEvents);
        mEvents.clear();
        // The clock has now advanced 100 + 2200 = 2300 ms from the start. The expected position of
        // 300 is what is left of that time after whole passes through the clip.
        play(2200);
        // Each end restarts from 0 with no further callback.
        assertEquals(List.of(), mEvents);
        assertEquals(300, p.getPlayPos());
        p.stopAndRelease();
    }

    @Test
    public void reportsErrorsOfMissingFileAndAsset() {
        // Both sources are prepared before any idling, so both errors arrive within the one
        // play(100) call.
        player(new File(tmp.getRoot(), "gone.mp4").getPath(), false)
                .prepare(DorsazoMediaPlayer.TRACK_VIDEO, null, mContext);
        player(DorsazoMediaPlayer.START_ASSETS + "gone.mp3", false)
                .prepare(DorsazoMediaPlayer.TRACK_AUDIO, null, mContext);
        play(100);
        assertEquals(List.of("error", "error"), mEvents);
        for (Exception e : mErrors) {
            // For a missing file and a missing asset alike, onError gets an ExoPlaybackException
            // that wraps a FileNotFoundException.
            assertTrue(e instanceof ExoPlaybackException);
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }
}
