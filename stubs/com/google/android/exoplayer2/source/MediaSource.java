// Stand-in for ExoPlayer 2's MediaSource: the type that SimpleExoPlayer.prepare takes.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
