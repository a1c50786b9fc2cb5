/*
 * A mutable profile record that VPNConfigConverter fills and ProfileManager stores; each instance
 * gets a fresh random UUID.
 */
package com.free.vpn.proxy.unblock.vpnfreeportal;

import android.content.Context;

import java.util.UUID;

public class VpnProfile {

  public String mName;
  public UUID mUuid = UUID.randomUUID();
  public String mUsername = "";
  public String mPassword = "";
  public String mServerName = "";
  public String mServerPort = "";
  public boolean mUseUdp = true;
  public boolean mAntiDPI = false;

  public VpnProfile(String name) {
    mName = name;
  }

  public String getUUIDString() {
    return mUuid.toString();
  }

  // R.string.no_error_found, or the string that names what the profile lacks
  public int checkProfile(Context context) {
    // The server is checked before the port, so a profile lacking both reports no_server_found.
    if ((mServerName == null) || mServerName.isEmpty()) {
      return R.string.no_server_found;
    }
    if ((mServerPort == null) || mServerPort.isEmpty()) {
      return R.string.no_port_found;
    }
    return R.string.no_error_found;
  }
}
