// Stand-in for the ad library's interstitial listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Called when the ad is closed; the stand-in never shows one. */
    public void onAdClosed() {
    }
}
