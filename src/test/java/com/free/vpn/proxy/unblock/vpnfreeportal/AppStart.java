package com.free.vpn.proxy.unblock.vpnfreeportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vpnapi.ApiServer;

// The start (README), not part of the test run: Robolectric is the phone and Phone does the host's part.
// Starts the stub server with -Dserver="key=value ..", launches MainActivity -Dlaunches times (1), lets sign-up
// and log-in finish and prints the screen; then does each of -Dactions (comma-separated) and prints it again:
// tap (the connect button), shareLayout, update (NewVersionClick), back, dialog:BUTTON, link:URL (a promo
// panel link), server:key=value.. (a new run of the stub server), tun (the device can't open the TUN)
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    // Without -Dserver the stub server gets a single empty setting.
    ApiServer.main(System.getProperty("server", "").split(" "));
    Phone phone = new Phone();
    // Defaults to one launch.
    for (int i = 1; i <= Integer.getInteger("launches", 1); i++) {
      // The previous activity is destroyed before each relaunch. The first close does nothing.
      phone.close();
      phone.launch();
      // Three seconds is enough for sign-up and log-in to finish before printing.
      phone.run(3000);
      System.out.println("== launch " + i + "\n" + phone.screen());
    }
    for (String action : System.getProperty("actions", "").split(",")) {
      if (action.equals("tap")) {
        phone.view(R.id.connectVpnButton).performClick();
      } else if (action.equals("shareLayout")) {
        phone.view(R.id.shareLayout).performClick();
      } else if (action.equals("update")) {
        phone.activity.NewVersionClick(null);
      } else if (action.equals("back")) {
        phone.activity.onBackPressed();
      } else if (action.startsWith("dialog:")) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the button whose text equals the part after "dialog:". Without a match nothing is
        // clicked.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
          if (dialog.getButton(which).getText().toString().equals(action.substring(7))) {
            dialog.getButton(which).performClick();
          }
        }
      } else if (action.startsWith("link:")) {
        WebView web = (WebView) ((RelativeLayout) phone.activity.findViewById(R.id.webView)).getChildAt(0);
        // Calls the WebViewClient directly, as if the panel had followed that link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, action.substring(5));
      } else if (action.startsWith("server:")) {
        ApiServer.main(action.substring(7).split(" "));
      } else if (action.equals("tun")) {
        VpnStatus.updateStateString("NOPROCESS", "Cannot open TUN", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
      } else {
        // Unknown actions are skipped without running the phone or printing. So is the empty one
        // left when -Dactions is unset.
        continue;
      }
      phone.run(2000);
      System.out.println("== " + action + "\n" + phone.screen());
    }
    phone.close();
  }
}
