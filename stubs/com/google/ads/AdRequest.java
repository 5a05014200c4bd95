// Stand-in for the legacy AdMob SDK's AdRequest (the SDK is not served here; ads are not rebuilt).
package com.google.ads;

public final class AdRequest {
}
