/*
 * Loads an AdMob interstitial or rewarded video ad and shows it as soon as it is ready. The
 * constructor starts loading through initAd. Once the task runs, doInBackground calls
 * publishProgress every 200 ms, and onProgressUpdate on the UI thread tries to show the ad. The
 * volatile adDone flag ends the loop; it is set when showing succeeds or by listener callbacks
 * such as a failed load. Banner and native formats are rejected with IllegalArgumentException
 * during construction.
 */
package com.alradex.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.alradex.android.ad.AdManager;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.constants.ExtraConstants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMobAdTask extends AsyncTask<Object, Object, Boolean> {

    private final String adUnitId;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * Written from ad callbacks and from onProgressUpdate on the UI thread, and read by the
     * polling loop on the worker thread, hence volatile.
     */
    private volatile boolean adDone = false;
    private Context context;

    /**
     * adFormat and adUnitId are assigned before initAd runs because the load methods read them.
     */
    public AdMobAdTask(Context context, int format, String size, @NonNull String adUnitId) {
        this.context = context;
        this.adFormat = format;
        this.adSize = size;
        this.adUnitId = adUnitId;
        initAd();
    }

    private final int adFormat;
    private final String adSize;

    // Formats: 1 banner, 2 interstitial, 3 native, 4 rewarded video
    private void initAd() {
        // A format value that matches no case loads nothing; showAd then takes its default branch
        // and ends the polling at the first progress update.
        switch (adFormat) {
            case ExtraConstants.AdMob.Format.BANNER:
                throw new IllegalArgumentException("AdMob BANNER format not supported by AdMobAdTask.");
            case ExtraConstants.AdMob.Format.INTERSTITIAL:
                loadInterstitial();
                break;
            case ExtraConstants.AdMob.Format.NATIVE:
                throw new IllegalArgumentException("AdMob NATIVE format not supported by AdMobAdTask.");
            case ExtraConstants.AdMob.Format.VIDEO:
                loadRewardedVideo();
                break;
        }
    }

    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Any of these three events ends polling; if the ad was already shown, adDone is true from
        // onProgressUpdate and these calls change nothing.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adDone = true;
            }

            @Override
            public void onAdClosed() {
                adDone = true;
            }

            @Override
            public void onAdLeftApplication() {
                adDone = true;
            }
        });
    }

    private void loadRewardedVideo() {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        // This listener sets adDone only on a failed load, so otherwise the rewarded video loop
        // ends only when the ad is shown or the thread is interrupted.
        rewardedVideoAd.setRewardedVideoAdListener(new AdMobRewardedListener());

        rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());

        // The ad is registered with the host activity's AdManager only when the context is a
        // AlradexBaseActivity that has one.
        if (context instanceof AlradexBaseActivity) {
            AdManager manager = AdManager.find((AlradexBaseActivity) context);
            if (manager != null) {
                manager.put(rewardedVideoAd);
            }
        }
    }

    // Polls on the UI thread until the ad has been shown or has finished
    @Override
    protected Boolean doInBackground(Object... params) {
        while (!adDone) {
            try {
                publishProgress();

                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt ends the loop even if the ad was never shown.
                break;
            }
        }

        return null;
    }

    /**
     * Returns true when the ad was shown or the format has nothing to show, so the caller can stop
     * polling; false means the ad is not loaded yet, and the next poll retries.
     */
    private boolean showAd() {
        boolean shown = false;
        switch (adFormat) {
            case ExtraConstants.AdMob.Format.INTERSTITIAL:
                shown = showInterstitial();
                break;
            case ExtraConstants.AdMob.Format.VIDEO:
                shown = showRewardedVideo();
                break;
            default:
                shown = true;
                break;
        }

        return shown;
    }

    private boolean showInterstitial() {
        // isLoaded stays false while the request is in flight or after it failed; a failed load
        // ends polling through the listener instead.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    private boolean showRewardedVideo() {
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Runs on the UI thread once per poll; as soon as a show call succeeds, adDone stops the
        // loop.
        if (showAd()) {
            adDone = true;
        }
    }

    private class AdMobRewardedListener implements RewardedVideoAdListener {
        @Override
        public void onRewardedVideoAdLoaded() {

        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {

        }

        @Override
        public void onRewarded(RewardItem rewardItem) {

        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            adDone = true;
        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    }
}
