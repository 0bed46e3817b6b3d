// The player behind the ExoPlayer r1 stand-in. prepare() reads each renderer's sample source through
// on the calling thread (so the DataSource really serves its bytes), then reports READY; a read
// failure is reported as onPlayerError instead. Nothing is decoded: every medium "plays" for
// PLAY_TIME_MS once playWhenReady is set, then ENDED is reported. All listener calls are posted to
// the main looper; the end of play is a delayed task there, so it follows the looper's clock.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class StandInExoPlayer implements ExoPlayer {

    /** How long every medium plays. */
    static final long PLAY_TIME_MS = 1000;

    private static final long UNKNOWN_TIME = -1;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mPositionMs;
    /** Uptime at which playing (re)started, or -1 while not playing. */
    private long mPlayStartMs = -1;

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            mPlayStartMs = -1;
            mPositionMs = PLAY_TIME_MS;
            setState(STATE_ENDED);
        }
    };

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        pausePlaying();
        mPositionMs = 0;
        try {
            SampleSource read = null;
            for (TrackRenderer renderer : renderers) {
                if (renderer instanceof MediaCodecTrackRenderer) {
                    SampleSource source = ((MediaCodecTrackRenderer) renderer).mSource;
                    // Audio and video renderers may share one source; read it once.
                    if (source != read) {
                        source.readThrough();
                        read = source;
                    }
                }
            }
        } catch (IOException e) {
            mState = STATE_IDLE;
            final ExoPlaybackException error = new ExoPlaybackException(e);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onPlayerError(error);
                    }
                }
            });
            return;
        }
        // The state goes straight from IDLE to READY, whereas r1 passes through STATE_PREPARING
        // and STATE_BUFFERING, which this interface leaves out.
        setState(STATE_READY);
        maybePlay();
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        final int state = mState;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
        if (playWhenReady) {
            maybePlay();
        } else {
            pausePlaying();
        }
    }

    @Override
    public void seekTo(long positionMs) {
        pausePlaying();
        mPositionMs = Math.max(0, Math.min(positionMs, PLAY_TIME_MS));
        if (mState == STATE_ENDED) {
            setState(STATE_READY);
        }
        maybePlay();
    }

    @Override
    public void stop() {
        pausePlaying();
        if (mState != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    @Override
    public void release() {
        pausePlaying();
        mState = STATE_IDLE;
        mListeners.clear();
        mMainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            // The message is handled at once on the calling thread, whereas r1 delivers it on its
            // playback thread.
            target.handleMessage(messageType, message);
        } catch (final ExoPlaybackException e) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onPlayerError(e);
                    }
                }
            });
        }
    }

    @Override
    public long getDuration() {
        return mState == STATE_IDLE ? UNKNOWN_TIME : PLAY_TIME_MS;
    }

    @Override
    public long getCurrentPosition() {
        if (mPlayStartMs < 0) {
            return mPositionMs;
        }
        return Math.min(PLAY_TIME_MS, mPositionMs + SystemClock.uptimeMillis() - mPlayStartMs);
    }

    private void setState(final int state) {
        mState = state;
        final boolean playWhenReady = mPlayWhenReady;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void maybePlay() {
        if (mState == STATE_READY && mPlayWhenReady && mPlayStartMs < 0) {
            mPlayStartMs = SystemClock.uptimeMillis();
            mMainHandler.postDelayed(mEnd, PLAY_TIME_MS - mPositionMs);
        }
    }

    private void pausePlaying() {
        if (mPlayStartMs >= 0) {
            mPositionMs = getCurrentPosition();
            mPlayStartMs = -1;
            mMainHandler.removeCallbacks(mEnd);
        }
    }
}
