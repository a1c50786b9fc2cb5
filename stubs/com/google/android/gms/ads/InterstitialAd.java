// Stand-in (stubs/) for the ad SDK's InterstitialAd: an ad service is not rebuilt. An ad loads at once (reported
// on the main thread); show() takes it and reports it closed, as a user closing it; only what this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

  private final Handler handler = new Handler(Looper.getMainLooper());
  private AdListener adListener = new AdListener() {
  };
  private boolean loading;
  private boolean loaded;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  /**
   * Always loads and never fails, while the SDK can report onAdFailedToLoad instead.
   */
  public void loadAd(AdRequest request) {
    loading = true;
    handler.post(new Runnable() {
      @Override
      public void run() {
        loading = false;
        loaded = true;
        adListener.onAdLoaded();
      }
    });
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    handler.post(new Runnable() {
      @Override
      public void run() {
        adListener.onAdClosed();
      }
    });
  }
}
