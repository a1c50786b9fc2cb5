// Stand-in (stubs/) for the ad SDK's AdRequest: an ad service is not rebuilt; only what this project calls.
package com.google.android.gms.ads;

public class AdRequest {

  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
