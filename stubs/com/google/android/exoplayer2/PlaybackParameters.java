// Stand-in for ExoPlayer 2's PlaybackParameters: only named in Player.EventListener; the stand-in player never changes them.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
