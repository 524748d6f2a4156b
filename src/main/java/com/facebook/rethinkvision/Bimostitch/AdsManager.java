/*
 * Wraps the Google Mobile Ads calls: one interstitial ad held in a static field and shared by
 * every AdsManager, request building that switches between personalized and non-personalized
 * requests through a static flag, banner loading through the same builder, and a persisted counter
 * that tells callers when enough actions have passed to show an ad. Constructing an instance
 * creates the interstitial on first use and starts loading it.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdsManager {
    /**
     * Created once, with the context of the first caller; later instances reuse it and only reload
     * it.
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * Static, so the last value set by either the constructor path or requestBannerAds decides
     * every later interstitial or banner request.
     */
    private static boolean non_personalized;


    public AdsManager(Context context, boolean non_personalized){

        createOrloadAd(context, non_personalized);

    }

    public void createOrloadAd(Context context, boolean non_personalized)
    {

        if(mInterstitialAd == null)
        {

            mInterstitialAd = new InterstitialAd(context);

            mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        }

        this.non_personalized = non_personalized;

        requestNewInterstitial();

    }

    public InterstitialAd getAd()
    {
        return mInterstitialAd;
    }

    private static AdRequest getRequest(){

        if(non_personalized)
            return getNonPersonalizedRequest();
        else
            return getPersonalizedRequest();
    }

    private static AdRequest getPersonalizedRequest(){

        return new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

    }

    private static AdRequest getNonPersonalizedRequest() {
        // An extra Bundle must be passed in in order to request non-personalized ads.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        return new AdRequest.Builder()
                // Pass in a non-personalized ad request flag.
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
    }

    public void requestNewInterstitial() {

        if(mInterstitialAd != null)
            mInterstitialAd.loadAd(getRequest());

    }

    public static void requestBannerAds(AdView mAdView, boolean non_personalized)
    {
        AdsManager.non_personalized = non_personalized;

        if(mAdView != null) {

            mAdView.loadAd(getRequest());
        }
    }


    /**
     * Counts actions in a private preferences file and returns true on every Nth call. With 3 and
     * a stored 0, the calls return false, false, then true and store 0 again; a value of 1 or less
     * makes every call return true.
     */
    public static boolean adRequestCounter(Context context, int numberOfActionsBeforeDisplayingAnAd){

        SharedPreferences prefs = context.getSharedPreferences("adscounter", Context.MODE_PRIVATE);
        int adsCount = prefs.getInt("adscount", 0);
        boolean isTimeToDisplayAds = false;

        adsCount++;

        if(adsCount >= numberOfActionsBeforeDisplayingAnAd){
            isTimeToDisplayAds = true;
            adsCount = 0;
        }

        SharedPreferences.Editor ed = prefs.edit();
        if(ed != null){

            ed.putInt("adscount", adsCount);
            ed.commit();
        }



        return isTimeToDisplayAds;
    }

}
