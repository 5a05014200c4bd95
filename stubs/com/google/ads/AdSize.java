// Stand-in for the legacy AdMob SDK's AdSize (the SDK is not served here; ads are not rebuilt).
package com.google.ads;

public final class AdSize {

    /** Full width, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
