// Stand-in for ExoPlayer r1's com.google.android.exoplayer.ExoPlayer (no registry serves r1), with
// only the members DorsazoMediaPlayer uses. Factory.newInstance gives a StandInExoPlayer.
package com.google.android.exoplayer;

public interface ExoPlayer {

    final class Factory {

        private Factory() {
        }

        /**
         * The rendererCount argument is ignored here, whereas ExoPlayer r1 builds its player for
         * that many renderers.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new StandInExoPlayer();
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    int STATE_IDLE = 1;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    long getDuration();

    long getCurrentPosition();
}
