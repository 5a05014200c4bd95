// Stand-in for ExoPlayer 2's ExoPlaybackException: the failure that SimpleExoPlayer hands to onPlayerError.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
