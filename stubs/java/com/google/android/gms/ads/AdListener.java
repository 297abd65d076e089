// Stand-in for the ads SDK's listener (an ad service, not rebuilt); a() is its "ad closed"
// callback, which the stand-in never calls since no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }
}
