/*
 * Runs the one screen of a VPN client. On create it loads ad and prompt probabilities from private
 * preferences. With no stored username it signs up through the backend API first; either way it
 * then logs in and stores the returned server IP and group. The private "connecting" and
 * "connected" booleans are the shared state that EasyLogin, connectVpnButtonClick, updateState and
 * updateScreen all read and write, so the connect button can toggle between starting and stopping
 * the OpenVPN profile named "vpn". VpnStatus callbacks keep those flags current, and a fatal state
 * advances a stored port index that UserLogin decodes into a port and protocol. Interstitial and
 * banner ads are gated by percentage rolls. onResume and onPause bind and unbind the OpenVPN
 * service and the state listener.
 */
package com.free.vpn.proxy.unblock.vpnfreeportal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.free.vpn.proxy.unblock.vpnfreeportal.util.AdHelper;
import com.free.vpn.proxy.unblock.vpnfreeportal.util.Helper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MainActivity extends Activity implements VpnStatus.StateListener {

  /**
   * Request codes for startActivityForResult. START_VPN_PROFILE is the system VPN consent result
   * handled in onActivityResult, START_VPN_CONFIG carries a profile UUID back, and IMPORT_PROFILE
   * is passed when launching the config converter.
   */
  private static final int START_VPN_PROFILE = 70;
  private static final int START_VPN_CONFIG = 92;
  private static final int IMPORT_PROFILE = 231;
  public static final String EXTRA_HIDELOG = "vpn.openvpn.showNoLogWindow";
  public static final String EXTRA_NAME = "vpn.openvpn.shortcutProfileName";
  public static final String EXTRA_KEY = "vpn.openvpn.shortcutProfileUUID";
  /**
   * Name of the private preferences file that holds the connection flags, port index, ad
   * probabilities, ad interval and ad weights.
   */
  public static final String MyPREFERENCES = "MyPrefs" ;
  SharedPreferences sharedpreferences;
  SharedPreferences defaultPrefs;
  /**
   * Gives encrypted string storage for username, server IP and group, and issues the backend API
   * requests used by signup and login.
   */
  public Helper helper;

  private boolean mhideLog = false;
  /**
   * Set true in onResume and false in onPause; interstitials are only shown while it is true.
   */
  private boolean mIsInForegroundMode;

  /**
   * Filled by the ServiceConnection made in onResume and cleared on unbind; connectVpnButtonClick
   * uses it to reach the management interface and stop the tunnel.
   */
  protected OpenVPNService mService;
  private ServiceConnection mConnection;
  private Button mConnectButton;
  private TextView mConnectedTime;
  private TextView mInfo;
  private TextView mConnectStatus;
  private TextView mInBytes;
  private TextView mOutBytes;
  private TextView mIpAdress;
  private String username;
  /**
   * The profile that launchVPN2 checks and startOpenVpnThread starts; startVPN and UserLogin both
   * assign it.
   */
  private VpnProfile mSelectedProfile;
  private VpnProfile vpnProfile;
  /**
   * Becomes true once any su command exits with status 0, so later launches skip the chown step
   * for the life of this instance.
   */
  private boolean mCmfixed = false;
  /**
   * Counts consecutive empty login responses; it scales both the request timeout and the retry
   * delay, and the third failure ends the retries.
   */
  private int try_count = 0;
  /**
   * The loading screen is hidden only when login has succeeded and the launch animation has ended;
   * whichever happens second does the hiding.
   */
  public boolean easyLoginned = false;
  public boolean loginAnimationActive =true;
  /**
   * Once updateState sets it, updateScreen stops rewriting the button and info text, so the TUN
   * error message stays on screen.
   */
  public boolean tapInterfaceFailed =false;
  /**
   * When true, InterstitialClosed runs connectVpnButtonClick(true) again after the ad is
   * dismissed.
   */
  private boolean adShowConnect = false;
  /**
   * Guards against re-entering connectVpnButtonClick from the click handler while a call is
   * running; the handler clears it again afterwards.
   */
  boolean mConnectButtonChecking = false;
  /**
   * Single random source behind every getProb roll.
   */
  Random rn = new Random();

  //share rate
  private int shareProb = 5;
  /**
   * Share and rate chances are percentages on getProb's 1 to 100 scale and are replaced by stored
   * or server values.
   */
  private int rateProb = 5;
  /**
   * Cleared as soon as the connect button shows a share or rate dialog, so that button prompts at
   * most once per activity instance; sharevsrate picks the share dialog at 0 and the rate dialog
   * at 1.
   */
  private boolean sharerateEnable = true;
  int sharevsrate = 0;

  // utility ad
  public AdHelper adHelper;

  // admob
  private int launchAdProb = 100;
  /**
   * Ad chances as percentages, where 100 always passes and 0 never does; loadStoredPrefs and the
   * login response overwrite these defaults.
   */
  private int resumeAdProb = 100;
  private int connectAdProb = 100;
  private int bannerProb = 100;
  /**
   * Ad unit ids that the login response's data object can replace. connectIntId is handed to
   * AdHelper in onCreate, before any login response arrives.
   */
  private String launchIntId = "YOUR_LAUNCH_INTERSTITIAL_ID";
  private String resumeIntId = "YOUR_RESUME_INTERSTITIAL_ID";
  private String connectIntId = "YOUR_CONNECT_INTERSTITIAL_ID";
  private String bannerId = "YOUR_BANNER_ID";
  public InterstitialAd mInterstitialAdLaunch;
  public InterstitialAd mInterstitialAdResume;
  AdView adView;

  WebView myWebView;

  // ports
  String portList[] = new String[] {"443", "80", "45000", "4500", "5555", "8000"};
  int portIndex;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.main_activity);

    // Turns off HTTP keep-alive for URL connections process-wide, so each API request opens a
    // fresh connection.
    System.setProperty("http.keepAlive", "false");

    helper = new Helper(this);

    sharedpreferences = getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // Must run before showAdView and the share/rate logic read the probability fields.
    loadStoredPrefs();

    // A failed decrypt shows the error and falls back to an empty username, which sends the flow
    // to signup.
    try {
      username = helper.getEncryptedString("username");
    } catch (Exception e) {
      showDialogMessage(e.getMessage());
      username = "";
    }

    // Created before onStart runs, which calls adHelper.Start on it.
    adHelper = new AdHelper(this, connectIntId);

    showAdView();
    showWebView();

    // Signup calls EasyLoginScreen itself once a username is stored, so both branches end up on
    // the login path.
    if (username.isEmpty()) {
      EasySignup();
    } else {
      EasyLoginScreen();
    }

    // Counts launches and may show the rate dialog on this one.
    showShareRate();
  }

  /**
   * Each getInt falls back to the field's current value, so missing keys keep the defaults;
   * EasyLoginThread writes these keys after a successful login.
   */
  private void loadStoredPrefs() {
    try {
      connectAdProb = sharedpreferences.getInt("connectAdProb", connectAdProb);
      resumeAdProb = sharedpreferences.getInt("resumeAdProb", resumeAdProb);
      launchAdProb = sharedpreferences.getInt("launchAdProb", launchAdProb);
      bannerProb = sharedpreferences.getInt("bannerProb", bannerProb);
      shareProb = sharedpreferences.getInt("shareProb", shareProb);
      rateProb = sharedpreferences.getInt("rateProb", rateProb);
    } catch (Exception ee0) {
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The resume interstitial only shows if one is already loaded; it is first loaded in onPause,
    // so the first start shows nothing.
    if (adHelper != null) {
      adHelper.Start();
    }
    if (getProb(resumeAdProb)) {
      showResumeInterstitial();
    }
  }

  @Override
  public void onBackPressed() {
    if (adHelper != null) {
      // AdHelper may consume the back press, for example to close something of its own; then the
      // activity is not closed.
      if (adHelper.onBackPressed() == true) {
        return;
      }
    }
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Listener removal and unbinding are repeated here with errors ignored, because onPause or
    // onStop may already have done them.
    if (adView != null) {
      adView.destroy();
      adView = null;
    }
    try {
      VpnStatus.removeStateListener(this);
    } catch (Exception c0) {
    }
    try {
      if (mConnection != null) {
        unbindService(mConnection);
        mConnection = null;
        mService = null;
      }
    } catch (Exception e1) {
    }
    if (adHelper != null) {
      adHelper.Destroy();
      adHelper = null;
    }
    helper = null;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // RESULT_OK comes either from the system consent dialog or from launchVPN2 calling this method
    // directly when consent already exists; both paths continue in UserLogin.
    if (requestCode == START_VPN_PROFILE) {
      if (resultCode == Activity.RESULT_OK) {
        UserLogin();
      } else if (resultCode == Activity.RESULT_CANCELED) {
        // User does not want us to start, so we just vanish
        VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);

        // Declining VPN permission records the state, then ends the activity and the whole
        // process.
        finish();
        System.exit(0);
        return;
      }
    } else if (requestCode == START_VPN_CONFIG) {
      // Reads the UUID of the profile the config screen returned and looks it up in
      // ProfileManager.
      String configuredVPN = data.getStringExtra("vpn.openvpn.profileUUID");
      ProfileManager.get(this, configuredVPN);
    }
  }

  private void startVPN(VpnProfile profile) {
    mSelectedProfile = profile;
    launchVPN();
  }

  /**
   * Returns early while a connection is pending or up, so repeated taps cannot start a second
   * launch; "connecting" is committed synchronously before the profile lookup.
   */
  public void EasyLogin() {
    if (sharedpreferences.getBoolean("connecting", false) == true) {
      return;
    }
    if (sharedpreferences.getBoolean("connected", false) == true) {
      return;
    }
    SharedPreferences.Editor prefEditor = sharedpreferences.edit();
    prefEditor.putBoolean("connecting", true);
    prefEditor.commit();

    ProfileManager vpl = ProfileManager.getInstance(getApplicationContext());
    // The "vpn" profile is imported from the bundled asset by EasyLoginScreen when it is missing.
    vpnProfile = vpl.getProfileByName("vpn");

    startVPN(vpnProfile);
  }

  void launchVPN() {
    launchVPN2();
  }

  /**
   * vpnok is the string resource id returned by checkProfile, shown as the message; pressing OK
   * finishes the activity.
   */
  void showConfigErrorDialog(int vpnok) {
    AlertDialog.Builder d = new AlertDialog.Builder(this);
    d.setTitle(R.string.config_error_found);
    d.setMessage(vpnok);
    d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });
    d.show();
  }


  /**
   * Validates the profile, runs optional root fixes, then either asks the system for VPN consent
   * or goes straight to onActivityResult as if consent had been granted.
   */
  void launchVPN2() {
    int vpnok = mSelectedProfile.checkProfile(this);
    if (vpnok != R.string.no_error_found) {
      showConfigErrorDialog(vpnok);
      return;
    }

    // VpnService.prepare returns null when this app already holds VPN consent, and otherwise
    // returns the intent for the system consent dialog.
    Intent intent = VpnService.prepare(this);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    boolean useCm9Fix = prefs.getBoolean("useCM9Fix", false);
    boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

    // Both root steps are opt-in through default-preference switches; the chown runs only until
    // one su call has succeeded.
    if (loadTunModule) {
      executeSUcmd("insmod /system/lib/modules/tun.ko");
    }

    if (useCm9Fix && !mCmfixed) {
      executeSUcmd("chown system /dev/tun");
    }

    if (intent != null) {
      VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
          VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
      try {
        startActivityForResult(intent, START_VPN_PROFILE);
      } catch (ActivityNotFoundException ane) {
        VpnStatus.logError(R.string.no_vpn_support_image);
        showLogWindow();
        finish();
        System.exit(0);
      }
    } else {
      // Consent already exists, so the same RESULT_OK path that follows user approval is taken
      // directly.
      onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
    }
  }

  /**
   * Runs the command through su -c and blocks the calling thread until it exits; only exit status
   * 0 sets mCmfixed.
   */
  private void executeSUcmd(String command) {
    ProcessBuilder pb = new ProcessBuilder("su", "-c", command);

    try {
      int ret = pb.start().waitFor();
      if (ret == 0) {
        mCmfixed = true;
      }
    } catch (InterruptedException | IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Starts OpenVPN with mSelectedProfile off the UI thread.
   */
  private class startOpenVpnThread extends Thread {
    public void run() {
      VPNLaunchHelper.startOpenVpn(mSelectedProfile, getApplicationContext());
    }
  }

  /**
   * Rebuilds the "vpn" profile's credentials, server and transport from encrypted storage and the
   * stored port index, then starts OpenVPN.
   */
  private void UserLogin() {
    mSelectedProfile = ProfileManager.getInstance(this).getProfileByName("vpn");

    try {
      // Username with the VPN group appended
      mSelectedProfile.mUsername = helper.getEncryptedString("username") + " " + helper.getEncryptedString("vpnGroup");
      mSelectedProfile.mPassword = "";

      mSelectedProfile.mServerName = helper.getEncryptedString("serverIp");

      // Example: portIndex 5 is odd, so UDP with anti-DPI off, and 5 / 2 = 2 selects "45000";
      // portIndex 0 gives TCP on "443".
      portIndex = sharedpreferences.getInt("portIndex", 0);
      boolean useTcp = ((portIndex % 2) == 0);
      int ports = (portIndex / 2);
      if (useTcp == true) {
        mSelectedProfile.mAntiDPI = true;
        mSelectedProfile.mUseUdp = false;
      } else {
        mSelectedProfile.mAntiDPI = false;
        mSelectedProfile.mUseUdp = true;
      }

      // A stored index of 12 or more overruns portList, and this fallback then uses TCP on port
      // 80.
      try {
        mSelectedProfile.mServerPort = portList[ports];
      } catch (Exception ports_0) {
        mSelectedProfile.mAntiDPI = true;
        mSelectedProfile.mUseUdp = false;
        mSelectedProfile.mServerPort = "80";
      }
    } catch (Exception e) {
      // A decrypt failure shows its message, but OpenVPN is still started with whatever fields
      // were already set.
      showDialogMessage(e.getMessage());
    }

    showLogWindow();

    new startOpenVpnThread().start();
  }

  /**
   * Hands the asset URI to the config converter activity from a background task; any failure is
   * ignored.
   */
  private void startConfigImport(Uri uri) {
    class backGroundTask extends AsyncTask<Uri, Void, Void> {
      protected Void doInBackground(Uri... uris) {
        try {
          Uri uri = uris[0];

          Intent shortcutIntent = new Intent(getApplicationContext(), VPNConfigConverter.class);
          shortcutIntent.setAction("vpn.openvpn.IMPORT_PROFILE");
          shortcutIntent.setData(uri);

          startActivityForResult(shortcutIntent, IMPORT_PROFILE);
        } catch (Exception e) {
        }
        return null;
      }

    }

    new backGroundTask().execute(uri);
  }

  /**
   * On Lollipop and later the task is also removed from recents before the activity finishes and
   * the process exits.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void exitApp() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        finishAndRemoveTask();
      }

      finish();
      System.exit(0);
    } catch (Exception ee) {
    }
  }

  /**
   * Keeps the loading screen up while the signup request runs in the background.
   */
  private void EasySignup() {
    showLoadingScreen();
    new EasySignupThread().execute();
  }

  /**
   * Sends the "signup" API request in the background and returns an empty string when the request
   * throws.
   */
  class EasySignupThread extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... args) {
      String result = "";
      try {
        result = helper.getApiRequest("signup");
      } catch (Exception e) {
      }
      return result;
    }

    @Override
    protected void onPostExecute(final String result) {
      // onPostExecute already runs on the UI thread, so runOnUiThread executes this block
      // immediately.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // Signup gives the app no way to continue, so an empty response, a non-OK status or
            // bad JSON each show the error and exit the app.
            if (result.isEmpty()) {
              showDialogMessage("VPN Server connection failed!");
              exitApp();
              return;
            }
            try {
              JSONObject jsonObject = (JSONObject) new JSONParser().parse(result);

              String status = (String) jsonObject.get("status");
              if (status.equals("OK")) {
                JSONObject info = (JSONObject) jsonObject.get("info");
                username = (String) info.get("username");
                // Only a 32-character username is stored and passed on to login; any other length
                // is treated as a failed signup.
                if (username.length() == 32) {
                  helper.setEncryptedString("username", username);

                  EasyLoginScreen();
                } else {
                  showDialogMessage("VPN Server connection failed!");
                  exitApp();
                }
              } else {
                showDialogMessage("VPN Server connection failed!");
                exitApp();
              }
            } catch (Exception e) {
              showDialogMessage("VPN Server connection failed!");
              exitApp();
            }
          } catch (Exception er) {}
        }
      });
    }
  }

  /**
   * Starts the login request and the launch animation, resets the connection flags, imports the
   * profile if needed and wires up the buttons.
   */
  private void EasyLoginScreen() {
    new EasyLoginThread().execute();
    showLoadingAnimation();

    // Both flags start false on each launch, so values left over from a previous run cannot block
    // EasyLogin.
    SharedPreferences.Editor prefEditor = sharedpreferences.edit();
    prefEditor.putBoolean("connecting", false);
    prefEditor.putBoolean("connected", false);
    prefEditor.commit();

    ProfileManager pm = ProfileManager.getInstance(getApplicationContext());
    vpnProfile = pm.getProfileByName("vpn");

    // Do an asynchronous import

    if (vpnProfile == null) {
      // Without a "vpn" profile the bundled asset config is imported asynchronously through the
      // converter activity.
      Uri ovpn_Uri = Uri.parse("file:///android_asset/vpn.ovpn");
      startConfigImport(ovpn_Uri);
    }

    mConnectButton = (Button) findViewById(R.id.connectVpnButton);
    mInfo = (TextView) findViewById(R.id.infoText);

    findViewById(R.id.shareLayout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openPlayStore();
      }
    });

    mConnectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A tap that shows a share or rate prompt does not connect. Example: with shareProb 5,
        // each tap has a 5 in 100 chance of showing the share dialog until it has been shown once.
        if ((sharerateEnable == true) && (sharevsrate == 0) && (getProb(shareProb))) {
          sharerateEnable = false;
          ShareDialog();
        } else if ((sharerateEnable == true) && (sharevsrate == 1) && (getProb(rateProb))) {
          sharerateEnable = false;
          RateDialog();
        } else if (mConnectButtonChecking == false) {
          mConnectButtonChecking = true;
          connectVpnButtonClick(true);
        }
        // Reset after the synchronous call returns, so the next tap can go through again.
        mConnectButtonChecking = false;
      }
    });
  }

  /**
   * nextInt(100) + 1 gives 1 to 100, so prob 5 passes on 5 of the 100 values, 100 always passes
   * and 0 never does.
   */
  private boolean getProb(int prob) {
    return ((rn.nextInt(100) + 1) <= prob);
  }

  /**
   * Logs in with the stored username; the timeout grows per attempt, so attempts with try_count 0,
   * 1 and 2 get 30, 60 and 90.
   */
  class EasyLoginThread extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... args) {
      String result = "";
      try {
        String uname = helper.getEncryptedString("username");
        helper.timeout = (try_count + 1) * 30;
        result = helper.getApiRequest("login", uname);
      } catch (Exception e) {
      }
      return result;
    }

    @Override
    protected void onPostExecute(final String result) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            if (result.isEmpty()) {
              // Retries after try_count * 2000 ms, that is 2 s after the first failure and 4 s
              // after the second; the third failure stops and clears "connecting".
              try_count += 1;
              if (try_count < 3) {
                new Thread(new DelayedEasyLoginExecuter()).start();
              } else {
                showDialogMessage("VPN Server connection failed!");
                SharedPreferences.Editor prefEditor = sharedpreferences.edit();
                prefEditor.putBoolean("connecting", false);
                prefEditor.commit();
              }
              return;
            }
            try {
              JSONObject jsonObject = (JSONObject) new JSONParser().parse(result);

              String status = (String) jsonObject.get("status");
              if (status.equals("OK")) {
                JSONObject info = (JSONObject) jsonObject.get("info");
                String ip = (String) info.get("ip");
                String adi = (String) info.get("adi");
                String adil = (String) info.get("adil");
                String adir = (String) info.get("adir");
                String adb = (String) info.get("adb");
                String interval = (String) info.get("mi");
                String timeoutValue = (String) info.get("timeout");
                String group = (String) info.get("group");
                String rate = (String) info.get("rate");

                // The whole block sits in one try, so a missing or non-numeric key skips the rest.
                // Fields assigned before the failure keep their new in-memory values, but nothing
                // is persisted because the commit comes last.
                try {
                  JSONObject data = (JSONObject) info.get("data");

                  connectAdProb = Integer.parseInt((String) data.get("connectAdProb"));
                  resumeAdProb = Integer.parseInt((String) data.get("resumeAdProb"));
                  launchAdProb = Integer.parseInt((String) data.get("launchAdProb"));
                  bannerProb = Integer.parseInt((String) data.get("bannerProb"));

                  launchIntId = (String) data.get("launchIntId");
                  resumeIntId = (String) data.get("resumeIntId");
                  connectIntId = (String) data.get("connectIntId");
                  bannerId = (String) data.get("bannerId");

                  shareProb = Integer.parseInt((String) data.get("shareProb"));
                  rateProb = Integer.parseInt((String) data.get("rateProb"));

                  SharedPreferences.Editor ed = sharedpreferences.edit();
                  ed.putInt("connectAdProb", connectAdProb);
                  ed.putInt("resumeAdProb", resumeAdProb);
                  ed.putInt("launchAdProb", launchAdProb);
                  ed.putInt("bannerProb", bannerProb);
                  ed.putInt("shareProb", shareProb);
                  ed.putInt("rateProb", rateProb);
                  ed.commit();
                } catch (Exception ex) {
                }

                try {
                  // Weights "ad0" up to "ad" + (adCount - 1) are stored as adWeightN, with 0 for a
                  // missing or non-integer value, and then AdHelper recomputes its weights. The
                  // commit, which also carries firstAdNetwork, happens only inside the adHelper
                  // branch.
                  int firstAdNetwork = Integer.valueOf((String) info.get("ads"));
                  SharedPreferences.Editor ed0 = sharedpreferences.edit();
                  ed0.putInt("firstAdNetwork", firstAdNetwork);
                  if (adHelper != null) {
                    for (int i = 0; i < AdHelper.adCount; i++) {
                      if (info.containsKey("ad" + i)) {
                        try {
                          int adWeight = Integer.valueOf((String) info.get("ad" + i));
                          ed0.putInt("adWeight" + i, adWeight);
                        } catch (Exception ee1) {
                          ed0.putInt("adWeight" + i, 0);
                        }
                      } else {
                        ed0.putInt("adWeight" + i, 0);
                      }
                    }
                    ed0.commit();
                    AdHelper.adWeightCalc();
                  }
                } catch (Exception r0) {}


                // Only a valid IP is accepted. The ad interval and timeout are kept as strings,
                // while the server IP and group are stored encrypted for UserLogin to read.
                if (Helper.validIP(ip) == true) {
                  SharedPreferences.Editor ed1 = sharedpreferences.edit();
                  ed1.putString("adInterval", interval);
                  ed1.putString("timeout", timeoutValue);
                  ed1.commit();

                  helper.setEncryptedString("serverIp", ip);
                  helper.setEncryptedString("vpnGroup", group);

                  // If the launch animation has already ended, the loading screen is hidden here;
                  // otherwise showMainScreen hides it when the animation ends.
                  easyLoginned = true;
                  if (!loginAnimationActive) {
                    findViewById(R.id.loadingScreen).setVisibility(View.GONE);
                    updateScreen();
                  }
                } else {
                  showDialogMessage("VPN Server connection failed!");
                  SharedPreferences.Editor prefEditor = sharedpreferences.edit();
                  prefEditor.putBoolean("connecting", false);
                  prefEditor.commit();
                }
              } else {
                showDialogMessage("VPN Server connection failed!");
                SharedPreferences.Editor prefEditor = sharedpreferences.edit();
                prefEditor.putBoolean("connecting", false);
                prefEditor.commit();
              }
            } catch (Exception e) {
              showDialogMessage("VPN Server connection failed!");
              SharedPreferences.Editor prefEditor = sharedpreferences.edit();
              prefEditor.putBoolean("connecting", false);
              prefEditor.commit();
            }
          } catch (Exception er) {
            showDialogMessage("VPN Server connection failed!");
          }
        }
      });
    }
  }

  /**
   * Waits 2 s per failed attempt so far, then starts another login task.
   */
  public class DelayedEasyLoginExecuter implements Runnable {
    public void run() {
      try {
        Thread.sleep(try_count * 2000);
      } catch (Exception er) {
      }
      new EasyLoginThread().execute();
    }
  }

  // Polls until the proxy port is stored, then launches the VPN
  public class DelayedProxyExecuter implements Runnable {
    /**
     * Each check sleeps 500 ms and then spawns a new thread if PROXYPORT is still -1; once a port
     * is stored, launchVPN2 runs on that background thread.
     */
    public void run() {
      try {
        Thread.sleep(500);
      } catch (Exception er) {
      }
      if (sharedpreferences.getInt("PROXYPORT", -1) == -1) {
        new Thread(new DelayedProxyExecuter()).start();
      } else {
        launchVPN2();
      }
    }
  }

  /**
   * "Not now" sits on the positive button and only dismisses; "Rate it" sits on the negative
   * button and opens the store listing.
   */
  void RateDialog() {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle("Love using " + getString(R.string.app_name));
    b.setIcon(R.mipmap.ic_launcher);
    b.setMessage("If you enjoy using " + getString(R.string.app_name) + ", please take a moment to rate us with a 5-stars. Thank you!");
    b.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {}
    });
    b.setNegativeButton("Rate it", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        openPlayStore();
      }
    });

    b.show();
  }

  void ShareDialog() {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle("Sharing is caring");
    b.setIcon(R.mipmap.ic_launcher);
    b.setMessage("Share " + getString(R.string.app_name) + " with your friends. Thank you!");
    b.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {}
    });
    b.setNegativeButton("Share", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        ShareApp();
      }
    });

    b.show();
  }

  /**
   * True when the FLAG_SYSTEM bit is set in the app's flags.
   */
  private boolean isSystemPackage(ApplicationInfo applicationInfo) {
    return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
  }

  /**
   * Example: 16 dp on a screen with density 2.0 gives 32 px; fractions are truncated by the int
   * cast.
   */
  public static int convertDpToPixels(float dp, Context context) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * Formats seconds as HH:MM:SS with zero padding. Example: 3725 gives 01:02:05 and 45 gives
   * 00:00:45; 100 hours or more print with more than two hour digits.
   */
  private String getTimeString(long secs) {
    String timeString = "";

    if (secs >= 60) {
      long hours = secs / 3600;
      secs = secs % 3600;
      long minutes = (secs) / 60;
      long seconds = (secs) % 60;
      timeString = (hours <= 9 ? "0" : "") + hours + ":" + (minutes <= 9 ? "0" : "") + minutes + ":" + (seconds <= 9 ? "0" : "") + seconds;

    } else {
      timeString = "00:00:" + (secs <= 9 ? "0" : "") + secs;
    }
    return timeString;
  }

  /**
   * Always uses notification id 1, so each call replaces the previous one; tapping it reopens
   * MainActivity. Errors are swallowed.
   */
  private void Notify(String tit, String txt) {
    try {
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(tit)
          .setContentText(txt);

      Intent resultIntent = new Intent(this, MainActivity.class);
      PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
      mBuilder.setContentIntent(resultPendingIntent);

      NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      mNotificationManager.notify(1, mBuilder.build());

    } catch (Exception e) {
    }
  }

  /**
   * Tries the market: link first and falls back to the web listing when no app handles that
   * scheme.
   */
  public void NewVersionClick(View v) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=com.free.vpn.proxy.unblock.vpnfreeportal"));
    if (!MyStartActivity(intent)) {
      Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreeportal");
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
  }

  private void openPlayStore() {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=com.free.vpn.proxy.unblock.vpnfreeportal"));
    if (!MyStartActivity(intent)) {
      Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreeportal");
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
  }

  /**
   * Hides the loading screen and lets AdHelper rotate its interstitial; if adShowConnect is set,
   * the connect action runs again.
   */
  public void InterstitialClosed() {
    try {
      hideLoadingScreen();

      if (adHelper != null) {
        adHelper.changeInterstitial();
      }
      if (adShowConnect == true) {
        connectVpnButtonClick(true);
      }
    } catch (Exception er) {}
  }

  /**
   * Shows the AdHelper interstitial when one is loaded and more than adInterval seconds (default
   * 180) have passed since "interstitialLastShow". Example: interval 180 and last shown 200 s ago
   * gives true. It returns true whenever both checks pass, even if the activity was in the
   * background and nothing was shown.
   */
  public boolean InterstitialShow(int click) {
    try {
      Time currentTime = new Time();
      currentTime.setToNow();
      int diffTime = 180;
      try {
        diffTime = Integer.parseInt(sharedpreferences.getString("adInterval", "180"));
      } catch (Exception ee) {}


      if ((adHelper != null) && (adHelper.isInterstitialLoaded())) {
        // Elapsed time is now minus the stored timestamp in milliseconds, converted to whole
        // seconds; with no stored timestamp it is measured from 0, so the check passes.
        if ((TimeUnit.MILLISECONDS.toSeconds(currentTime.toMillis(true) - sharedpreferences.getLong("interstitialLastShow", 0)) > diffTime)) {
          showLoadingScreen();
          try {
            if (mIsInForegroundMode) {
              adHelper.showInterstitial();
            } else {
              adShowConnect = false;
              hideLoadingScreen();
            }
          } catch (Exception e) {
            adShowConnect = false;
            InterstitialClosed();
          }
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      adShowConnect = false;
      InterstitialClosed();
      return false;
    }
  }

  /**
   * Returns false only when no activity can handle the intent; other exceptions still propagate.
   */
  private boolean MyStartActivity(Intent aIntent) {
    try {
      startActivity(aIntent);
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  /**
   * Returns true when v1 is an older dotted version than v2. Example: "1.2" vs "1.10" compares 2 <
   * 10 and gives true; "1.0" vs "1" pads with zero and gives false; any non-numeric part gives
   * false.
   */
  private boolean compareVersions(String v1, String v2) {
    try {
      String[] vals1 = v1.split("\\.");
      String[] vals2 = v2.split("\\.");
      int length = Math.max(vals1.length, vals2.length);
      for (int i = 0; i < length; i++) {
        // Missing parts count as zero
        int part1 = i < vals1.length ? Integer.parseInt(vals1[i]) : 0;
        int part2 = i < vals2.length ? Integer.parseInt(vals2[i]) : 0;
        if (part1 < part2) {
          return true;
        }
        if (part1 > part2) {
          return false;
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Posts to the UI thread. "connected" wins over "connecting", and each state sets its own button
   * text, background, color and info line; a notification is posted for connected and idle but not
   * for connecting.
   */
  public void updateScreen() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          if (tapInterfaceFailed == false) {
            if (sharedpreferences.getBoolean("connected", false) == true) {
              mConnectButton.setText("Disconnect");
              mConnectButton.setBackgroundResource(R.drawable.button_green);
              mConnectButton.setTextColor(getResources().getColor(R.color.button_green_color));
              mInfo.setText("VPN connection established.");
              Notify(getString(R.string.app_name), "Tap to disconnect.");
            } else if (sharedpreferences.getBoolean("connecting", false) == true) {
              mConnectButton.setText("Connecting");
              mConnectButton.setBackgroundResource(R.drawable.button_red);
              mConnectButton.setTextColor(getResources().getColor(R.color.button_orange_color));
              mInfo.setText("Waiting for VPN connection.");
            } else {
              mConnectButton.setText("Connect");
              mConnectButton.setBackgroundResource(R.drawable.button_default);
              mConnectButton.setTextColor(getResources().getColor(R.color.button_default_color));
              mInfo.setText("Tap button above to connect");
              Notify(getString(R.string.app_name), "Tap to connect.");
            }
          }
        } catch (Exception er) {}
      }
    });
  }

  /**
   * The optional interstitial is only started here, and the toggle below runs at once without
   * waiting for it to close.
   */
  private void connectVpnButtonClick(boolean showAD) {
    if ((getProb(connectAdProb)) && (showAD)) {
      InterstitialShow(0);
    }

    // When connected, both flags are cleared first, then the profile is marked disconnected and
    // the tunnel is stopped through the management interface if the service is bound.
    if (sharedpreferences.getBoolean("connected", false) == true) {
      SharedPreferences.Editor prefEditor = sharedpreferences.edit();
      prefEditor.putBoolean("connected", false);
      prefEditor.putBoolean("connecting", false);
      prefEditor.commit();

      ProfileManager.setConntectedVpnProfileDisconnected(this);
      if (mService != null) {
        if (mService.getManagement() != null) {
          mService.getManagement().stopVPN();
        }
      }
    } else if ((sharedpreferences.getBoolean("connected", false) == false) && (sharedpreferences.getBoolean("connecting", false) == false)) {
      EasyLogin();
    } else if ((sharedpreferences.getBoolean("connected", false) == false) && (sharedpreferences.getBoolean("connecting", false) == true)) {

    }

    updateScreen();
    // Cleared after every pass, so a later InterstitialClosed does not come back here unless
    // something sets it again.
    adShowConnect = false;

  }

  /**
   * Opens the system share chooser with plain text that contains the store link.
   */
  void ShareApp() {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, "vpn free");
    intent.putExtra(Intent.EXTRA_TEXT, "vpn free unblocks websites and apps, secures your internet connection when using public wifi hotspots.\n" + "Get it for free on Android!\n\n" + "https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreeportal");

    startActivity(Intent.createChooser(intent, "Share vpn free"));
  }

  /**
   * VpnStatus callback that mirrors the OpenVPN level into the shared flags; UI changes go through
   * runOnUiThread or updateScreen.
   */
  @Override
  public void updateState(final String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
    try {
      // Not-connected, unknown and auth-failed levels clear the flags only when "connected" was
      // set; while only "connecting" is set they stay as they are.
      if ((level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) || (level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL) || (level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED)) {
        if (sharedpreferences.getBoolean("connected", false) == true) {
          SharedPreferences.Editor prefEditor = sharedpreferences.edit();
          prefEditor.putBoolean("connected", false);
          prefEditor.putBoolean("connecting", false);
          prefEditor.commit();
        }
      } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
        SharedPreferences.Editor prefEditor = sharedpreferences.edit();
        prefEditor.putBoolean("connected", true);
        prefEditor.putBoolean("firstconnected", true);
        prefEditor.putBoolean("connecting", false);
        prefEditor.commit();
      }

      // A fatal state moves to the next port and protocol pair modulo 12, so index 11 wraps to 0.
      // It then runs the toggle without an ad, and what that does depends on the flags at that
      // moment.
      if (state.contains("FATAL")) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              SharedPreferences.Editor ed0 = sharedpreferences.edit();
              ed0.putInt("portIndex", (portIndex + 1) % (portList.length * 2));
              ed0.commit();
              connectVpnButtonClick(false);
            } catch (Exception testErr) {}
          }
        });
      }
      updateScreen();

      // A TUN open failure sets tapInterfaceFailed for the rest of this instance and replaces the
      // info text with red help text.
      if (logmessage.contains("Cannot open TUN")) {
        tapInterfaceFailed = true;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mConnectButton.setText("Connect");
            mConnectButton.setBackgroundResource(R.drawable.button_default);
            mConnectButton.setTextColor(getResources().getColor(R.color.button_default_color));
            mInfo.setTextColor(Color.RED);
            mInfo.setText("Error: Cannot Open TUN. Possible solutions:\n" + "1. You device maybe not supported tun interface.\n" + "2. Android bug, re-start device and try again. Re-install the application if its not working continuously.");
          }
        });
      }
    } catch (Exception aaa) {
    }
  }

  /**
   * Clears foreground mode, loads a resume interstitial for the next onStart when its chance is
   * non-zero and none exists yet, pauses the banner, then detaches from VpnStatus and the service.
   */
  @Override
  public void onPause() {
    super.onPause();
    mIsInForegroundMode = false;

    if ((resumeAdProb != 0) && (mInterstitialAdResume == null)) {
      loadResumeInterstitial();
    }
    if (adView != null) {
      adView.pause();
      adView.setEnabled(false);
    }

    try {
      VpnStatus.removeStateListener(this);
    } catch (Exception cb0) {
    }
    try {
      if (mConnection != null) {
        unbindService(mConnection);
        mConnection = null;
        mService = null;
      }
    } catch (Exception serr0) {
    }

    if (adHelper != null) {
      adHelper.Pause();
    }

  }

  /**
   * Creates the banner at most once, and only if the bannerProb roll passes; it is inserted as the
   * first child of the adView container, which is made visible.
   */
  private void showAdView() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          if ((getProb(bannerProb)) && (adView == null)) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            LinearLayout l = (LinearLayout) findViewById(R.id.adView);

            adView = new AdView(getApplicationContext());
            adView.setAdUnitId(bannerId);
            adView.setAdSize(AdSize.BANNER);
            l.addView(adView, 0);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
          }
        } catch (Exception Ex) {}
      }
    });
  }

  /**
   * Loads a promo page with the package name as a query parameter. Links to other hosts open in an
   * external browser, same-host URLs containing "close" hide the view, and any load error hides
   * it.
   */
  public void showWebView() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          myWebView = new WebView(getApplicationContext());
          RelativeLayout webContainerLayout = (RelativeLayout) findViewById(R.id.webView);
          webContainerLayout.addView(myWebView);

          myWebView.loadUrl("http://cdn.promocontent.example/content.php?v=" + getPackageName());
          myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              if (!"cdn.promocontent.example".equals(Uri.parse(url).getHost())) {
                Uri uriUrl = Uri.parse(url);
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                try {
                  startActivity(launchBrowser);
                } catch (ActivityNotFoundException e) {}
                return true;
              } else if (url.contains("close")) {
                view.setVisibility(View.GONE);
                return true;
              } else {
                return false;
              }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              view.setVisibility(View.GONE);
            }
          });
        } catch (Exception dd) {}
      }
    });
  }

  /**
   * Sums getTop up the parent chain until the root. Example: top 10 inside a parent at 50 whose
   * parent is the root gives 60.
   */
  private int getRelativeTop(View myView) {
    if (myView.getParent() == myView.getRootView()) {
      return myView.getTop();
    } else {
      return myView.getTop() + getRelativeTop((View) myView.getParent());
    }
  }

  void showLoadingScreen() {
    try {
      findViewById(R.id.loadingScreen).setVisibility(View.VISIBLE);
    } catch (Exception er) {}
  }

  void hideLoadingScreen() {
    findViewById(R.id.loadingScreen).setVisibility(View.GONE);
  }

  /**
   * With the launchAdProb chance, the loading screen stays up while the launch interstitial loads
   * and is polled; otherwise the screen is hidden at once.
   */
  void showLoadingAnimation() {
    if (getProb(launchAdProb)) {
      showLoadingScreen();

      loadLaunchInterstitial();
      showLaunchInterstitial(10);
    } else {
      hideLoadingScreen();
    }
  }

  /**
   * Checks once a second: shows the ad once it is loaded, keeps waiting while it is still loading
   * and count is above zero, and otherwise gives up and calls showMainScreen. A count of 10 waits
   * at most about 11 seconds.
   */
  public void showLaunchInterstitial(final int count) {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if ((mInterstitialAdLaunch != null) && (mInterstitialAdLaunch.isLoaded() == true)) {
              mInterstitialAdLaunch.show();
            } else if ((count != 0) && (mInterstitialAdLaunch != null) && (mInterstitialAdLaunch.isLoading() == true)) {
              showLaunchInterstitial(count - 1);
            } else {
              showMainScreen();
            }
          }
        });
      }
    }, 1000);
  }

  /**
   * If the ad loads after polling has already ended the animation, it is shown as soon as it
   * arrives, but only while the activity is in the foreground; closing it calls showMainScreen.
   */
  public void loadLaunchInterstitial() {
    try {
      mInterstitialAdLaunch = new InterstitialAd(this);
      mInterstitialAdLaunch.setAdUnitId(launchIntId);
      mInterstitialAdLaunch.setAdListener(new AdListener() {
        public void onAdClosed() {
          showMainScreen();
        }

        public void onAdLoaded() {
          if ((loginAnimationActive == false) && (mIsInForegroundMode == true)) {
            mInterstitialAdLaunch.show();
          }
        }
      });
      AdRequest adRequest = new AdRequest.Builder().build();
      mInterstitialAdLaunch.loadAd(adRequest);
    } catch (Exception er) {}
  }

  /**
   * After each close the same object loads a fresh ad, so a later onStart can show one again.
   */
  public void loadResumeInterstitial() {
    try {
      mInterstitialAdResume = new InterstitialAd(this);
      mInterstitialAdResume.setAdUnitId(resumeIntId);
      mInterstitialAdResume.setAdListener(new AdListener() {
        public void onAdClosed() {
          showMainScreen();
          AdRequest adRequest = new AdRequest.Builder().build();
          mInterstitialAdResume.loadAd(adRequest);
        }

        public void onAdLoaded() {}
      });
      AdRequest adRequest = new AdRequest.Builder().build();
      mInterstitialAdResume.loadAd(adRequest);
    } catch (Exception e) {}
  }

  /**
   * Does nothing unless a resume ad is fully loaded.
   */
  public void showResumeInterstitial() {
    if ((mInterstitialAdResume != null) && (mInterstitialAdResume.isLoaded() == true)) {
      mInterstitialAdResume.show();
    }
  }

  /**
   * Ends the launch animation; if login has not succeeded yet, EasyLoginThread hides the loading
   * screen later.
   */
  public void showMainScreen() {
    try {
      loginAnimationActive = false;
      if (easyLoginned == true) {
        findViewById(R.id.loadingScreen).setVisibility(View.GONE);
        updateScreen();
      }
    } catch (Exception er) {}
  }

  /**
   * Each resume builds a new ServiceConnection, registers for VpnStatus updates and binds with
   * BIND_AUTO_CREATE, then refreshes the screen from the stored flags.
   */
  @Override
  public void onResume() {
    super.onResume();
    mIsInForegroundMode = true;

    if (adView != null) {
      adView.resume();
      adView.setEnabled(true);
    }

    if (adHelper != null) {
      adHelper.Resume();
    }

    try {
      mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          mService = ((OpenVPNService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
          mService = null;
        }
      };

      VpnStatus.addStateListener(this);
      // Bind to Service
      Intent intent = new Intent(this, OpenVPNService.class);
      intent.setAction("de.blinkt.openvpn.START_SERVICE");
      bindService(intent, mConnection, BIND_AUTO_CREATE);
      updateScreen();

    } catch (Exception t0) {
    }

  }

  /**
   * onPause normally has already unbound and cleared mService, so this unbind runs only when
   * mService is still set.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (adHelper != null) {
      adHelper.Stop();
    }
    try {
      VpnStatus.removeStateListener(this);
      if (mService != null) {
        unbindService(mConnection);
      }
    } catch (Exception cb1) {
    }
  }

  /**
   * Failures while building or showing the dialog are swallowed.
   */
  void showDialogMessage(String msg) {
    try {
      AlertDialog.Builder b = new AlertDialog.Builder(this);
      b.setTitle("vpn free");
      b.setMessage(msg);
      b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {}
      });
      b.show();
    } catch (Exception r) {
    }

  }

  /**
   * commit writes synchronously, so the value is on disk before the call returns.
   */
  private void savePreferences(String key, boolean value) {
    SharedPreferences.Editor editor = sharedpreferences.edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  private void savePreferences(String key, String value) {
    SharedPreferences.Editor editor = sharedpreferences.edit();
    editor.putString(key, value);
    editor.commit();
  }

  /**
   * openCount cycles 0 to 4 in the default preferences. Launches 1 to 4 read 0 to 3, and launch 5
   * reads 4, shows the rate dialog and writes 0, so the dialog appears on every fifth launch.
   */
  private void showShareRate() {
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      int open_count = prefs.getInt("openCount", 0);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("openCount", (open_count + 1) % 5);
      editor.commit();

      if (open_count == 4) {
        RateDialog();
      }
    } catch (Exception ep) {
    }
  }

  void showLogWindow() {
  }
}
