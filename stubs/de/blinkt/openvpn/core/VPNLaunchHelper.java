// Stand-in (stubs/) for the OpenVPN engine's VPNLaunchHelper: starts OpenVPNService for a profile.
// Written from its callers in this project.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import com.free.vpn.proxy.unblock.vpnfreeportal.VpnProfile;

public class VPNLaunchHelper {

  public static void startOpenVpn(VpnProfile startprofile, Context context) {
    ProfileManager.connectedProfile = startprofile;
    Intent startVPN = new Intent(context, OpenVPNService.class);
    startVPN.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, startprofile.getUUIDString());
    context.startService(startVPN);
  }
}
