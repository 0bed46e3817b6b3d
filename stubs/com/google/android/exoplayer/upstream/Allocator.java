// Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.Allocator (type only: the
// stand-in player reads its data source straight through and allocates nothing).
package com.google.android.exoplayer.upstream;

/**
 * Lacks ExoPlayer's allocate and release methods.
 */
public interface Allocator {
}
