// Stand-in for ExoPlayer 2's DefaultTrackSelector: the stand-in player plays the one audio stream, so nothing is selected.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }
}
