package com.adhub.ads;

/**
 * Stand-in for the AdHub ads SDK: the events of a splash ad.
 */
public interface AdListener {
    void onAdLoaded();

    void onAdTick(long millisUntilFinished);

    void onAdShown();

    void onAdFailedToLoad(int reason);

    void onAdClosed();

    void onAdClicked();
}
