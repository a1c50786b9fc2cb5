// Stand-in (stubs/) for the OpenVPN engine's OpenVPNService: no OpenVPN and no TUN device. For the profile it
// is started with it reaches mServerName:mServerPort over TCP (UDP when mUseUdp), sends mUsername and reports
// through VpnStatus what the endpoint answers, or FATAL when it can't be reached in time or the TCP link drops.
// Written from its callers in this project.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.free.vpn.proxy.unblock.vpnfreeportal.VpnProfile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Extends plain Service, unlike the OpenVPN engine's OpenVPNService, which is a VpnService, so
 * this stub can build no VPN interface and routes none of the device's traffic through its
 * connection.
 */
public class OpenVPNService extends Service {

  public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
  static final int TIMEOUT = 10000;

  private final IBinder mBinder = new LocalBinder();
  private Management mManagement;

  public class LocalBinder extends Binder {
    public OpenVPNService getService() {
      return OpenVPNService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
    if (profile != null) {
      mManagement = new Management(profile);
      mManagement.start();
    }
    return START_NOT_STICKY;
  }

  public Management getManagement() {
    return mManagement;
  }

  // the running connection
  public class Management extends Thread {
    private final VpnProfile profile;
    private volatile Closeable socket;
    private volatile boolean stopped;

    Management(VpnProfile profile) {
      this.profile = profile;
    }

    public void run() {
      VpnStatus.updateStateString("CONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
      try {
        BufferedReader link = null;
        String reply;
        byte[] hello = (profile.mUsername + "\n").getBytes("UTF-8");
        int port = Integer.parseInt(profile.mServerPort);
        if (profile.mUseUdp) {
          DatagramSocket udp = new DatagramSocket();
          socket = udp;
          udp.setSoTimeout(TIMEOUT);
          udp.send(new DatagramPacket(hello, hello.length, InetAddress.getByName(profile.mServerName), port));
          DatagramPacket answer = new DatagramPacket(new byte[512], 512);
          udp.receive(answer);
          reply = new String(answer.getData(), 0, answer.getLength(), "UTF-8").trim();
        } else {
          Socket tcp = new Socket();
          socket = tcp;
          tcp.connect(new InetSocketAddress(profile.mServerName, port), TIMEOUT);
          tcp.setSoTimeout(TIMEOUT);
          tcp.getOutputStream().write(hello);
          link = new BufferedReader(new InputStreamReader(tcp.getInputStream(), "UTF-8"));
          reply = link.readLine();
          tcp.setSoTimeout(0);
        }
        if (!"OK".equals(reply)) {
          end();
          VpnStatus.updateStateString("AUTH_FAILED", String.valueOf(reply), 0, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
          return;
        }
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        if (link != null) {
          while (link.readLine() != null) {
          }
          throw new IOException("Connection reset, link dropped");
        }
      } catch (IOException e) {
        if (!stopped) {
          end();
          VpnStatus.updateStateString("FATAL", "FATAL: " + e.getMessage(), 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
      }
    }

    private void end() {
      try {
        socket.close();
      } catch (Exception e) {
      }
      if (mManagement == this) {
        mManagement = null;
      }
    }

    public void stopVPN() {
      stopped = true;
      end();
      VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }
  }
}
