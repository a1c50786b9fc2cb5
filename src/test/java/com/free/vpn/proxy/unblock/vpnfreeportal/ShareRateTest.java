/*
 * Robolectric tests of the share and rate prompts, the store links and the promo panel in
 * MainActivity. Each launch sets shareProb on ApiServer, with rateProb and connectAdProb at 0, and
 * waits for the main screen. Dialogs are answered through the latest AlertDialog, and outbound
 * intents are read from Phone's opened list. One test sets up Robolectric's package manager so
 * that only a browser resolves the web store page, which makes the app take its fallback.
 */
package com.free.vpn.proxy.unblock.vpnfreeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareRateTest {

  static final String STORE = "opened: android.intent.action.VIEW market://details?id=com.free.vpn.proxy.unblock.vpnfreeportal";

  Phone phone = new Phone();

  @After
  public void close() {
    phone.close();
  }

  void launch(String shareProb) throws Exception {
    phone.launchToMainScreen("shareProb=" + shareProb, "rateProb=0", "connectAdProb=0");
  }

  void clickDialogButton(int which) throws Exception {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    // Running 200 ms lets a few steps collect what the click started into Phone.opened.
    phone.run(200);
  }

  @Test
  public void fifthLaunchShowsTheRateDialogAndRateItOpensTheStore() throws Exception {
    // The open count is seeded at 4 in the default preferences, so this launch is the fifth and
    // the rate dialog is expected even with rateProb=0.
    PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("openCount", 4).commit();
    launch("0");
    assertTrue(phone.screen(), phone.screen().contains("dialog: Love using vpn free / If you enjoy using vpn free"));
    // The negative button is the one that leads to the store.
    clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(phone.screen(), phone.screen().contains(STORE));
  }

  @Test
  public void connectTapDrawingShareProbOpensTheShareChooser() throws Exception {
    // With shareProb=100 the connect tap is expected to bring up the share dialog.
    launch("100");
    phone.view(R.id.connectVpnButton).performClick();
    assertTrue(phone.screen(), phone.screen().contains("dialog: Sharing is caring"));
    clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
    // The chooser is the first opened intent and carries the actual share intent in EXTRA_INTENT.
    Intent chooser = phone.opened.get(0);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("vpn free unblocks websites and apps"));
  }

  @Test
  public void storePageIsMarketFirstThenTheWebPage() throws Exception {
    launch("0");
    phone.view(R.id.shareLayout).performClick();
    phone.run(200);
    assertTrue(phone.screen(), phone.screen().contains(STORE));

    // no app answers market://, a browser answers https://
    phone.opened.clear();
    shadowOf(phone.app).checkActivities(true);
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreeportal");
    shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
    phone.activity.NewVersionClick(null);
    phone.run(200);
    // Exactly one intent is recorded: the web page, and not the failed market attempt.
    assertEquals(1, phone.opened.size());
    assertEquals(page, phone.opened.get(0).getData());
  }

  @Test
  public void promoPanelLinks() throws Exception {
    launch("0");
    WebView web = (WebView) ((RelativeLayout) phone.activity.findViewById(R.id.webView)).getChildAt(0);
    // The panel is expected to load the promo content URL with the package name as its v
    // parameter.
    assertEquals("http://cdn.promocontent.example/content.php?v=com.free.vpn.proxy.unblock.vpnfreeportal",
        shadowOf(web).getLastLoadedUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();

    // Returning true means the WebView doesn't load the link itself; the app is expected to open
    // it with a VIEW intent and leave the panel visible.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://news.example/story"));
    phone.run(200);
    assertTrue(phone.screen(), phone.screen().contains("opened: android.intent.action.VIEW https://news.example/story"));
    assertEquals(View.VISIBLE, web.getVisibility());

    // The close URL on the promo host hides the panel instead of opening anything.
    assertTrue(client.shouldOverrideUrlLoading(web, "http://cdn.promocontent.example/close"));
    assertEquals(View.GONE, web.getVisibility());

    // The panel is shown again so that the next check proves a load error hides it.
    web.setVisibility(View.VISIBLE);
    client.onReceivedError(web, -2, "host lookup", "http://cdn.promocontent.example/content.php");
    assertEquals(View.GONE, web.getVisibility());
  }
}
