// Stand-in (stubs/) for the ad SDK's AdListener: an ad service is not rebuilt; only what this project calls.
package com.google.android.gms.ads;

public abstract class AdListener {

  public void onAdLoaded() {
  }

  public void onAdClosed() {
  }
}
