package com.free.vpn.proxy.unblock.vpnfreeportal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.proxy.unblock.vpnfreeportal.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

// The connect interstitial, served by the ad network that the weights stored at login pick
public class AdHelper {

  // the ad networks: 0 is AdMob
  public static int adCount = 1;

  /**
   * Set by the last AdHelper built. adWeightCalc needs one that Destroy has not cleared.
   */
  private static AdHelper instance;
  /**
   * -1 means no network, and loadInterstitial then builds nothing.
   */
  private static int adNetwork = -1;

  private MainActivity activity;
  private String connectIntId;
  private SharedPreferences prefs;
  private InterstitialAd mInterstitialAd;

  public AdHelper(MainActivity activity, String connectIntId) {
    this.activity = activity;
    this.connectIntId = connectIntId;
    prefs = activity.getSharedPreferences(MainActivity.MyPREFERENCES, Context.MODE_PRIVATE);
    instance = this;
  }

  // the network of the next interstitial: firstAdNetwork while it has a weight, else one drawn by weight
  public static void adWeightCalc() {
    // The weights are stored as adWeight<n>. A missing firstAdNetwork or weight counts as 0.
    adNetwork = instance.prefs.getInt("firstAdNetwork", 0);
    if (instance.prefs.getInt("adWeight" + adNetwork, 0) <= 0) {
      adNetwork = instance.drawAdNetwork();
    }
    instance.loadInterstitial();
  }

  // a network drawn with the odds of its weight, -1 when every weight is 0
  private int drawAdNetwork() {
    // Draw example with weights 3 and 1 over two networks: draws 0..2 give 0 and draw 3 gives 1.
    // With adCount 1, any positive weight gives 0.
    int total = 0;
    for (int i = 0; i < adCount; i++) {
      total += prefs.getInt("adWeight" + i, 0);
    }
    if (total > 0) {
      int draw = new Random().nextInt(total);
      for (int i = 0; i < adCount; i++) {
        draw -= prefs.getInt("adWeight" + i, 0);
        if (draw < 0) {
          return i;
        }
      }
    }
    return -1;
  }

  private void loadInterstitial() {
    // Cleared first so that any network but 0 leaves isInterstitialLoaded false.
    mInterstitialAd = null;
    if (adNetwork == 0) {
      mInterstitialAd = new InterstitialAd(activity);
      mInterstitialAd.setAdUnitId(connectIntId);
      mInterstitialAd.setAdListener(new AdListener() {
        @Override
        public void onAdClosed() {
          activity.InterstitialClosed();
        }
      });
      mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
  }

  public boolean isInterstitialLoaded() {
    return (mInterstitialAd != null) && mInterstitialAd.isLoaded();
  }

  public void showInterstitial() {
    // Call this only once isInterstitialLoaded is true. The time is stored before the ad shows.
    prefs.edit().putLong("interstitialLastShow", System.currentTimeMillis()).commit();
    mInterstitialAd.show();
  }

  public void changeInterstitial() {
    adNetwork = drawAdNetwork();
    loadInterstitial();
  }

  // AdMob's interstitial has no start, stop, pause or resume of its own
  public void Start() {
  }

  public void Stop() {
  }

  public void Pause() {
  }

  public void Resume() {
  }

  public void Destroy() {
    mInterstitialAd = null;
    // Clears the shared instance only while it is this one, so destroying an older helper keeps a
    // newer one.
    if (instance == this) {
      instance = null;
    }
  }

  // AdMob's interstitial takes the back key in its own activity: it is never used here
  public boolean onBackPressed() {
    return false;
  }
}
