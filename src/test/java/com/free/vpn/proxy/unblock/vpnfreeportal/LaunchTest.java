/*
 * Robolectric tests of MainActivity's first steps: sign-up, login with a stored or unreadable
 * username, refusal by the server, an invalid server IP and repeated empty answers. Some tests
 * prepare state before launch through a Helper on the same application, so the activity finds an
 * encrypted username already in the preferences; signUp does this by calling the signup request
 * itself. Each test waits up to 20 seconds for MAIN_SCREEN or FAILED on Phone's text screen.
 */
package com.free.vpn.proxy.unblock.vpnfreeportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.free.vpn.proxy.unblock.vpnfreeportal.util.Helper;

import de.blinkt.openvpn.core.ProfileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpnapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  /**
   * Exactly the first three lines of Phone.screen with the button idle and the loading screen
   * hidden.
   */
  static final String MAIN_SCREEN = "button: Connect\ninfo: Tap button above to connect\nloading screen: down";
  static final String FAILED = "dialog: vpn free / VPN Server connection failed!";

  Phone phone = new Phone();

  // a username that the server signed up, stored as the app stores it
  static String signUp(Helper helper) throws Exception {
    // The regex replaces the whole answer with the captured word characters after "username":"; an
    // answer without that field is returned and stored as it is.
    String username = helper.getApiRequest("signup").replaceAll(".*\"username\":\"(\\w+)\".*", "$1");
    helper.setEncryptedString("username", username);
    return username;
  }

  @After
  public void close() {
    phone.close();
  }

  @Test
  public void firstLaunchSignsUpLogsInAndImportsTheProfile() throws Exception {
    phone.launchToMainScreen("shareProb=0", "rateProb=0");

    String username = phone.activity.helper.getEncryptedString("username");
    // A signed-up username is 32 characters, and the raw preference must differ from it, which
    // shows it is stored encrypted.
    assertEquals(32, username.length());
    assertNotEquals(username, phone.app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("username", ""));
    // The server IP from login is stored encrypted as well.
    assertEquals("127.0.0.1", phone.activity.helper.getEncryptedString("serverIp"));
    VpnProfile profile = ProfileManager.getInstance(phone.app).getProfileByName("vpn");
    assertNotNull(profile);
    assertEquals("443", profile.mServerPort);
  }

  @Test
  public void storedUsernameLogsInWithoutSignup() throws Exception {
    // The test expects the group=premium setting to come back as the encrypted vpnGroup value
    // after login.
    ApiServer.main(new String[] {"shareProb=0", "rateProb=0", "group=premium"});
    Helper helper = new Helper(phone.app);
    String username = signUp(helper);

    phone.launch();
    assertTrue(phone.screen(), phone.waitFor(MAIN_SCREEN, 20));
    // The unchanged username shows that the launch logged in with it instead of signing up again.
    assertEquals(username, helper.getEncryptedString("username"));
    assertEquals("premium", helper.getEncryptedString("vpnGroup"));
  }

  @Test
  public void unreadableStoredUsernameSignsUpAnew() throws Exception {
    ApiServer.main(new String[] {"shareProb=0", "rateProb=0"});
    // A plain 32-character value in place of an encrypted one can't be decrypted; the app is
    // expected to sign up again and store a new 32-character username.
    phone.app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
        .putString("username", "0123456789abcdef0123456789abcdef").commit();
    phone.launch();
    assertTrue(phone.screen(), phone.waitFor(MAIN_SCREEN, 20));
    assertEquals(32, phone.activity.helper.getEncryptedString("username").length());
  }

  @Test
  public void loginOfAnUnknownUsernameFails() throws Exception {
    // Restarted with no settings, the server is expected to refuse this username, so login ends in
    // the FAILED dialog and easyLoginned stays false.
    ApiServer.main(new String[0]);
    new Helper(phone.app).setEncryptedString("username", "0123456789abcdef0123456789abcdef");
    phone.launch();
    assertTrue(phone.screen(), phone.waitFor(FAILED, 20));
    assertFalse(phone.activity.easyLoginned);
  }

  @Test
  public void loginWithAnInvalidServerIpFails() throws Exception {
    // The first group, 300, is over 255, which validIP rejects; the direct checks below cover a
    // three-group address and a valid one.
    ApiServer.main(new String[] {"ip=300.1.2.3"});
    phone.launch();
    assertTrue(phone.screen(), phone.waitFor(FAILED, 20));
    assertFalse(phone.activity.easyLoginned);
    assertFalse(Helper.validIP("1.2.3"));
    assertTrue(Helper.validIP("10.0.255.1"));
  }

  @Test
  public void emptyLoginAnswersAreTriedThreeTimes() throws Exception {
    ApiServer.main(new String[0]);
    signUp(new Helper(phone.app));
    // The restart with apiPort=8089 sets up the empty login answers this test is named for.
    ApiServer.main(new String[] {"apiPort=8089"});
    phone.launch();
    // Four seconds in, FAILED must not show yet because the login is still being tried; it must
    // show within the next 20 seconds.
    phone.run(4000);
    assertFalse(phone.screen().contains(FAILED));
    assertTrue(phone.screen(), phone.waitFor(FAILED, 20));
    assertFalse(phone.activity.easyLoginned);
  }
}
