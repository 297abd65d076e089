// Stand-in for the ads SDK's listener (an ad service, not rebuilt); the stand-in never calls
// onAdClosed, since no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
