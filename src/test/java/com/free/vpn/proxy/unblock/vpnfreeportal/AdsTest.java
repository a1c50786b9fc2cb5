/*
 * Robolectric tests of the ads around MainActivity: the launch interstitial and the banner, the
 * connect interstitial and its interval, and a run where no ad network has a weight. Each test
 * sets up ApiServer with settings, drives the app through Phone and reads the interstitialLastShow
 * preference that AdHelper.showInterstitial writes.
 */
package com.free.vpn.proxy.unblock.vpnfreeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpnapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

  Phone phone = new Phone();

  @After
  public void close() {
    phone.close();
  }

  long lastShow() {
    // 0 means no connect interstitial has been shown since the preferences were fresh.
    return phone.activity.sharedpreferences.getLong("interstitialLastShow", 0);
  }

  void tap(String screen) throws Exception {
    phone.view(R.id.connectVpnButton).performClick();
    assertTrue(phone.screen(), phone.waitFor(screen, 10));
  }

  @Test
  public void launchInterstitialShowsAndItsClosingShowsTheMainScreenWithTheBanner() throws Exception {
    ApiServer.main(new String[] {"shareProb=0", "rateProb=0"});
    phone.launch();
    assertTrue(phone.screen().contains("loading screen: up"));
    assertTrue(phone.screen(), phone.waitFor(LaunchTest.MAIN_SCREEN, 20));
    // Once the main screen is up, the launch interstitial must be neither loaded nor still
    // loading.
    assertFalse(phone.activity.mInterstitialAdLaunch.isLoaded() || phone.activity.mInterstitialAdLaunch.isLoading());

    LinearLayout adView = (LinearLayout) phone.activity.findViewById(R.id.adView);
    assertTrue(phone.screen().contains("banner in adView: true"));
    assertTrue(adView.getChildAt(0) instanceof AdView);
  }

  @Test
  public void connectInterstitialShowsOncePerAdInterval() throws Exception {
    phone.launchToMainScreen("shareProb=0", "rateProb=0", "mi=180");
    // the highest draw: a probability of 100 still shows it
    phone.activity.rn = new Random() {
      @Override
      public int nextInt(int bound) {
        return bound - 1;
      }
    };
    // The first tap connects and shows the interstitial; the connected text and the lowered
    // loading screen must appear within 10 seconds.
    tap(ConnectionTest.CONNECTED + "\nloading screen: down");
    long shown = lastShow();
    assertTrue(shown > 0);
    assertTrue("closing loads the next one", phone.activity.adHelper.isInterstitialLoaded());

    // A second tap, inside the interval set by mi=180, disconnects back to the main screen without
    // another interstitial, so the stored time stays the same.
    tap(LaunchTest.MAIN_SCREEN);
    assertEquals(shown, lastShow());
  }

  @Test
  public void noInterstitialWhenEveryWeightIs0() throws Exception {
    phone.launchToMainScreen("shareProb=0", "rateProb=0", "ad0=0");
    // With every weight 0, AdHelper.drawAdNetwork returns -1 and loadInterstitial creates nothing,
    // so nothing is loaded and no show time is stored.
    assertFalse(phone.activity.adHelper.isInterstitialLoaded());
    tap(ConnectionTest.CONNECTED);
    assertEquals(0, lastShow());
  }
}
