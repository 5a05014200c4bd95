// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: the app builds one and hands it on; nothing is measured.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
