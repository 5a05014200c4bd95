// Stand-in for ExoPlayer 2's TrackSelector: the type that ExoPlayerFactory.newSimpleInstance takes.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
