// Stand-in (stubs/) for the ad SDK's AdSize: an ad service is not rebuilt; only what this project calls.
package com.google.android.gms.ads;

public class AdSize {

  public static final AdSize BANNER = new AdSize(320, 50);

  final int width;
  final int height;

  AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
