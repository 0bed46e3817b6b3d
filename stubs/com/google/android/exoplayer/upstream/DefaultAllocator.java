// Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultAllocator; it keeps its
// segment size only.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    private final int mIndividualAllocationSize;

    /**
     * Unlike ExoPlayer's allocator, nothing is ever allocated here.
     */
    public DefaultAllocator(int individualAllocationSize) {
        mIndividualAllocationSize = individualAllocationSize;
    }
}
