// Stand-in (stubs/) for the ad SDK's banner AdView: an ad service is not rebuilt. It shows a plain solid strip
// of the banner's size once an ad is loaded; only what this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

  private AdSize adSize = AdSize.BANNER;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  /**
   * Loads with no ad unit ID set, unlike the SDK, which throws without one.
   */
  public void loadAd(AdRequest request) {
    setBackgroundColor(Color.rgb(255, 213, 79));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
  }
}
