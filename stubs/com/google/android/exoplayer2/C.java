// Stand-in for ExoPlayer 2's C (the library is not served here): only the constant the app's code meets.
package com.google.android.exoplayer2;

public final class C {

    /** A time or duration that is not known, such as the duration of a live stream. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
