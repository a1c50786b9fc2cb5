/*
 * Plays the Android system around MainActivity under Robolectric so tests can run the app end to
 * end and read it as text. The constructor routes binds to OpenVPNService to one service instance;
 * launch sets up MainActivity; and each step idles the main looper for 100 ms of virtual time,
 * passes started services to onStartCommand and answers started activities. waitFor and run repeat
 * step in real time, and screen renders the visible state, preferences, notification, profile,
 * dialog and opened intents as lines that tests match with contains or startsWith.
 */
package com.free.vpn.proxy.unblock.vpnfreeportal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import vpnapi.ApiServer;

// The host's part (NOTES.md), which the system does on a phone: binds and starts OpenVPNService, runs the
// started VPNConfigConverter, answers the VPN permission, keeps the other started activities, runs the main looper
final class Phone {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * There is one service instance for the whole Phone; every bind and start goes to it, so its
   * state carries across launches.
   */
  final OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
  final List<Intent> opened = new ArrayList<Intent>();
  /**
   * Null before launch and after close.
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;

  Phone() {
    // a phone's clock tells the date; Robolectric's starts near 0
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    // Binding the OpenVPNService component now hands back this service's own binder.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
        service.onBind(null));
  }

  MainActivity launch() {
    // setup() runs create, start, post-create, resume and visible, so onCreate and onResume have
    // run when it returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    return activity;
  }

  // the stub server with these settings, then MainActivity launched to its main screen
  void launchToMainScreen(String... settings) throws Exception {
    // The server is configured before launch so the app's first requests already meet these
    // settings.
    ApiServer.main(settings);
    launch();
    assertTrue(screen(), waitFor(LaunchTest.MAIN_SCREEN, 20));
  }

  void close() {
    // A call before launch, or a second call, does nothing because controller is null then.
    if (controller != null) {
      controller.pause().stop().destroy();
      controller = null;
    }
  }

  // runs the phone for up to seconds, until the screen shows text; false when it didn't
  boolean waitFor(String text, int seconds) throws InterruptedException {
    // The limit is wall-clock time; each step sleeps 10 ms, so waitFor(text, 10) runs at most
    // about 1000 steps.
    long end = System.nanoTime() + seconds * 1000000000L;
    while (System.nanoTime() < end) {
      step();
      // The screen is checked only between steps, so text that appears and goes away within one
      // step is missed.
      if (screen().contains(text)) {
        return true;
      }
    }
    return false;
  }

  void run(int millis) throws InterruptedException {
    long end = System.nanoTime() + millis * 1000000L;
    while (System.nanoTime() < end) {
      step();
    }
  }

  private void step() throws InterruptedException {
    // This runs main-looper tasks that fall due in the next 100 ms of virtual time and advances
    // the clock, so posted delays pass faster than real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Intent started;
    // Each started service intent is delivered to the one service with start ID 1.
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      service.onStartCommand(started, 0, 1);
    }
    // Only activities started through MainActivity are seen here.
    while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
      ComponentName component = started.getComponent();
      // The import activity runs at once, and its result code and intent are passed back to
      // MainActivity as a startActivityForResult answer.
      if ((component != null) && component.getClassName().equals(VPNConfigConverter.class.getName())) {
        Activity converter = Robolectric.buildActivity(VPNConfigConverter.class, started).setup().get();
        shadowOf(activity).receiveResult(started, shadowOf(converter).getResultCode(),
            shadowOf(converter).getResultIntent());
      } else if ((component == null) && (started.getAction() == null)) {
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
      } else {
        // Everything else, such as store pages and choosers, is kept in opened for screen and the
        // tests.
        opened.add(started);
      }
    }
    // The real sleep gives other threads time to run between looper steps.
    Thread.sleep(10);
  }

  TextView view(int id) {
    // The view must be a TextView, which includes a Button.
    return (TextView) activity.findViewById(id);
  }

  String screen() {
    StringBuilder s = new StringBuilder();
    // The first three lines are always present and in this order, which is what lets MAIN_SCREEN
    // and CONNECTED match as prefixes.
    s.append("button: ").append(view(R.id.connectVpnButton).getText());
    s.append("\ninfo: ").append(view(R.id.infoText).getText());
    s.append("\nloading screen: ").append(
        activity.findViewById(R.id.loadingScreen).getVisibility() == View.VISIBLE ? "up" : "down");
    ViewGroup banner = (ViewGroup) activity.findViewById(R.id.adView);
    // The banner counts only when visible and holding at least one child view.
    s.append("\nbanner in adView: ").append(banner.getVisibility() == View.VISIBLE && banner.getChildCount() > 0);
    s.append("\nconnect interstitial shown at: ").append(activity.sharedpreferences.getLong("interstitialLastShow", 0));
    // The promo WebView is the first child of the webView container; its line is left out until
    // one has been added.
    WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.webView)).getChildAt(0);
    if (web != null) {
      s.append("\npromo panel: ").append(shadowOf(web).getLastLoadedUrl())
          .append(web.getVisibility() == View.VISIBLE ? " shown" : " hidden");
    }
    // Only notification ID 1 is rendered, by its EXTRA_TEXT.
    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(1);
    if (n != null) {
      s.append("\nnotification: ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    VpnProfile profile = ProfileManager.getInstance(app).getProfileByName("vpn");
    if (profile != null) {
      s.append("\nvpn: portIndex ").append(activity.sharedpreferences.getInt("portIndex", 0)).append(", profile ")
          .append(profile.mServerName).append(':').append(profile.mServerPort).append(profile.mUseUdp ? " udp" : " tcp");
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Only a dialog that is still showing is listed, so one closed by a button click drops off the
    // screen.
    if ((dialog != null) && dialog.isShowing()) {
      s.append("\ndialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage());
    }
    for (Intent intent : opened) {
      s.append("\nopened: ").append(intent.getAction()).append(" ")
          .append(intent.getData() != null ? intent.getDataString() : intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
    }
    return s.toString();
  }
}
