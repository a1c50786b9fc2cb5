// Stand-in (stubs/) for the OpenVPN engine's ProfileManager: the VPN profiles of the app process, found by
// name and by UUID, and the one started last. Written from its callers in this project.
package de.blinkt.openvpn.core;

import android.content.Context;

import com.free.vpn.proxy.unblock.vpnfreeportal.VpnProfile;

import java.util.HashMap;

public class ProfileManager {

  private static ProfileManager instance;
  static VpnProfile connectedProfile;

  private final Context context;
  /**
   * Profiles live in memory only; the engine's ProfileManager stores them on disk and reloads
   * them.
   */
  private final HashMap<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

  private ProfileManager(Context context) {
    this.context = context;
  }

  // one instance for each app process, that is for each Application
  public static synchronized ProfileManager getInstance(Context context) {
    if ((instance == null) || (instance.context != context.getApplicationContext())) {
      instance = new ProfileManager(context.getApplicationContext());
    }
    return instance;
  }

  public static VpnProfile get(Context context, String profileUUID) {
    return getInstance(context).profiles.get(profileUUID);
  }

  public static void setConntectedVpnProfileDisconnected(Context context) {
    connectedProfile = null;
  }

  public synchronized void addProfile(VpnProfile profile) {
    profiles.put(profile.getUUIDString(), profile);
  }

  public synchronized VpnProfile getProfileByName(String name) {
    for (VpnProfile profile : profiles.values()) {
      if (profile.mName.equals(name)) {
        return profile;
      }
    }
    return null;
  }
}
