// Stand-in for the Google Mobile Ads (AdMob) SDK's ad request: the ad service cannot be had here. A
// request with no options, made by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
