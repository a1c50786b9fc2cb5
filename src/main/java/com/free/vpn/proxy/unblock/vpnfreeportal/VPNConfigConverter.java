/*
 * Reads the config named by the intent's data URI, from the app's assets when the path starts with
 * /android_asset/ and through the content resolver otherwise, copies its remote, port and proto
 * settings into a new VpnProfile and registers it. The caller gets RESULT_OK with the profile's
 * UUID, or RESULT_CANCELED when any step throws; either way the activity finishes without showing
 * anything.
 */
package com.free.vpn.proxy.unblock.vpnfreeportal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

// Imports the OpenVPN config given as data of a vpn.openvpn.IMPORT_PROFILE intent into ProfileManager
public class VPNConfigConverter extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      Uri uri = getIntent().getData();
      // The name is the last path segment without a trailing .ovpn, so a URI ending in vpn.ovpn
      // gives the name vpn.
      String name = uri.getLastPathSegment().replaceFirst("\\.ovpn$", "");
      InputStream in;
      if (uri.getPath().startsWith("/android_asset/")) {
        in = getAssets().open(uri.getPath().substring("/android_asset/".length()));
      } else {
        in = getContentResolver().openInputStream(uri);
      }
      VpnProfile profile = new VpnProfile(name);
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      for (String line; (line = reader.readLine()) != null; ) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("remote") && (words.length > 1)) {
          profile.mServerName = words[1];
          if (words.length > 2) {
            profile.mServerPort = words[2];
          }
          if (words.length > 3) {
            profile.mUseUdp = words[3].equals("udp");
          }
        } else if (words[0].equals("port") && (words.length > 1)) {
          profile.mServerPort = words[1];
        } else if (words[0].equals("proto") && (words.length > 1)) {
          profile.mUseUdp = words[1].equals("udp");
        }
      }
      reader.close();
      ProfileManager.getInstance(this).addProfile(profile);
      setResult(RESULT_OK, new Intent().putExtra("vpn.openvpn.profileUUID", profile.getUUIDString()));
    } catch (Exception e) {
      setResult(RESULT_CANCELED);
    }
    finish();
  }
}
