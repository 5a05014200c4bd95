// Stand-in for ExoPlayer 2's Timeline: only named in Player.EventListener; the stand-in player reports no timeline.
package com.google.android.exoplayer2;

public final class Timeline {
}
