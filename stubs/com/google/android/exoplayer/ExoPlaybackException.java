// Stand-in for ExoPlayer r1's com.google.android.exoplayer.ExoPlaybackException.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
