// Stand-in for the Google Mobile Ads interstitial, which is not served here: it keeps its ad unit
// and the last request it was asked to load, and never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public AdRequest getLastRequest() {
        return request;
    }
}
