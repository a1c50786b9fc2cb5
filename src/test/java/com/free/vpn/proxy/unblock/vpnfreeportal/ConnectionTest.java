/*
 * Robolectric tests of connecting through the profile named vpn: reaching the endpoint,
 * disconnecting by a tap, an endpoint that never answers, a dropped link and a TUN device that
 * can't be opened. launchAndTap sets the VPN port on ApiServer, reaches the main screen and taps
 * Connect; the assertions then read Phone's text screen, the portIndex preference and the profile
 * in ProfileManager.
 */
package com.free.vpn.proxy.unblock.vpnfreeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpnapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

  /**
   * Also used by AdsTest; it matches the first two lines of Phone.screen while connected.
   */
  static final String CONNECTED = "button: Disconnect\ninfo: VPN connection established.";

  Phone phone = new Phone();

  @After
  public void close() {
    phone.close();
  }

  // launches against the stub server with these settings, logs in and taps Connect
  void launchAndTap(String vpnPort) throws Exception {
    phone.launchToMainScreen("vpnPort=" + vpnPort, "shareProb=0", "rateProb=0", "connectAdProb=0");
    phone.view(R.id.connectVpnButton).performClick();
  }

  int portIndex() {
    return phone.activity.sharedpreferences.getInt("portIndex", 0);
  }

  @Test
  public void connectReachesTheEndpoint() throws Exception {
    launchAndTap("443");
    assertTrue(phone.screen(), phone.waitFor(CONNECTED, 10));
    assertTrue(phone.screen(), phone.waitFor("notification: Tap to disconnect.", 10));
    VpnProfile profile = ProfileManager.getInstance(phone.app).getProfileByName("vpn");
    assertEquals("443", profile.mServerPort);
    // The profile's username is expected to be the decrypted stored username followed by a space
    // and free.
    assertEquals(phone.activity.helper.getEncryptedString("username") + " free", profile.mUsername);
  }

  @Test
  public void tapWhileConnectedDisconnects() throws Exception {
    launchAndTap("443");
    assertTrue(phone.screen(), phone.waitFor(CONNECTED, 10));
    phone.view(R.id.connectVpnButton).performClick();
    assertTrue(phone.screen(), phone.waitFor(LaunchTest.MAIN_SCREEN + "\n", 10));
    assertTrue(phone.screen(), phone.waitFor("notification: Tap to connect.", 10));
    // After the disconnect the service is expected to hold no management interface.
    assertNull(phone.service.getManagement());
  }

  @Test
  public void endpointThatDoesNotAnswerMovesToTheNextPair() throws Exception {
    // Port 80 is expected not to answer as an endpoint, so within two seconds the app moves
    // portIndex from 0 to 1 and is still connecting.
    launchAndTap("80");
    phone.run(2000);
    assertEquals(1, portIndex());
    assertTrue(phone.screen(), phone.screen().startsWith("button: Connecting"));
  }

  @Test
  public void droppedLinkReconnectsOnTheNextPair() throws Exception {
    launchAndTap("443");
    assertTrue(phone.screen(), phone.waitFor(CONNECTED, 10));
    // Restarting ApiServer with no settings drops the running link; within three seconds the app
    // must be connected again on portIndex 1 with a UDP profile.
    ApiServer.main(new String[0]);
    phone.run(3000);
    assertEquals(1, portIndex());
    assertTrue(ProfileManager.getInstance(phone.app).getProfileByName("vpn").mUseUdp);
    assertTrue(phone.screen(), phone.screen().startsWith(CONNECTED));
  }

  @Test
  public void cannotOpenTunShowsTheRedTunError() throws Exception {
    launchAndTap("443");
    assertTrue(phone.screen(), phone.waitFor(CONNECTED, 10));
    // This pushes the same state string as AppStart's tun action into the service status, as if
    // the device could not open the TUN interface.
    VpnStatus.updateStateString("NOPROCESS", "Cannot open TUN", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    assertTrue(phone.screen(), phone.waitFor("button: Connect\ninfo: Error: Cannot Open TUN", 10));
    // The error must change the info text's colour to red, not only its words.
    assertEquals(Color.RED, phone.view(R.id.infoText).getCurrentTextColor());
  }
}
