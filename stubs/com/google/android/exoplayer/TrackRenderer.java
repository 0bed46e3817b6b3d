// Stand-in for ExoPlayer r1's com.google.android.exoplayer.TrackRenderer: a component the player
// sends messages to. Renderers here render nothing.
package com.google.android.exoplayer;

/**
 * Unlike ExoPlayer's class, this declares none of the rendering lifecycle methods.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
